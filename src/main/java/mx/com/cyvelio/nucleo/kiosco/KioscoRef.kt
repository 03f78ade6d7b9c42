package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.Serializable

/** Referencia a un kiosco. */
@Serializable
data class KioscoRef(val id: String, val nombre: String? = null)
