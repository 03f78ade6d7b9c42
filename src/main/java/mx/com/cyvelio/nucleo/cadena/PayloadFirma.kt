package mx.com.cyvelio.nucleo.cadena

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.encodeToJsonElement
import mx.com.cyvelio.nucleo.api.ChecadaCuerpo
import mx.com.cyvelio.nucleo.api.Integridad
import mx.com.cyvelio.nucleo.api.RostroChecada
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.api.jsonNucleo

/**
 * El payload que se firma. La firma se calcula sobre la canonización JCS de
 * este objeto; los campos opcionales se serializan siempre, también cuando
 * son `null`.
 */
@Serializable
data class PayloadFirma(
    @SerialName("id_cliente") val idCliente: String,
    @SerialName("empleado_id") val empleadoId: String,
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
) {
    /** Los bytes que se firman/verifican: la canonización JCS del payload. */
    fun bytesFirma(): ByteArray = JsonCanonico.bytes(jsonNucleo.encodeToJsonElement(this))

    /** Arma el cuerpo completo añadiendo la firma, la integridad y el rostro. */
    fun aCuerpo(
        firmaBase64: String,
        integridad: Integridad? = null,
        rostro: RostroChecada? = null,
    ): ChecadaCuerpo = ChecadaCuerpo(
        idCliente = idCliente,
        tipo = tipo,
        horaDispositivo = horaDispositivo,
        relojMonotonicoMs = relojMonotonicoMs,
        idArranque = idArranque,
        horaServidorSync = horaServidorSync,
        monotonicoSyncMs = monotonicoSyncMs,
        idArranqueSync = idArranqueSync,
        latMicro = latMicro,
        lngMicro = lngMicro,
        precisionM = precisionM,
        wifiBssid = wifiBssid,
        qrToken = qrToken,
        fotoSha256 = fotoSha256,
        pruebaVidaOk = pruebaVidaOk,
        ubicacionSimulada = ubicacionSimulada,
        firma = firmaBase64,
        integridad = integridad,
        rostro = rostro,
    )
}
