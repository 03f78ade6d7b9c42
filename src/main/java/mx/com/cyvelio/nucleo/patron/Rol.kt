/*
 * Enumerates the three roles a user can hold.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Rol, serializado con su nombre en minúsculas. */
@Serializable
enum class Rol {
    /**
     * Decoding matches these exact strings, so the constant names themselves are not accepted.
     */
    @SerialName("dueno") DUENO,
    @SerialName("supervisor") SUPERVISOR,
    @SerialName("contador") CONTADOR
}
