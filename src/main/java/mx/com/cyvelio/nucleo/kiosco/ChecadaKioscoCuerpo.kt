/*
 * Models the check-in body a kiosco sends, which is the signed payload fields plus the signature,
 * the identification mode and the identity proof. payloadFirma rebuilds a PayloadFirma from this
 * body field by field, and the factory de does the reverse, so any field added to one must be
 * mirrored in the other or the rebuilt payload stops matching what was signed. qrToken travels in
 * the body but is always null in the rebuilt payload, while firma, identificacion, pin, rostro and
 * integridad never reach it. sinPin returns a copy with the plaintext PIN removed and leaves the
 * signed fields untouched. porRostro is true only when the mode is "rostro" and pin is null or
 * empty, so a "rostro" body that still carries a non-empty PIN counts as not by face.
 */
package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.Integridad
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.cadena.PayloadFirma

/**
 * La checada que envía el kiosco: los campos del [PayloadFirma] más la [firma] y la prueba
 * de identidad.
 *
 * Tiene dos modos de identificación, indicados por el campo [identificacion]. El default es
 * "pin", así que un cuerpo sin ese campo se deserializa como identificación por PIN.
 *
 *  - "pin": va el campo [pin] plano.
 *  - "rostro": [pin] viene en `null` y la comprobación viaja en [rostro].
 *
 * [rostro] queda fuera de la firma: [payloadFirma] no lo incluye.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ChecadaKioscoCuerpo(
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
    /** Token del QR rotativo. Fuera de la firma. */
    @SerialName("qr_token") val qrToken: String? = null,
    @SerialName("foto_sha256") val fotoSha256: String?,
    @SerialName("prueba_vida_ok") val pruebaVidaOk: Boolean,
    @SerialName("ubicacion_simulada") val ubicacionSimulada: Boolean,
    val firma: String,
    /** Modo de identificación (IDENTIFICACION_PIN o IDENTIFICACION_ROSTRO). */
    val identificacion: String = IDENTIFICACION_PIN,
    /** PIN: solo cuando se identificó CON PIN; en rostro viene NULO. */
    val pin: String? = null,
    /** La comprobación por rostro; solo en identificacion = "rostro". */
    val rostro: RostroChecadaKiosco? = null,
    /** Integridad del dispositivo, opcional. Fuera de la firma; solo se codifica si no es nula. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val integridad: Integridad? = null
) {
    /** ¿La identificación fue por rostro (y sin PIN)? */
    val porRostro: Boolean
        get() = identificacion == IDENTIFICACION_ROSTRO && pin.isNullOrEmpty()

    /**
     * El mismo cuerpo SIN el PIN en claro. Un cuerpo sin PIN se devuelve tal cual.
     */
    fun sinPin(): ChecadaKioscoCuerpo =
        if (pin == null) this else copy(pin = null)

    /**
     * El [PayloadFirma] exacto que este cuerpo firma.
     */
    fun payloadFirma(): PayloadFirma = PayloadFirma(
        idCliente = idCliente,
        empleadoId = empleadoId,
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
        qrToken = null, // fuera de la firma
        fotoSha256 = fotoSha256,
        pruebaVidaOk = pruebaVidaOk,
        ubicacionSimulada = ubicacionSimulada
        // firma e integridad: fuera del payload.
    )
    /**
     * Holds the two mode strings compared by porRostro and the factory for face-identified bodies.
     * The factory de always sets identificacion to "rostro", pin to null and qrToken to null, even
     * when p carries a qrToken, so that token is dropped from the body. Any rostro passed in,
     * including null, is kept as given; with rostro null, porRostro is still true because pin is
     * null. For example, de(p, f, null).payloadFirma() returns p's fields with qrToken null, and
     * the base64 signature f stays out of that payload.
     */
    companion object {
        /** Identificación por PIN. */
        const val IDENTIFICACION_PIN = "pin"

        /** Identificación por ROSTRO. */
        const val IDENTIFICACION_ROSTRO = "rostro"

        /**
         * Arma la checada por ROSTRO: lleva el PIN NULO y la comprobación por rostro.
         */
        fun de(p: PayloadFirma, firmaBase64: String, rostro: RostroChecadaKiosco?): ChecadaKioscoCuerpo =
            ChecadaKioscoCuerpo(
                idCliente = p.idCliente,
                empleadoId = p.empleadoId,
                tipo = p.tipo,
                horaDispositivo = p.horaDispositivo,
                relojMonotonicoMs = p.relojMonotonicoMs,
                idArranque = p.idArranque,
                horaServidorSync = p.horaServidorSync,
                monotonicoSyncMs = p.monotonicoSyncMs,
                idArranqueSync = p.idArranqueSync,
                latMicro = p.latMicro,
                lngMicro = p.lngMicro,
                precisionM = p.precisionM,
                wifiBssid = p.wifiBssid,
                qrToken = null,
                fotoSha256 = p.fotoSha256,
                pruebaVidaOk = p.pruebaVidaOk,
                ubicacionSimulada = p.ubicacionSimulada,
                firma = firmaBase64,
                identificacion = IDENTIFICACION_ROSTRO,
                pin = null,
                rostro = rostro
            )
    }
}
