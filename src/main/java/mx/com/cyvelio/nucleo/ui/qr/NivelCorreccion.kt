/*
 * Lists the QR error correction levels with their two-bit format codes, which do not follow
 * declaration order.
 */
package mx.com.cyvelio.nucleo.ui.qr

/** 
 * Nivel de corrección de error: qué porcentaje del código puede estar raspado, 
 * manchado u oculto y aun así leerse.
 */
enum class NivelCorreccion(internal val bitsFormato: Int) {
  L(0b01), // ~7%
  M(0b00), // ~15%
  Q(0b11), // ~25%
  H(0b10), // ~30%
}
