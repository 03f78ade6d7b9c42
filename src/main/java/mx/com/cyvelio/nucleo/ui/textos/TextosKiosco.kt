/*
 * Turns kiosk events into Spanish, informal on-screen text: button labels, fixed notices,
 * rejection reasons, explanations of out-of-order check-ins, and error messages for leaving kiosk
 * mode, pairing and setup. It holds no state. It only covers cases specific to the kiosk, and
 * anything it does not recognise goes to the general `Textos.rechazo` or `Textos.error`.
 * `desajuste` builds a detailed sentence when the `DesajusteTipo` carries enough non-null data,
 * and otherwise uses a short fixed phrase for each reason. `errorEmparejar` handles one pairing
 * code itself and passes everything else to `errorConfigurar`.
 */
package mx.com.cyvelio.nucleo.ui.textos

import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.checadas.SecuenciaChecadas
import mx.com.cyvelio.nucleo.kiosco.Desajuste
import mx.com.cyvelio.nucleo.kiosco.DesajusteTipo

/**
 * Textos del **kiosco**, en español mexicano, tratando de tú.
 */
object TextosKiosco {
    /** Los botones del kiosco, en orden. */
    val BOTONES: List<TipoChecada> = listOf(
        TipoChecada.ENTRADA,
        TipoChecada.INICIO_COMIDA,
        TipoChecada.FIN_COMIDA,
        TipoChecada.SALIDA,
    )

    /** Las etiquetas en la voz del kiosco ("salir a comer", no "fin de comida"). */
    fun boton(t: TipoChecada): String = when (t) {
        // The `when` has no `else`, so every `TipoChecada` must appear here. These labels are used
        // both on the buttons and inside `desajuste` to list which buttons come next.
        TipoChecada.ENTRADA -> "Entrada"
        // The label names the action the worker takes, not the event type.
        TipoChecada.INICIO_COMIDA -> "Salir a comer"
        TipoChecada.FIN_COMIDA -> "Regresar de comer"
        TipoChecada.SALIDA -> "Salida"
    }

    /** Aviso sobre cómo se usa la foto al checar. */
    const val AVISO_RECONOCIMIENTO: String =
        "Al checar, la tableta toma una foto y compara tu cara con las fotos de referencia del personal de esta sucursal para saber quién eres. La comparación se hace aquí mismo y la foto no se guarda."

    /** La imagen no se pudo usar (borrosa, oscura, con dos caras…). Reintento libre. */
    const val CAPTURA_INVALIDA: String =
        "No pudimos ver bien tu cara. Intenta de nuevo con buena luz, de frente y sin nadie más en la imagen."

    /** La comparación no reconoció a nadie. */
    const val NO_TE_RECONOCI: String =
        "No te reconocí. Pide a tu patrón que revise tu foto de referencia o que registre tu checada."

    /** La comparación no reconoció a nadie; se pide un reintento. */
    const val INTENTA_DE_NUEVO: String =
        "No te reconocí. Intenta de nuevo con buena luz, de frente y sin nadie más en la imagen."

    /** La checada cayó en el día de descanso del empleado. */
    const val DIA_DESCANSO: String =
        "Hoy es tu día de descanso. Quedó registrada, pero tu patrón debe autorizar que trabajes este día."

    /** Bandera que marca una checada hecha en día de descanso. */
    const val BANDERA_DESCANSO: String = "dia_descanso"

    /** El botón discreto para salir del modo kiosco. */
    const val BOTON_SALIR_GRANDE: String = "Salir del modo kiosco"

    /** Sin conexión no se puede comprobar la cuenta para salir del modo kiosco. */
    const val SALIR_SIN_RED: String =
        "Sin internet no se puede verificar la cuenta, así que la tablet sigue en modo kiosco. Conéctala a internet e inténtalo de nuevo."

    /** La cuenta no tiene permiso para sacar la tablet del modo kiosco. */
    const val SIN_PERMISO_SALIR: String =
        "Solo el dueño o un supervisor de esta sucursal pueden sacar la tablet del modo kiosco."

