package mx.com.cyvelio.nucleo.cola

import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.api.TipoChecada

/**
 * Una checada guardada en la cola.
 */
data class ElementoCola(
    /** Identificador de la entrada. */
    val idCliente: String,
    /** Id del empleado. */
    val empleadoId: String,
    val creadaMs: Long,
    /** Lo que se va a mandar. */
    val checada: ChecadaGuardada,
    /** Ruta del archivo con la foto cifrada, o null si la checada no trae foto. */
    val fotoRuta: String?,
    val fotoEstado: EstadoFoto,
    val estado: EstadoCola,
    val intentos: Int,
    /** Cuando se puede volver a intentar, en ms. */
    val proximoIntentoMs: Long,
    val error: ErrorCola?,
    /** La respuesta del servidor, una vez que hubo una. */
    val resultado: ResultadoChecada?,
) {
    /** Tipo de la checada. */
    val tipo: TipoChecada get() = checada.cuerpo.tipo

    /** Hora del dispositivo registrada en la checada. */
    val horaDispositivo: String get() = checada.cuerpo.horaDispositivo
}
