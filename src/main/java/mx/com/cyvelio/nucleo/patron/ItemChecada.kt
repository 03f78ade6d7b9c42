package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Un ítem de checada serializable.
 */
@Serializable
data class ItemChecada(
    val id: String,
    val seq: Long,
    val empleado: EmpleadoRef,
    val tipo: String,
    val origen: String = "app",
    @SerialName("ocurrido_en") val ocurridoEn: String,
    /** Entrada opcional: hora del dispositivo. */
    @SerialName("hora_dispositivo") val horaDispositivo: String? = null,
    @SerialName("recibido_en") val recibidoEn: String? = null,
    val sucursal: SucursalRef? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    /** En metros; opcional. */
    @SerialName("precision_m") val precisionM: Int? = null,
    val banderas: List<String> = emptyList(),
    @SerialName("banderas_vigentes") val banderasVigentes: List<String> = emptyList(),
    @SerialName("hash_corto") val hashCorto: String = "",
    /** `"sin_foto"` por defecto. */
    val foto: String = "sin_foto",
    val revision: RevisionAlerta? = null,
)
