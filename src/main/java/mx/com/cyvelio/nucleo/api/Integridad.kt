/*
 * Models a device integrity proof as one serializable sealed type: an App Attest assertion or a
 * Play Integrity token.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Integridad {
    /**
     * Each SerialName is the discriminator value that selects this subclass when polymorphic data
     * is encoded or decoded.
     */
    @SerialName("app_attest")
    @Serializable
    data class AppAttest(val assertion: String) : Integridad()

    @SerialName("play_integrity")
    @Serializable
    data class PlayIntegrity(val token: String) : Integridad()
}
