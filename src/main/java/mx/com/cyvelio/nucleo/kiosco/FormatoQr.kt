/*
 * Holds three serializable settings, a text prefix and two integers, each with a default.
 */
package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields take their defaults, and pasoS is read and written under the key
 * paso_s.
 */
@Serializable
data class FormatoQr(
    val prefijo: String = "chk1",
    @SerialName("paso_s") val pasoS: Int = TokenQr.PASO_S,
    val caracteres: Int = 10,
)
