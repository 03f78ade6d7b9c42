package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.RespuestaAsistencia

/** Estado del registro de asistencia: los datos recibidos, la carga y el error. */
data class EstadoAsistencia(
    val datos: RespuestaAsistencia? = null,
    val cargando: Boolean = true,
    val error: String? = null,
)
