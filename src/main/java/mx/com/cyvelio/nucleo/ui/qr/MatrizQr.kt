/*
 * Holds a finished QR module grid along with its version, correction level and mask.
 */
package mx.com.cyvelio.nucleo.ui.qr

/** Matriz de módulos de un QR listo para dibujar: `true` es un cuadro oscuro. */
class MatrizQr(
  val version: Int,
  val nivel: NivelCorreccion,
  val mascara: Int,
  private val modulos: Array<BooleanArray>,
) {

  /** Lado de la matriz en módulos. */
  val tamano: Int get() = modulos.size

  /**
   * Row first: y selects the row and x the column.
   */
  fun oscuro(x: Int, y: Int): Boolean = modulos[y][x]
}
