/*
 * Holds values for both store interfaces in one shared map, with no encryption.
 */
package mx.com.cyvelio.nucleo.almacen

/** Implementación en memoria de ambos almacenes. */
class AlmacenEnMemoria : AlmacenPreferencias, AlmacenSeguro {
    private val datos = mutableMapOf<String, String>()

    override fun leer(clave: String): String? = datos[clave]

    override fun guardar(clave: String, valor: String?) {
        // Null deletes the key.
        if (valor == null) datos.remove(clave) else datos[clave] = valor
    }
}
