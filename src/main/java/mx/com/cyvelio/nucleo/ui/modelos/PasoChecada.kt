package mx.com.cyvelio.nucleo.ui.modelos

import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.rostro.MotivoBloqueo

/** Paso de la máquina de estados de la checada. */
sealed interface PasoChecada {
    /** Preparando la checada. */
    data object Preparando : PasoChecada

    /** Error de la checada con su [mensaje]. */
    data class Error(val mensaje: String) : PasoChecada

    /** Prueba de vida con la cámara. */
    data object PruebaVida : PasoChecada

    /** Comparando el rostro. */
    data object Comparando : PasoChecada

    /** El rostro no coincide: intento [intento] de [maximo]; [capturaInvalida]
     * indica que la captura no fue válida. */
    data class NoCoincide(val intento: Int, val maximo: Int, val capturaInvalida: Boolean) : PasoChecada

    /** Consentimiento del [documento] antes de enviar; [aceptando] mientras se
     * registra la aceptación y [error] si falló. */
    data class Consentimiento(
        val documento: DocumentoLegal,
        val aceptando: Boolean = false,
        val error: String? = null,
    ) : PasoChecada

    /** Enviando la checada. */
    data object Enviando : PasoChecada

    /** Checada terminada con su [resultado]. */
    data class Terminada(val resultado: ResultadoChecar) : PasoChecada

    /** Bloqueo de seguridad por [motivo], opcionalmente hasta [hastaMs], con
     * un [detalle] opcional. */
    data class Bloqueada(
        val motivo: MotivoBloqueo,
        val hastaMs: Long? = null,
        val detalle: String? = null,
    ) : PasoChecada

    /**
     * Esperando el segundo [factor] por Wi-Fi: [leyendoWifi] mientras se lee
     * la red, [sinWifi] si no hay Wi-Fi, [escaneando] durante el escaneo y
     * [aviso] opcional para la pantalla.
     */
    data class SegundoFactorRequerido(
        val factor: SegundoFactor,
        val leyendoWifi: Boolean = false,
        val sinWifi: Boolean = false,
        val escaneando: Boolean = false,
        val aviso: String? = null,
    ) : PasoChecada

    /** El dispositivo no tiene cámara. */
    data object SinCamara : PasoChecada
}
