package mx.com.cyvelio.nucleo.kiosco

import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.geo.Ubicacion

/** Datos para registrar una checada en el kiosco. */
class SolicitudChecadaKiosco(
    val empleado: EmpleadoKiosco,
    val tipo: TipoChecada,
    val ubicacion: Ubicacion?,
    val pruebaVidaOk: Boolean,
    /** Similitud facial del intento. Null si no hubo. */
    val similitud: Float? = null,
    /** Valor del segundo candidato más parecido, si lo hubo. */
    val segunda: Float? = null,
)
