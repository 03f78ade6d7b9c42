/*
 * Lists the reasons a face photo is rejected, each paired with a clave string that is independent
 * of the entry name.
 */
package mx.com.cyvelio.nucleo.rostro

/**
 * Por qué una foto de rostro se rechaza en vez de generar una referencia.
 */
enum class MotivoRostroInvalido(
    val clave: String,
) {
    SIN_ROSTRO("sin_rostro"),
    VARIOS_ROSTROS("varios_rostros"),
    NO_DE_FRENTE("no_de_frente"),
    CALIDAD_BAJA("calidad_baja"),

    /** No se pudo leer el rostro de la foto. */
    ILEGIBLE("ilegible"),
    ;
}
