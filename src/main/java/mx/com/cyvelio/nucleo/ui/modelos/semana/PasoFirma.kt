/*
 * Models the week-signing screen as a closed set of states: loading, signing with the week, drawn
 * signature and acceptance flag, confirmed, or failed.
 */
package mx.com.cyvelio.nucleo.ui.modelos.semana

import mx.com.cyvelio.nucleo.api.RespuestaConfirmacion
import mx.com.cyvelio.nucleo.api.SemanaYo
import mx.com.cyvelio.nucleo.ui.firma.FirmaDibujada

/**
 * Lectura de la semana + firma + CONFIRMAR.
 */
sealed interface PasoFirma {

    /** Carga inicial. */
    data object Cargando : PasoFirma

    /**
     * Immutable; puedeEnviar turns false while enviando is true, so a submission in progress
     * blocks another.
     */
    data class Firmando(
        val semana: SemanaYo,
        val firma: FirmaDibujada = FirmaDibujada(),
        val acepto: Boolean = false,
        val enviando: Boolean = false,
        val error: String? = null,
        val cambio: Boolean = false,
        /** Hay ajuste(s) pendiente(s) en la semana. */
        val ajustesPendientes: Boolean = false,
    ) : PasoFirma {
        /** CONFIRMAR habilitado: semana confirmable, aceptación, firma suficiente y sin envío en curso. */
        val puedeEnviar: Boolean
            get() = semana.puedeConfirmar && acepto && firma.suficiente && !enviando
    }

    /**
     * respuesta is nullable, so a confirmed state can exist without a reply.
     */
    data class Confirmada(val respuesta: RespuestaConfirmacion?) : PasoFirma

    data class Error(val mensaje: String) : PasoFirma
}
