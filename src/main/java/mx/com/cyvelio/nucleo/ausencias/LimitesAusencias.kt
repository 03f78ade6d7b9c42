/*
 * Keeps the capture limits as constants, and rangoMaximo chooses the date-range limit from a class
 * name.
 */
package mx.com.cyvelio.nucleo.ausencias

/**
 * Límites fijos de la captura.
 */
object LimitesAusencias {
    const val DIAS_FUTURO_MAX = 366
    const val DIAS_RETROACTIVOS = 30
    const val MOTIVO_MAX = 500
    const val COMENTARIO_MAX = 500
    const val DOCUMENTO_MAX_BYTES = 1024 * 1024
    /** Rango máximo de fechas por clase. */
    const val RANGO_VACACIONES_PERMISO = 90
    const val RANGO_INCAPACIDAD = 366

    /**
     * Only the exact string "incapacidad" gets 366. Any other value, including an unknown class,
     * gets 90.
     */
    fun rangoMaximo(clase: String): Int =
        if (clase == "incapacidad") RANGO_INCAPACIDAD else RANGO_VACACIONES_PERMISO
}
