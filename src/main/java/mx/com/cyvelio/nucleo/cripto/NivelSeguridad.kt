package mx.com.cyvelio.nucleo.cripto

/**
 * Nivel de seguridad del hardware donde quedo atado el secreto del dispositivo.
 */
public enum class NivelSeguridad(public val clave: String) {
    /** Android: llave en un chip de seguridad dedicado (StrongBox). */
    STRONGBOX("strongbox"),

    /** Android: llave respaldada por el Trusted Execution Environment. */
    TEE("tee"),

    /** iOS: llave en el Secure Enclave. */
    SECURE_ENCLAVE("secure_enclave"),

    /** Llave resuelta por proveedor software, sin hardware. */
    SOFTWARE("software"),

    /** El firmador no sabe reportarlo. */
    DESCONOCIDO("desconocido"),
}
