package mx.com.cyvelio.nucleo.ui.modelos.ausencias

/** Marca de un día del calendario. */
 enum class MarcaDia { NORMAL, DESCANSO, FESTIVO }
