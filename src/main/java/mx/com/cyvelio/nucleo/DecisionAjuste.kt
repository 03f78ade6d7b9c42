/*
 * Accept-or-reject choice, each value carrying a lowercase string key in clave.
 */
package mx.com.cyvelio.nucleo

enum class DecisionAjuste(val clave: String) {
    ACEPTAR("aceptar"),
    RECHAZAR("rechazar"),
}
