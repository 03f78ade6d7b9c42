/*
 * Holds one serializable record of optional values (dates, times, minute or day counts, a date
 * list and a nested type reference) whose snake_case JSON keys map to camelCase properties.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys: absent ones become null,
 * except unidad, which falls back to "dias", and fechas, which becomes an empty list.
 */
@Serializable
data class DatosAusencia(
    @SerialName("ausencia_id")
    val ausenciaId: String? = null,
    val clase: String? = null,
    val desde: String? = null,
    val hasta: String? = null,
    val unidad: String = "dias",
    @SerialName("hora_desde")
    val horaDesde: String? = null,
    @SerialName("hora_hasta")
    val horaHasta: String? = null,
    val minutos: Int? = null,
    val dias: Int? = null,
    val fechas: List<String> = emptyList(),
    @SerialName("con_goce")
    val conGoce: Boolean? = null,
    val cuenta: String? = null,
    @SerialName("tipo_permiso")
    val tipoPermiso: TipoPermisoRef? = null,
    @SerialName("tipo_incapacidad")
    val tipoIncapacidad: String? = null,
    val folio: String? = null,
    @SerialName("documento_sha256")
    val documentoSha256: String? = null,
    val motivo: String? = null,
    @SerialName("zona_horaria")
    val zonaHoraria: String? = null,
)
