package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** [idCliente] is left out of the encoded body while it is null. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SolicitudConfirmarSemana(
    @SerialName("hash_semana") val hashSemana: String,
    val firma: String,
    @SerialName("firma_trazo") val firmaTrazo: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("id_cliente") val idCliente: String? = null,
)
