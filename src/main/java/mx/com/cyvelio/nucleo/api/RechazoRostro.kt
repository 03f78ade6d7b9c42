package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Un intento de rostro rechazado (no coincidió, captura inválida, bloqueo, "no soy yo"), que se
 * reporta al servidor. [empleadoId] es el empleado que el kiosco creyó reconocer, cuando lo hay.
 */
@Serializable
data class RechazoRostro(
    @SerialName("id_cliente") val idCliente: String,
    @SerialName("episodio_id") val episodioId: String,
    val intento: Int,
    val motivo: String,
    @SerialName("tipo_checada") val tipoChecada: TipoChecada,
    @SerialName("similitud_bloqueada") val similitudBloqueada: Float? = null,
    val umbral: Float? = null,
    @SerialName("referencia_id") val referenciaId: String? = null,
    val bloqueado: Boolean,
    @SerialName("ocurrido_en") val ocurridoEn: String,
    val detalle: String? = null,
    @SerialName("empleado_id") val empleadoId: String? = null,
)
