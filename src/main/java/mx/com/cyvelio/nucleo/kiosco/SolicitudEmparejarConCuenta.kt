/*
 * Serializable request body that carries a sucursal id and a public key, plus an optional nombre
 * and AtestacionActivacion; the two required fields use snake_case serial names.
 */
package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.AtestacionActivacion

/**
 * The opt-in is required because EncodeDefault is an experimental kotlinx.serialization API, and
 * without it the annotations on the optional fields below will not compile.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class SolicitudEmparejarConCuenta(
    @SerialName("sucursal_id") public val sucursalId: String,
    @SerialName("llave_publica") public val llavePublica: String,
    // Optional fields are written only when they are not null.
    @EncodeDefault(EncodeDefault.Mode.NEVER) public val nombre: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) public val atestacion: AtestacionActivacion? = null,
)
