/*
 * Defines the serializable model of an employee absence, read from and written to JSON with
 * kotlinx.serialization, where snake_case keys are mapped to camelCase properties through
 * SerialName. Every property that has a default may be missing from the input and still decode.
 * The nested references and time fields are filled only when they apply.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ausencia de un empleado (permiso o incapacidad): campos comunes + los que apliquen. */
@Serializable
data class Ausencia(
    val id: String,
    val clase: String,
    val estado: String,
    val empleado: EmpleadoSolicitud,
    val desde: String,
    val hasta: String,
    @SerialName("vigente_hasta") val vigenteHasta: String? = null,
    val unidad: String = "dias",                    // "dias" | "horas"
    @SerialName("hora_desde") val horaDesde: String? = null,
    @SerialName("hora_hasta") val horaHasta: String? = null,
    val minutos: Int? = null,
    val dias: Int = 0,
    @SerialName("dias_vigentes") val diasVigentes: Int = 0,
    val fechas: List<String> = emptyList(),
    @SerialName("con_goce") val conGoce: Boolean = true,
    val cuenta: String = "laborables",
    @SerialName("tipo_permiso") val tipoPermiso: TipoPermisoRef? = null,
    @SerialName("tipo_incapacidad") val tipoIncapacidad: ClaveNombre? = null,
    val folio: String? = null,
    val motivo: String? = null,
    val documento: DocumentoAusencia? = null,
    @SerialName("zona_horaria") val zonaHoraria: String? = null,
    val solicitud: SolicitudBreve? = null,
    val anulacion: AnulacionAusencia? = null,
    @SerialName("creado_por") val creadoPor: String? = null,
    @SerialName("creado_en") val creadoEn: String? = null,
) {
    /**
     * Recomputed from unidad on every read, with no backing field, so it is not serialized. Only
     * the exact string "horas" gives true, so the default "dias" or any other value counts as a
     * day-based absence.
     */
    val porHoras get() = unidad == "horas"
}
