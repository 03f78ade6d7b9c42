package mx.com.cyvelio.nucleo.ui.modelos.patron

/** En qué paso va el alta del negocio. */
enum class PasoNegocio { SUCURSAL, HORARIO, LISTO }
