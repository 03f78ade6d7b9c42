package mx.com.cyvelio.nucleo.ui.modelos.patron

/**
 * Tono con que se pinta una cifra:
 * - [NORMAL]: sin color especial.
 * - [AVISO]: color de advertencia.
 * - [PELIGRO]: color de peligro.
 */
enum class TonoCifra { NORMAL, AVISO, PELIGRO }
