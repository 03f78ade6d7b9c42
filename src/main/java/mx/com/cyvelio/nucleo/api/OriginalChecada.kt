package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/** La checada como era antes de que un ajuste la corrigiera. */
@Serializable
data class OriginalChecada(
    val tipo: String,
    val hora: String,
)
