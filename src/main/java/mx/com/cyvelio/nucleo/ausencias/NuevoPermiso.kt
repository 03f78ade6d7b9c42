package mx.com.cyvelio.nucleo.ausencias

/**
 * Una captura nueva de permiso, con los campos del formulario.
 */
class NuevoPermiso(
    val tipoPermisoId: String,
    val motivo: String,
    val desde: String,
    val hasta: String,
    val porHoras: Boolean = false,
    val horaDesde: String? = null,
    val horaHasta: String? = null,
    val documentoJpeg: ByteArray? = null,
)
