package mx.com.cyvelio.nucleo.ui.modelos.kiosco

/** Pasos para configurar el kiosco. */
enum class PasoConfigurar { CUENTA, NEGOCIO, SUCURSAL }
