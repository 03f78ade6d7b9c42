/*
 * Builds the Spanish user-facing text for the face check: fixed messages for consent, fallback
 * ways to clock in and failed captures, plus functions that turn a reason key, an attempt count or
 * a block reason into readable text. The main entry is bloqueo, which returns a title and message
 * pair for each MotivoBloqueo. For an invalid reference photo it reuses detalle to say what was
 * wrong with the photo. For a mismatch lock it formats the retry time through Formatos.aLas with
 * the caller's time zone and clock format. Nothing is stored; every result comes from constants or
 * the arguments.
 */
package mx.com.cyvelio.nucleo.ui.textos

import kotlinx.datetime.TimeZone

import mx.com.cyvelio.nucleo.rostro.MotivoBloqueo
import mx.com.cyvelio.nucleo.rostro.MotivoRostroInvalido

/**
 * Textos en español para la prueba de cara: claros y sin tecnicismos.
 */
object TextosRostro {
    const val TITULO_CONSENTIMIENTO = "Consentimiento para comparar tu cara"

    const val CHECA_EN_KIOSCO = "Checa en el kiosco"
    const val PIDE_A_TU_PATRON = "Pide a tu patrón que registre tu checada"

    /** Otras formas de checar cuando la prueba de cara no se puede hacer. */
    val ALTERNATIVAS: List<String> = listOf(
        "Checa en el kiosco de tu sucursal.",
        "Pide a tu patrón que registre tu checada desde el panel.",
    )

    /** Alternativas desde el kiosco: ahí solo queda el panel del patrón. */
    val ALTERNATIVAS_KIOSCO: List<String> =
        listOf("Pide a tu patrón que registre tu checada desde el panel.")

    const val SIN_REFERENCIA =
        "Tu patrón aún no registra tu foto de referencia; pídele que la suba en tu ficha."
    const val NO_COINCIDE =
        "No coincide con tu foto registrada. Intenta de nuevo con buena luz y de frente."
    const val CAPTURA_INVALIDA =
        "No pudimos ver bien tu cara. Intenta de nuevo con buena luz y de frente."

    /**
     * Finds the MotivoRostroInvalido whose clave equals the given key; a null key, or one matching
     * no entry, falls back to "no se pudo usar". Each result is a lowercase phrase meant to follow
     * a colon inside a sentence, as bloqueo uses it.
     */
    fun detalle(clave: String?): String =
        MotivoRostroInvalido.entries.find { it.clave == clave }?.let {
            // The when covers every enum entry with no else branch, so adding an entry to
            // MotivoRostroInvalido will not compile until a phrase is added here.
            when (it) {
                MotivoRostroInvalido.SIN_ROSTRO -> "no se ve ninguna cara"
                MotivoRostroInvalido.VARIOS_ROSTROS -> "se ve más de una cara"
                MotivoRostroInvalido.NO_DE_FRENTE -> "la cara no está de frente"
                MotivoRostroInvalido.CALIDAD_BAJA -> "está oscura, borrosa o la cara se ve muy pequeña"
                MotivoRostroInvalido.ILEGIBLE -> "no se pudo abrir"
            }
        } ?: "no se pudo usar"

    /**
     * Remaining attempts are maximo minus intento, clamped at zero. For example, intento 2 of
     * maximo 3 gives "Te queda 1 intento.", while intento 4 of 3 gives "Te quedan 0 intentos."
     * Only exactly one remaining uses the singular.
     */
    fun intentos(intento: Int, maximo: Int): String {
        val restantes = (maximo - intento).coerceAtLeast(0)
        return if (restantes == 1) "Te queda 1 intento." else "Te quedan $restantes intentos."
    }

    /**
     * Título y mensaje de la pantalla de bloqueo. [detalle] solo se usa con
     * [MotivoBloqueo.REFERENCIA_INVALIDA]: dice qué le faltó a la foto.
     */
    fun bloqueo(
        motivo: MotivoBloqueo,
        hastaMs: Long?,
        detalle: String?,
        zona: TimeZone,
        formato24h: Boolean,
        enKiosco: Boolean = false,
    ): Pair<String, String> {
        // The device noun goes into the consent and comparator messages, so the kiosk reads "esta
        // tableta" and the phone reads "este teléfono".
        val donde = if (enKiosco) "esta tableta" else "este teléfono"
        return when (motivo) {
            // The kiosk variant adds a sentence saying the kiosk cannot be used without the photo.
            MotivoBloqueo.SIN_REFERENCIA -> "Falta tu foto de referencia" to
                if (enKiosco)
                    "Tu patrón aún no registra tu foto de referencia; pídele que la suba en tu ficha. Sin ella no se puede checar en el kiosco."
                else
                    "Tu patrón aún no registra tu foto de referencia; pídele que la suba en tu ficha."
            MotivoBloqueo.NO_PREPARADA -> "Falta preparar la comparación" to
                "Necesitamos internet una vez para descargar tu foto de referencia y preparar la comparación de tu cara. Conéctate y vuelve a intentar."
            // Here detalle(detalle) calls the member function with the parameter string, which is
            // a String and cannot itself be invoked; a null or unknown key produces "no se pudo
            // usar".
            MotivoBloqueo.REFERENCIA_INVALIDA -> "Tu foto de referencia no sirve" to
                "No pudimos usar tu foto de referencia: ${detalle(detalle)}. Pídele a tu patrón que suba otra: solo tu cara, de frente y con buena luz."
            MotivoBloqueo.SIN_CONSENTIMIENTO -> "Falta tu consentimiento" to
                "Para checar en $donde necesitas aceptar el consentimiento para comparar tu cara. Si no estás de acuerdo, habla con tu patrón."
            // The sentence starts with donde in lowercase, so replaceFirstChar capitalizes it;
            // "esta tableta todavía…" becomes "Esta tableta todavía…".
            MotivoBloqueo.SIN_COMPARADOR -> "No se puede comparar tu cara aquí" to
                "$donde todavía no puede comparar tu cara con tu foto de referencia."
                    .replaceFirstChar { it.uppercase() }
            // The attempt count of 3 is written into the text and does not come from the maximo
            // passed to intentos. The retry sentence is appended only when hastaMs is non-null;
            // otherwise the message ends after the first sentence.
            MotivoBloqueo.NO_COINCIDE -> {
                val texto = buildString {
                    append("No coincide con tu foto registrada y ya usaste tus 3 intentos.")
                    if (hastaMs != null) {
                        append(" Podrás volver a intentar ${Formatos.aLas(hastaMs, zona, formato24h)}.")
                    }
                }
                "No coincide con tu foto" to texto
            }
        }
    }
}
