package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cuerpo serializable de una checada.
 */
@Serializable
data class ChecadaCuerpo(
    @SerialName("id_cliente") val idCliente: String,
    val tipo: TipoChecada,
    @SerialName("hora_dispositivo") val horaDispositivo: String,
    @SerialName("reloj_monotonico_ms") val relojMonotonicoMs: Long,
    @SerialName("id_arranque") val idArranque: String,
    @SerialName("hora_servidor_sync") val horaServidorSync: String?,
    @SerialName("monotonico_sync_ms") val monotonicoSyncMs: Long?,
    @SerialName("id_arranque_sync") val idArranqueSync: String?,
    @SerialName("lat_micro") val latMicro: Int?,
    @SerialName("lng_micro") val lngMicro: Int?,
    @SerialName("precision_m") val precisionM: Int?,
    @SerialName("wifi_bssid") val wifiBssid: String?,
    @SerialName("qr_token") val qrToken: String?,
    @SerialName("foto_sha256") val fotoSha256: String?,
    @SerialName("prueba_vida_ok") val pruebaVidaOk: Boolean,
    @SerialName("ubicacion_simulada") val ubicacionSimulada: Boolean,
    val firma: String,
    // Opcional: si es null se omite del JSON.
    val integridad: Integridad? = null,
    // Opcional: si es null se omite del JSON.
    val rostro: RostroChecada? = null,
)
