/*
 * Holds one request as read from or written to JSON by kotlinx.serialization. Snake_case keys map
 * to the camelCase properties, and any property with a default may be missing from the input,
 * while id, tipo, estado, empleado and creadoEn must be present.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Una solicitud con quién, dónde/evento y tiempo de cada aprobación. */
@Serializable
data class Solicitud(
    val id: String,
    val tipo: String,
    val estado: String,
    val datos: DatosAusencia = DatosAusencia(),
    val empleado: EmpleadoSolicitud,
    val cadena: List<String> = emptyList(),
    @SerialName("nivel_actual") val nivelActual: Int = 1,
    @SerialName("nivel_tipo") val nivelTipo: String = "dueno",
    val respaldo: Boolean = false,
    val aprobadores: List<AprobadorSolicitud> = emptyList(),
    /** Quién capturó la solicitud (puede ser alguien distinto al empleado). */
    val autor: AutorSolicitud? = null,
    @SerialName("creado_en") val creadoEn: String,
    @SerialName("resuelta_en") val resueltaEn: String? = null,
    val evento: RefEvento? = null,
    val historial: List<DecisionSolicitud> = emptyList(),
    /** Si la solicitud se consulta como dueño. */
    @SerialName("como_dueno") val comoDueno: Boolean = false,
) {
    /**
     * Worked out on each read by a case-sensitive match, so "Pendiente" gives false. It has no
     * backing field, so it is never serialized.
     */
    val pendiente get() = estado == "pendiente"
}
