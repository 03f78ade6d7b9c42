/*
 * Closed set of three serializable singleton keys, usable as type-safe navigation routes because
 * each data object serializes with no fields.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import kotlinx.serialization.Serializable

@Serializable
sealed interface Grafo {
    @Serializable
    data object Kiosco : Grafo

    @Serializable
    data object Empleado : Grafo

    @Serializable
    data object Patron : Grafo
}
