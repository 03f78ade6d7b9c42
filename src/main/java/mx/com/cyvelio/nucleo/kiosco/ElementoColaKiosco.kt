package mx.com.cyvelio.nucleo.kiosco

import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.cola.ErrorCola
import mx.com.cyvelio.nucleo.cola.EstadoCola
import mx.com.cyvelio.nucleo.cola.EstadoFoto

/**
 * Vista de una checada del kiosco en su cola.
 *
 * @property idCliente clave de la checada generada por el cliente
 * @property kioscoId kiosco de origen
 * @property empleadoId identificador del empleado
 * @property creadaMs instante de creación
 * @property checada datos de la checada local
 * @property fotoRuta ruta local de la foto, o `null` sin foto
 * @property fotoEstado ciclo de vida de la foto
 * @property estado ciclo de vida de la checada
 * @property intentos tentativas de envío
 * @property proximoIntentoMs instante del próximo intento
 * @property error causa del último fallo
 * @property resultado respuesta del servidor al enviarse
 */
public data class ElementoColaKiosco(
    public val idCliente: String,
    public val kioscoId: String,
    public val empleadoId: String,
    public val creadaMs: Long,
    public val checada: ChecadaKioscoGuardada,
    public val fotoRuta: String?,
    public val fotoEstado: EstadoFoto,
    public val estado: EstadoCola,
    public val intentos: Int,
    public val proximoIntentoMs: Long,
    public val error: ErrorCola?,
    public val resultado: ResultadoChecada?,
) {

    /** Tipo de la checada. */
    public val tipo: TipoChecada get() = checada.cuerpo.tipo

    /** Hora del dispositivo. */
    public val horaDispositivo: String get() = checada.cuerpo.horaDispositivo

    /** Nombre corto del empleado. */
    public val nombreCorto: String get() = checada.nombreCorto
}
