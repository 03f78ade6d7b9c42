/*
 * Holds the wording for two flows. In the first, an employer asks to delete their account through
 * a web page. In the second, an employee removes the app's data from this phone. The _PATRON names
 * and confirmarPatron belong to the employer flow, and the functions taking nombreApp belong to
 * the employee flow. Nothing here opens the page or deletes data; it only supplies text. The page
 * address appears both as constants and written inside two messages, so a change to it must be
 * made in all three places.
 */
package mx.com.cyvelio.nucleo.ui.textos

/**
 * Los textos de pedir la baja de la cuenta o de dejar de usar la app en el
 * teléfono. Van aparte de [Textos], que habla de checadas.
 */
object TextosEliminacion {

    /** La página donde se eliminan las cuentas. */
    const val URL_ELIMINAR_CUENTA = "https://empresa.example/eliminar-cuenta"

    /** La sección de la página sobre los datos de empleados. */
    const val URL_EMPLEADOS = "$URL_ELIMINAR_CUENTA#empleados"

    /** El menú: "Eliminar mi cuenta". */
    const val OPCION_PATRON = "Eliminar mi cuenta"

    /**
     * Worded as a question, unlike OPCION_PATRON, so it reads as a confirmation rather than a menu
     * entry.
     */
    const val TITULO_PATRON = "¿Eliminar tu cuenta?"

    /**
     * Lo que pasará y lo que se conserva, dicho antes de mandarlo a la
     * página. El correo se muestra solo si no está en blanco.
     */
    fun confirmarPatron(email: String): String =
        "Abriremos empresa.example/eliminar-cuenta en tu navegador. Ahí la pides con el correo " +
            "de tu cuenta${if (email.isNotBlank()) " ($email)" else ""} y la confirmas con " +
            "el enlace que te llega. Te explicamos qué se borra y qué se conserva por " +
            "ley; la atendemos en 30 días como máximo y tu cuenta sigue funcionando " +
            "mientras tanto."

    /**
     * A plain label with no address in it; the address is shown only inside confirmarPatron and
     * SIN_NAVEGADOR.
     */
    const val IR_A_LA_PAGINA = "Ir a la página"

    /**
     * A fallback that points the user to another device or to an email contact when no browser is
     * available on the phone.
     */
    const val SIN_NAVEGADOR =
        "No encontramos un navegador en este teléfono. Abre empresa.example/eliminar-cuenta en " +
            "otro dispositivo o escríbenos a contacto@empresa.example."

    /**
     * A heading only; REGISTROS_DEL_PATRON carries the explanation that the employer, not the app,
     * answers for the work records.
     */
    const val QUE_PASA_CON_TUS_DATOS = "Qué pasa con tus datos"

    /** Los registros de jornada, que conserva el empleador. */
    const val REGISTROS_DEL_PATRON =
        "Tus registros de jornada son de tu empleador y debe conservarlos el plazo " +
            "que marca la ley. Para consultarlos, corregirlos o pedir que se borren " +
            "tus datos, pídeselo a tu empleador."

    /** Lo que se le dice al empleado, que no tiene cuenta propia que borrar. */
    fun explicacionDejarDeUsar(nombreApp: String): String =
        "No tienes una cuenta de $nombreApp que borrar: te activó tu empleador. Si " +
            "dejas de usar la app aquí, se cierra tu sesión y se borran de este " +
            "teléfono tu sesión, las copias de tus registros y, si la usas, tu " +
            "referencia facial. Después puedes desinstalar la app."

    /**
     * nombreApp is inserted unchanged, as in explicacionDejarDeUsar, so the caller decides which
     * display name appears.
     */
    fun tituloDejarDeUsar(nombreApp: String): String = "Dejar de usar $nombreApp en este teléfono"

    /**
     * The same words as tituloDejarDeUsar in question form, for the confirmation step.
     */
    fun tituloConfirmarDejarDeUsar(nombreApp: String): String =
        "¿Dejar de usar $nombreApp en este teléfono?"
}
