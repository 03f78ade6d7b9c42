/*
 * Holds one decoded week record, reading a JSON object whose snake_case keys are mapped onto
 * camelCase properties by the SerialName annotations.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without a default, such as estado, terminada, puedeConfirmar and totales, must be present
 * or decoding fails. Absent optional keys fall back to zero, null or an empty list, so a payload
 * without dias yields an empty list rather than an error.
 */
@Serializable
data class SemanaYo(
    @SerialName("semana_inicio") val semanaInicio: String,
    @SerialName("semana_fin") val semanaFin: String,
    @SerialName("zona_horaria") val zonaHoraria: String,
    val estado: String,
    @SerialName("hash_semana") val hashSemana: String,
    val eventos: Int = 0,
    val terminada: Boolean,
    @SerialName("vence_en") val venceEn: String? = null,
    @SerialName("puede_confirmar") val puedeConfirmar: Boolean,
    @SerialName("motivo_no_confirmar") val motivoNoConfirmar: String? = null,
    @SerialName("puede_aclarar") val puedeAclarar: Boolean,
    val totales: TotalesSemana,
    val dias: List<DiaSemanaYo> = emptyList(),
    val confirmacion: ConfirmacionYo? = null,
    val ajustes: List<ItemAjuste> = emptyList(),
    @SerialName("ajustes_pendientes") val ajustesPendientes: Int = 0,
    val aclaraciones: List<ItemAclaracion> = emptyList(),
)
