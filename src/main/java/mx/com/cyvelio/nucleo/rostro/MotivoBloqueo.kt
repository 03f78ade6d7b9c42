/*
 * Lists why face identification is unavailable right now, and each entry carries a clave string,
 * so renaming an entry does not change its clave.
 */
package mx.com.cyvelio.nucleo.rostro

/**
 * Por qué la identificación facial no está disponible en este momento.
 *
 * Cada motivo mapea a una clave estable — [clave] — para describirlo sin
 * acoplarse al nombre del enum.
 */
enum class MotivoBloqueo(
    val clave: String,
) {
    SIN_COMPARADOR("sin_comparador"),
    SIN_CONSENTIMIENTO("sin_consentimiento"),
    SIN_REFERENCIA("sin_referencia"),
    NO_PREPARADA("sin_referencia"),
    REFERENCIA_INVALIDA("referencia_invalida"),
    NO_COINCIDE("no_coincide"),
    ;
}
