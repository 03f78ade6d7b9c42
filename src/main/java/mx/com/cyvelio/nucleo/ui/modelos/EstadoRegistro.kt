package mx.com.cyvelio.nucleo.ui.modelos

/** Estado de un registro: ya registrado o pendiente de enviar. */
enum class EstadoRegistro { REGISTRADA, POR_ENVIAR }