    /**
     * Texto para el motivo de rechazo de una checada. Los códigos que no son
     * propios del kiosco se resuelven con [Textos.rechazo].
     */
    fun rechazo(codigo: String?, detalle: String?): String = when (codigo) {
        "empleado_no_encontrado" -> "La persona ya no está en este negocio."
        "otro_kiosco" -> "Se firmó con un emparejamiento anterior de esta tablet."
        "empleado_baja" -> "La persona está dada de baja."
        "pin_incorrecto" -> "El PIN no era correcto, así que la checada no se registró."
        "sin_foto_referencia" -> "La persona no tiene foto de referencia; el patrón debe subirla en su ficha."
        "dispositivo_no_autorizado" -> "Este kiosco se desactivó desde el panel."
        "sin_consentimiento_biometrico" -> "La persona no ha aceptado el consentimiento para comparar su cara."
        "firma_invalida" -> "La firma de esta tablet no es válida."
        "pin_bloqueado" -> "Hubo demasiados intentos con PIN incorrecto."
        "sin_pin" -> "La persona ya no tiene PIN de kiosco."
        // Checada hecha con PIN en una versión anterior de la app.
        "pin_kiosco_retirado" -> "Se hizo con PIN en la versión anterior de la app. En el kiosco ya no se checa con PIN: el patrón debe registrarla en el panel."
        else -> Textos.rechazo(codigo, detalle)
    }

    /**
     * Explica un desajuste. Si trae los datos para hacerlo con precisión,
     * construye la sentencia completa: lo último registrado, cuándo, y desde
     * cuándo sí se puede checar un botón. Si no, usa la frase del motivo.
     */
    fun desajuste(d: DesajusteTipo, zona: TimeZone, formato24h: Boolean): String {
        // Reading the values into locals lets the null checks below smart-cast them to non-null
        // for the `Textos` calls.
        val ultimoMs = d.ultimoMs
        val hastaMs = d.hastaMs
        val ultimoTipo = d.ultimoTipo
        // `revisadoMs` serves as "now" for every relative time phrase, so the wording matches the
        // moment the mismatch was checked, not the moment of display.
        val ahoraMs = d.revisadoMs
        // A closed shift needs only the last time and the reopening time, not the last type. If
        // either time is null, it drops to the short phrase at the end.
        if (d.motivo == Desajuste.TURNO_CERRADO && ultimoMs != null && hastaMs != null) {
            return Textos.turnoCerrado(ultimoMs, hastaMs, ahoraMs, zona, formato24h)
        }
        // Every other reason needs all three values for the detailed sentence. If any one is null,
        // the code skips to the generic phrasing below.
        if (d.motivo != Desajuste.TURNO_CERRADO && ultimoMs != null && hastaMs != null && ultimoTipo != null) {
            // Tras una checada reciente se pide esperar en vez de ofrecer botones.
            if (d.motivo == Desajuste.ACABA_DE_CHECAR) {
                // Right after a check-in, the worker is asked to wait until `hastaMs` instead of
                // being shown a list of buttons.
                return Textos.acabaDeChecar(ultimoTipo, ultimoMs, hastaMs, ahoraMs, zona, formato24h)
            }
            // The allowed next types are joined with the same labels the buttons use. For example,
            // if `siguientes` returned `INICIO_COMIDA` and `SALIDA`, this would read "Salir a
            // comer o Salida".
            val opciones = SecuenciaChecadas.siguientes(ultimoTipo).joinToString(" o ") { boton(it) }
            // The sentence gives what was last recorded, when it happened relative to now, and the
            // time from which `opciones` can be recorded. The phrasing of each piece comes from
            // the `Textos` helpers.
            return "Lo último que registraste fue ${Textos.loQueRegistro(ultimoTipo)} " +
                "${Textos.cuando(ultimoMs, ahoraMs, zona, formato24h)}. A partir de " +
                "${Textos.desdeLas(hastaMs, ahoraMs, zona, formato24h)} podrás registrar $opciones."
        }
        // This is either a leading space plus the time of the last check-in, or an empty string,
        // so the templates below read correctly either way. With `ultimoMs` null, `YA_ENTRO` gives
        // "Ya registraste tu entrada y todavía no registras tu salida."
        val hora = ultimoMs?.let { " ${Textos.cuando(it, ahoraMs, zona, formato24h)}" }.orEmpty()
        // This is reached only when the data for the detailed sentence was missing. The `when`
        // covers every `Desajuste` value with no `else`.
        return when (d.motivo) {
            // There is no time to show here, so `hora` is not used.
            Desajuste.SIN_ENTRADA -> "No tienes una entrada registrada hoy."
            Desajuste.YA_ENTRO -> "Ya registraste tu entrada$hora y todavía no registras tu salida."
            Desajuste.NO_SALIO_A_COMER -> "No registraste tu salida a comer."
            Desajuste.YA_REGRESO -> "Ya registraste tu regreso de comer$hora."
            Desajuste.EN_COMIDA -> "Saliste a comer$hora y todavía no registras tu regreso."
            Desajuste.YA_SALIO_A_COMER -> "Ya registraste tu salida a comer$hora."
            // A closed shift without both times reuses the general rejection text for the code
            // `turno_cerrado`.
            Desajuste.TURNO_CERRADO -> Textos.rechazo(codigo = "turno_cerrado", detalle = null)
            // Without times, the wait message cannot say until when, so it asks for a few minutes
            // instead.
            Desajuste.ACABA_DE_CHECAR -> "Acabas de checar. Espera unos minutos para registrar tu siguiente checada."
        }
    }

