package mx.com.cyvelio.nucleo.ui.modelos.patron

/**
 * Estado de la pantalla "Revisa tu correo":
 *
 * - [correo]: el correo al que se envió el mensaje.
 * - [vigenciaHoras]: horas de vigencia del enlace, o `null` si no se conocen.
 * - [detenida]: la revisión está detenida.
 * - [revisando]: hay una revisión en curso.
 */
data class RevisaCorreo(
    val correo: String,
    val vigenciaHoras: Long?,
    val detenida: Boolean = false,
    val revisando: Boolean = false,
)
