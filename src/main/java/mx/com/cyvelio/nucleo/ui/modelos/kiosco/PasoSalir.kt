package mx.com.cyvelio.nucleo.ui.modelos.kiosco

/** Paso del diálogo para salir de esta vista. */
enum class PasoSalir { CUENTA, PENDIENTES }