    /**
     * Texto para cada fallo al intentar sacar la tablet del modo kiosco.
     */
    fun errorSalir(e: Throwable): String = when (e) {
        is ErrorNucleo.SinConexion ->
            "Sin internet no se puede verificar la cuenta, así que la tablet sigue en modo kiosco. " +
                "Conéctala a internet e inténtalo de nuevo."

        is ErrorNucleo.Api -> when (e.codigo) {
            "prohibido", "sin_permiso_salir_kiosco", "sucursal_ajena" ->
                "Solo el dueño o un supervisor de esta sucursal pueden sacar la tablet del modo kiosco."
            "cuenta_de_otro_negocio" ->
                "Esta cuenta no es de este negocio. Entra con la cuenta del dueño o de un supervisor de esta sucursal."
            "credenciales_invalidas" ->
                "Correo o contraseña incorrectos."
            "demasiados_intentos" ->
                "Demasiados intentos seguidos. Espera unos minutos e inténtalo de nuevo."
            else -> Textos.error(e)
        }

        is ErrorNucleo.KioscoRevocado ->
            "Este kiosco ya está desactivado. Usa «Salir del modo kiosco» en la pantalla que aparece."

        is ErrorNucleo.KioscoConPendientes ->
            e.message ?: Textos.error(e)

        else -> Textos.error(e)
    }

    /** Texto para un fallo al emparejar la tablet con un código. */
    fun errorEmparejar(e: Throwable): String =
        if (e is ErrorNucleo.Api && e.codigo == "codigo_invalido") {
            "El código no es válido o ya venció. Genera uno nuevo en el panel (Sucursales, Kioscos, Emparejar tablet) y escríbelo aquí."
        } else {
            // Any other failure, including errors that are not `Api` errors, gets the setup
            // messages. So an `IllegalStateException` during pairing also shows "already
            // configured".
            errorConfigurar(e)
        }

    /** Texto para un fallo al configurar la tablet como kiosco. */
    fun errorConfigurar(e: Throwable): String = when (e) {
        is ErrorNucleo.Api -> when (e.codigo) {
            "credenciales_invalidas" -> "Correo o contraseña incorrectos."
            "demasiados_intentos" -> "Demasiados intentos seguidos. Espera unos minutos e inténtalo de nuevo."
            "llave_invalida" -> "No se pudo usar la llave segura de esta tablet."
            "empresa_suspendida" -> "La cuenta del negocio está suspendida. Revisa el cobro en el panel web."
            "sin_permiso_kiosco" -> "Solo el dueño o un supervisor del negocio pueden configurar el kiosco."
            "sucursal_ajena" -> "Solo el dueño o un supervisor de esta sucursal pueden configurar su kiosco."
            "sucursal_invalida" -> "Esa sucursal ya no existe. Vuelve a entrar para ver las sucursales."
            else -> Textos.error(e)
        }
        is IllegalStateException -> "Esta tablet ya está configurada como kiosco."
        else -> Textos.error(e)
    }
}
