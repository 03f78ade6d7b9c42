/*
 * Compile-time string constants; NivelRuta.nivelTipo is a plain String, so unlisted values still
 * deserialize.
 */
package mx.com.cyvelio.nucleo.api

/** Valores de `nivel_tipo`. */
object NivelesCadena {
    const val DUENO = "dueno"
    const val JEFE_DIRECTO = "jefe_directo"
    const val JEFE_DEL_JEFE = "jefe_del_jefe"
}
