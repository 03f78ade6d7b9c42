/*
 * Declares the closed, serializable set of kiosk navigation destinations.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import kotlinx.serialization.Serializable

@Serializable
sealed interface RutaKiosco {
    @Serializable
    data object Inicio : RutaKiosco

    @Serializable
    data object Qr : RutaKiosco

    @Serializable
    data object Salir : RutaKiosco

    /**
     * The only destination carrying an argument, serialized as its tipo field.
     */
    @Serializable
    data class Checar(val tipo: String) : RutaKiosco
}
