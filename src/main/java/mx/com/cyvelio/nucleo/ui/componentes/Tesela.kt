/*
 * Holds three integer coordinates and joins them into a slash-separated key.
 */
package mx.com.cyvelio.nucleo.ui.componentes

/** Coordenada z/x/y de una tesela; [clave] la une como "z/x/y". */
internal data class Tesela(val z: Int, val x: Int, val y: Int) {
    val clave: String get() = "$z/$x/$y"
}
