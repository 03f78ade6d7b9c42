package mx.com.cyvelio.nucleo.ui.plataforma

/** Niveles de fijación que el control expone. */
enum class FijacionKiosco { DISPOSITIVO_DUENO, FIJACION_PANTALLA, SIN_FIJAR }
