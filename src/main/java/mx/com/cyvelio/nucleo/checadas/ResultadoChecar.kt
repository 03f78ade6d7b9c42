/*
 * Models the three outcomes of a single clock-in press as a sealed interface, so a `when` over a
 * ResultadoChecar must handle the registered, queued and rejected cases. Every case carries the
 * client id and the stamp type. Registrada reads the official time, folio, hash fragment and flags
 * from the wrapped ResultadoChecada on every access. Guardada builds a provisional user message
 * from the sync engine's stop reason. Rechazada keeps status, code and detail nullable because any
 * of them may be absent.
 */
package mx.com.cyvelio.nucleo.checadas

import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.sincronizacion.MotivoDetencion

/**
 * Desenlace de una pulsación de checada, vuelto resultado local.
 *
 * Las consecuencias son disjuntas: registrada en firme, guardada en cola, o rechazada por la
 * nube.
 */
sealed interface ResultadoChecar {

    /** Identificador del cliente que originó la pulsación. */
    val idCliente: String

    /** Tipo de sello afectado. */
    val tipo: TipoChecada

    /**
     * Checada registrada en firme por la nube: ya tiene hora oficial, folio y hash.
     */
    data class Registrada(
        override val idCliente: String,
        override val tipo: TipoChecada,
        val resultado: ResultadoChecada,
    ) : ResultadoChecar {
        /** Hora oficial asignada por el servidor. */
        val horaOficial: String get() = resultado.ocurridoEn
        /** Folio secuencial. */
        val folio: Long get() = resultado.seq
        /** Fragmento del hash. */
        val hashCorto: String get() = resultado.hashCorto
        /** Anomalías detectadas. */
        val banderas: List<String> get() = resultado.banderas
    }

    /** Checada guardada en el dispositivo; aún no tiene sello de la nube. */
    data class Guardada(
        override val idCliente: String,
        override val tipo: TipoChecada,
        /** Hora local en que se guardó — NO es una hora oficial de la nube. */
        val horaDispositivo: String,
        /** ¿Por qué no salió *ahora* aunque está en cola? Viene del motor de sincronización. */
        val motivo: MotivoDetencion?,
    ) : ResultadoChecar {
        /** Texto para la UI, explícito en que es provisional. */
        val mensaje: String
            get() = when (motivo) {
                // An expired session and a missing session share one message, because in both
                // cases the user must reactivate the app before the queued stamp can be sent.
                MotivoDetencion.SESION_VENCIDA,
                MotivoDetencion.SIN_SESION ->
                    "Guardada. Tu sesión terminó: activa la app de nuevo para enviarla."
                // An outdated app gets its own message, and every other reason, including a null
                // motivo, falls through to the generic reconnect text.
                MotivoDetencion.APP_DESACTUALIZADA ->
                    "Guardada. Actualiza Cyvelio para enviarla."
                else -> "Guardada; se enviará al reconectar"
            }
    }

    /**
     * La checada fue **rechazada**.
     */
    data class Rechazada(
        override val idCliente: String,
        override val tipo: TipoChecada,
        /** Código HTTP, si lo hubo. */
        val status: Int?,
        /** Código de error de negocio, si lo hubo. */
        val codigo: String?,
        /** Explicación para el usuario. */
        val detalle: String?,
    ) : ResultadoChecar
}
