/*
 * Models an activation's device-integrity proof as a sealed serializable hierarchy, so
 * kotlinx.serialization writes each subclass with a class discriminator taken from its serial
 * name.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Prueba de integridad del dispositivo para una activación (App Attest de iOS o Play
 * Integrity de Android).
 */
@Serializable
sealed class AtestacionActivacion {
    /**
     * Serialized under the discriminator app_attest, with the key id written as key_id.
     */
    @Serializable
    @SerialName("app_attest")
    data class AppAttest(
        @SerialName("key_id") val keyId: String,
        val attestation: String,
    ) : AtestacionActivacion()

    /**
     * Serialized under the discriminator play_integrity and carries only the token.
     */
    @Serializable
    @SerialName("play_integrity")
    data class PlayIntegrity(val token: String) : AtestacionActivacion()
}
