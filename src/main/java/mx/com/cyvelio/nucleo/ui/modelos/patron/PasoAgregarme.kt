package mx.com.cyvelio.nucleo.ui.modelos.patron

/** En qué paso va quien se agrega. */
enum class PasoAgregarme { FORMULARIO, TRABAJANDO, LISTO }
