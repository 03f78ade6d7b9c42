/*
 * Models each step of the kiosk capture as an immutable value, so a screen can show a step from
 * its data alone. Steps without data are singleton objects. The others carry what the step shows:
 * attempt counts, the recognised employee with a countdown and an optional type mismatch, or the
 * final result. Because the interface is sealed, a `when` over it must cover every step or have an
 * else branch.
 */
package mx.com.cyvelio.nucleo.ui.modelos.kiosco

import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.kiosco.DesajusteTipo
import mx.com.cyvelio.nucleo.kiosco.EmpleadoKiosco

/**
 * Paso de la captura del kiosco. Cada paso se describe solo por sus datos.
 */
sealed interface PasoKiosco {
    /** Prueba de vida de la cara. */
    data object PruebaVida : PasoKiosco

    /** Cara no reconocida: lleva la cuenta de intentos. */
    data class NoReconocido(
        val intento: Int,
        val maximo: Int,
        val capturaInvalida: Boolean,
        val negado: Boolean = false,
    ) : PasoKiosco

    /** Se está identificando al empleado. */
    data object Identificando : PasoKiosco

    /** Reconocido: empleado y tipo de checada, con su cuenta regresiva. */
    data class Reconocido(
        val empleado: EmpleadoKiosco,
        val tipo: TipoChecada,
        val segundos: Int,
        val revisando: Boolean = true,
        /** Desajuste del tipo de checada, si lo hay. */
        val desajuste: DesajusteTipo? = null,
    ) : PasoKiosco

    /** Checada terminada con su resultado. */
    data class Terminada(
        val empleado: EmpleadoKiosco,
        val resultado: ResultadoChecar,
    ) : PasoKiosco

    /** Sin cara reconocida, con el motivo. */
    data class SinReconocer(val motivo: MotivoSinReconocer) : PasoKiosco

    /** Se agotaron los intentos. */
    data object Agotado : PasoKiosco

    /** Enviando la checada. */
    data object Enviando : PasoKiosco
    /**
     * Has no data, so every use is the same single instance.
     */
    data object SinCamara : PasoKiosco
    /**
     * Two Error steps with the same message compare equal, since equality comes from the data
     * class.
     */
    data class Error(val mensaje: String) : PasoKiosco
}
