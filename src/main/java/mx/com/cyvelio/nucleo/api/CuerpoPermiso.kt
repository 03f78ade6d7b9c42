package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Optional fields are left out of the encoded output while they are null.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CuerpoPermiso(
    @SerialName("tipo_permiso_id") val tipoPermisoId: String,
    val motivo: String,
    @SerialName("documento_sha256") @EncodeDefault(EncodeDefault.Mode.NEVER) val documentoSha256: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val desde: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val hasta: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val fecha: String? = null,
    @SerialName("hora_desde") @EncodeDefault(EncodeDefault.Mode.NEVER) val horaDesde: String? = null,
    @SerialName("hora_hasta") @EncodeDefault(EncodeDefault.Mode.NEVER) val horaHasta: String? = null,
)
