package mx.com.cyvelio.nucleo.patron

/** Disponibilidad del patrón de huella. */
enum class DisponibilidadHuella { DISPONIBLE, SIN_HUELLAS, NO_DISPONIBLE }
