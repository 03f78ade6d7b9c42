package mx.com.cyvelio.nucleo.rostro

import mx.com.cyvelio.nucleo.api.ParametrosComparacion

/** Preparación de rostro antes de poder escanear. */
sealed interface PreparacionRostro {
    /** Captura de referencia registrada. */
    class Lista(val referencia: VectoresReferencia, val parametros: ParametrosComparacion) :
        PreparacionRostro

    /** La APP no escanea por este motivo. */
    data class Bloqueo(
        val motivo: MotivoBloqueo,
        val hastaMs: Long? = null,
        val referenciaId: String? = null,
        val detalle: String? = null,
    ) : PreparacionRostro
}
