/*
 * Decodes the authenticated employee's weekly summary from snake_case JSON, with counters
 * defaulting to zero and optional flags to null, and derives whether the week needs confirmation
 * by preferring server flags over local counts.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Resumen por semana del empleado autenticado.
 *
 * El campo `estado` viene del servidor; `"pendiente"` y `"sin_respuesta"`
 * son los que pueden requerir confirmación (ver [porConfirmar]).
 */
@Serializable
data class ResumenSemanaYo(
    @SerialName("semana_inicio") val semanaInicio:      String,
    @SerialName("semana_fin")    val semanaFin:         String,
    val estado: String,
    @SerialName("minutos_trabajados") val minutosTrabajados: Int = 0,
    @SerialName("minutos_extra")      val minutosExtra:      Int = 0,
    val retardos:  Int = 0,
    val faltas:    Int = 0,
    @SerialName("sin_salidas") val sinSalidas: Int = 0,
    @SerialName("dias_trabajados") val diasTrabajados: Int = 0,
    @SerialName("en_curso")    val enCurso:     Boolean = false,
    @SerialName("vence_en")    val venceEn:     String? = null,
    @SerialName("con_registros")   val conRegistros: Boolean? = null,
    @SerialName("por_confirmar")   val porConfirmarApi: Boolean? = null,
) {
    /**
     * Indica si la semana requiere confirmación.
     *
     * Lógica:
     *  - en curso          → false
     *  - `pendiente`       → `por_confirmar` del servidor; si falta, `con_registros`;
     *                        si falta, true cuando hubo minutos trabajados, faltas,
     *                        días trabajados o días sin salida
     *  - `sin_respuesta`   → `con_registros`; si falta, el mismo cálculo local
     *  - cualquier otro    → false
     */
    val porConfirmar: Boolean get() {
        // A week in progress never needs confirmation, even if the server sends por_confirmar as
        // true, because this check runs before the state is read.
        if (enCurso) return false
        // The Elvis chain takes the first non-null value: for "pendiente" with porConfirmarApi
        // null and conRegistros false, the result is false even with 120 worked minutes, while
        // with both null, one absence gives true. The "sin_respuesta" case ignores
        // porConfirmarApi, and any other exact string gives false.
        return when (estado) {
            "pendiente" -> porConfirmarApi
                ?: conRegistros
                ?: (minutosTrabajados > 0 || faltas > 0 || diasTrabajados > 0 || sinSalidas > 0)
            "sin_respuesta" -> conRegistros
                ?: (minutosTrabajados > 0 || faltas > 0 || diasTrabajados > 0 || sinSalidas > 0)
            else -> false
        }
    }
}
