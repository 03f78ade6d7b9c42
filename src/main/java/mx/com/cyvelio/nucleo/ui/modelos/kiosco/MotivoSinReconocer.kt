package mx.com.cyvelio.nucleo.ui.modelos.kiosco

/** Por qué el kiosco no pudo reconocer. */
enum class MotivoSinReconocer { SIN_COMPARADOR, SIN_PREPARAR, SIN_PERSONAS }
