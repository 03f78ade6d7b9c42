/*
 * Lists the app platforms; kotlinx.serialization writes each constant under its lowercase name.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Plataforma de la versión de la app.
 * Los nombres se serializan explícitamente en minúsculas
 * (`android`, `ios`).
 */
@Serializable
enum class Plataforma {
    @SerialName("android") ANDROID,
    @SerialName("ios") IOS,
}
