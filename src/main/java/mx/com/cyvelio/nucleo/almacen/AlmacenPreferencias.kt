/*
 * Strings stored by key; implementations here remove the key on a null write.
 */
package mx.com.cyvelio.nucleo.almacen

/** Preferencias de baja sensibilidad. */
interface AlmacenPreferencias {
    fun leer(clave: String): String?
    fun guardar(clave: String, valor: String?)
}
