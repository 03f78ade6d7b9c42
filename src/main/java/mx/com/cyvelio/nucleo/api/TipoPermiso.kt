/*
 * Holds one leave-type catalog entry decoded with kotlinx.serialization, where SerialName maps
 * snake_case keys and defaults let absent keys decode. The two derived flags read unidad only.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tipo de permiso del catálogo. */
@Serializable
data class TipoPermiso(
    val id: String,
    val clave: String = "",
    val nombre: String,
    @SerialName("con_goce") val conGoce: Boolean = true,
    val unidad: String = "dias",              // 'dias' | 'horas' | 'ambas'
    val cuenta: String = "laborables",
    @SerialName("dias_max") val diasMax: Int? = null,
    @SerialName("minutos_max_dia") val minutosMaxDia: Int? = null,
    @SerialName("requiere_documento") val requiereDocumento: Boolean = false,
    @SerialName("de_ley") val deLey: Boolean = false,
    val fundamento: String? = null,
    @SerialName("por_confirmar") val porConfirmar: Boolean = false,
    val activo: Boolean = true,
) {
    /**
     * True for "dias" or "ambas". Any other string leaves both flags false.
     */
    val porDias: Boolean get() = unidad == "dias" || unidad == "ambas"
    /**
     * With "ambas", this flag and porDias are both true, so callers may offer days and hours.
     */
    val porHoras: Boolean get() = unidad == "horas" || unidad == "ambas"
}
