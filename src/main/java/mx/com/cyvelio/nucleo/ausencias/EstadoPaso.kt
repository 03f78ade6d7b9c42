package mx.com.cyvelio.nucleo.ausencias

/** Estado de cada paso del avance. */
enum class EstadoPaso { APROBADO, RECHAZADO, CANCELADO, EN_CURSO, POR_VENIR, OMITIDO, NO_NECESARIO }
