package mx.com.cyvelio.nucleo.kiosco

import kotlinx.coroutines.CoroutineScope

/** Bloque que, dentro de un scope de corrutina, solo ejecuta la consulta dada. */
internal fun ultimaRegistradaRespuesta(
    consulta: suspend () -> RespuestaUltimaKiosco,
): suspend CoroutineScope.() -> RespuestaUltimaKiosco = { consulta() }
