/*
 * Holds the fixed user-facing texts for fingerprint sign-in: prompt texts built as TextosHuella
 * values, and plain message strings for each case where the fingerprint cannot be used.
 */
package mx.com.cyvelio.nucleo.patron

/**
 * Textos compartidos del acceso con huella: aviso de activación, aviso de entrada y mensajes de
 * fallo.
 */
object TextosHuellaAcceso {
    /**
     * A single shared instance, created once with the object; its subtitle is always set, even
     * though the field allows null.
     */
    val ACTIVAR = TextosHuella(
        titulo = "Activa tu huella",
        subtitulo = "Pon tu huella para entrar así la próxima vez",
        cancelar = "Cancelar",
    )

    /**
     * Builds a new value on each call; the email becomes the subtitle, and the cancel label offers
     * the password as the other way in.
     */
    fun entrar(email: String) = TextosHuella(
        titulo = "Entrar a Marcalia",
        subtitulo = email,
        cancelar = "Usar mi contraseña",
    )

    const val NO_DISPONIBLE = "Este teléfono no puede usar la huella para entrar."
    const val SIN_HUELLAS = "Registra una huella en los ajustes de tu teléfono para usarla aquí."
    const val BLOQUEADA = "Demasiados intentos con la huella. Espera un momento o entra con tu contraseña."
    /**
     * INVALIDADA and REVOCADA both send the user to the password and later reactivation in Mi
     * cuenta; only the stated cause differs.
     */
    const val INVALIDADA =
        "Se registró una huella nueva en este teléfono y, por seguridad, la huella dejó de servir " +
            "para entrar. Escribe tu contraseña; después puedes volver a activarla en Mi cuenta."
    const val REVOCADA =
        "La huella ya no está activa en este teléfono (se quitó desde el panel o cambiaste tu " +
            "contraseña). Escribe tu contraseña; después puedes volver a activarla en Mi cuenta."
    const val RETO_VENCIDO = "Pasó demasiado tiempo. Vuelve a tocar «Entrar con huella»."
    /**
     * The count of 10 is written into the text itself, not taken from any value.
     */
    const val DEMASIADAS =
        "Ya tienes la huella activada en 10 teléfonos. Quita alguno en el panel web (Mi cuenta) e " +
            "inténtalo de nuevo."
}
