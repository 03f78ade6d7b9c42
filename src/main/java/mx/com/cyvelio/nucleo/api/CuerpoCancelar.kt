package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Cuerpo de una cancelación; `motivo` es opcional y se omite cuando es nulo.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CuerpoCancelar(@EncodeDefault(EncodeDefault.Mode.NEVER) val motivo: String? = null)
