/*
 * Turns domain values into the Mexican Spanish text shown in the employer's app: role names,
 * durations, times of day, board states, check-in types, alert flags with their explanations and
 * severity, kiosk-only notices, workday warnings, reference-photo messages and error messages.
 * Everything lives in one stateless object, so each function depends only on its arguments and can
 * be called from any screen in any order. Unknown keys mostly fall back to the key with
 * underscores turned into spaces, so new server values still read reasonably. The error functions
 * form a chain: each specific handler matches its own API codes, then hands off to the general
 * error function here, which in turn hands off to the shared Textos.error.
 */
package mx.com.cyvelio.nucleo.ui.textos

import kotlinx.datetime.TimeZone

import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.patron.Rol
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.rostro.MotivoRostroInvalido

/**
 * Textos y ayudas de la app del patrón (español de México).
 */
object TextosPatron {

    /**
     * Fixed labels shared with screens; because they are const, their values are inlined wherever
     * they are used.
     */
    const val CHECA_EN_KIOSCO = "Checa en el kiosco"
    const val FALTA_CONSENTIMIENTO = "Falta su consentimiento"
    /**
     * Message for a phone with no account available for sign-in with Google; its wording sends the
     * user to the email-and-password sign-in instead.
     */
    const val SIN_CUENTA_GOOGLE =
        "No hay una cuenta de Google en este teléfono. Agrégala en los ajustes del teléfono o " +
            "entra con tu correo y contraseña."

    /**
     * Banderas de fraude y banderas que solo informan. Una bandera que no está en ninguna de las
     * dos listas cuenta como `revisar`.
     */
    private val FRAUDE = setOf("ubicacion_simulada", "dispositivo_no_integro", "prueba_vida_fallida")
    /**
     * These flags only inform: a list made only of them, or an empty list, rates as INFORMATIVA in
     * gravedad.
     */
    private val INFORMATIVAS = setOf("foto_pendiente", "dispositivo_nuevo")

    // ---- Roles ----------------------------------------------------------------

    /** Nombre del rol; sin rol, "Sin acceso". */
    fun rol(r: Rol?): String = when (r) {
        // The when covers every Rol value plus null with no else, so adding a Rol value without a
        // label here stops compilation.
        Rol.DUENO -> "Dueño"
        Rol.SUPERVISOR -> "Supervisor"
        Rol.CONTADOR -> "Contador"
        null -> "Sin acceso"
    }

    // ---- Tiempos ---------------------------------------------------------------

    /**
     * Duración legible en minutos: "45 min", "3 h", "3 h 20 min", con espacios de no separación.
     * Los minutos negativos cuentan como cero.
     */
    fun duracion(minutos: Int): String {
        // Negative input is clamped first so the division and remainder never see a negative
        // value; for example -10 becomes 0 and prints 0 min.
        val total = minutos.coerceAtLeast(0)
        // Integer division and remainder split the total: 200 gives 3 hours and a remainder of 20
        // minutes.
        val horas = total / 60
        val resto = total % 60
        return when {
            // Under an hour only minutes show: 45 gives 45 min.
            horas == 0 -> "$resto\u00a0min"
            // Whole hours drop the minutes part, so 180 gives 3 h; otherwise minutes are padded to
            // two digits, so 125 gives 2 h 05 min, and the U+00A0 spaces keep each number and unit
            // from wrapping apart.
            resto == 0 -> "$horas\u00a0h"
            else -> "$horas\u00a0h\u00a0${resto.toString().padStart(2, '0')}\u00a0min"
        }
    }

    /**
     * Hora del día de un instante UTC ISO-8601, en la zona dada y en formato 12/24 h.
     *
     * Si el instante falta o no se puede parsear, devuelve el guion largo.
     */
    fun hora(iso: String?, zona: TimeZone, formato24h: Boolean): String =
        iso?.let { IsoUtc.parsear(it) }?.let { Formatos.hora(it, zona, formato24h) } ?: "—"

    // ---- Tablero ---------------------------------------------------------------

    /**
     * Etiqueta humana de un estado del tablero. Un estado desconocido se muestra con espacios en
     * lugar de guiones bajos.
     */
    fun estadoTablero(estado: String): String = when (estado) {
        "sin_llegar" -> "Sin llegar"
        "en_jornada" -> "Trabajando"
        "en_comida" -> "En comida"
        "descanso" -> "Descanso"
        "salio" -> "Ya salió"
        "falta" -> "Falta"
        else -> estado.replace('_', ' ')
    }

    // ---- Checadas --------------------------------------------------------------

    /**
     * Texto llano del tipo de checada, según [Textos.tipoDeClave].
     */
    fun tipoChecada(clave: String): String =
        Textos.tipoDeClave(clave)?.texto ?: clave.replace('_', ' ')

    /**
     * Nombre humano de una alerta. Una bandera nueva cae en `replace('_', ' ')`.
     */
    fun bandera(clave: String): String = when (clave) {
        "sin_segundo_factor" -> "Sin la red Wi-Fi o el QR de la sucursal"
        "hora_inconsistente" -> "La hora del teléfono no coincide"
        "reinicio_sin_sync" -> "El teléfono se reinició sin conexión"
        "ubicacion_simulada" -> "Ubicación simulada"
        "dispositivo_no_integro" -> "No se pudo verificar el teléfono"
        "prueba_vida_fallida" -> "Prueba de vida incompleta"
        "precision_baja" -> "Ubicación poco precisa"
        "checada_tardia" -> "Llegó con más de 72 horas de retraso"
        "fuera_de_secuencia" -> "Fuera de secuencia"
        "fuera_geocerca" -> "Fuera de la sucursal o sin ubicación"
        "dia_descanso" -> "Checó en su día de descanso"
        "foto_pendiente" -> "Falta la foto"
        "dispositivo_nuevo" -> "Primera checada con un teléfono nuevo"
        "fuera_de_kiosco" -> "Checó desde un teléfono y debe checar en el kiosco"
        else -> clave.replace('_', ' ')
    }

    /**
     * Explicación humana de una alerta, para el renglón que se expande. Una bandera sin
     * explicación devuelve una cadena vacía.
     */
    fun explicacion(clave: String): String = when (clave) {
        "sin_segundo_factor" ->
            "La sucursal pide su Wi-Fi o el QR del kiosco y no coincidió."
        "hora_inconsistente" ->
            "La hora del teléfono difería más de 2 minutos de la hora oficial. " +
                "La checada usa la hora oficial."
        "reinicio_sin_sync" ->
            "El teléfono se reinició sin conexión: la hora no se pudo verificar con el servidor."
        "ubicacion_simulada" ->
            "El sistema del teléfono reportó que la ubicación era simulada (por ejemplo, con una " +
                "app de ubicación falsa)."
        "dispositivo_no_integro" ->
            "No se pudo comprobar que la app y el teléfono sean originales."
        "prueba_vida_fallida" ->
            "La persona no completó el reto (parpadear o girar la cabeza), o había cero o varios " +
                "rostros."
        "precision_baja" ->
            "El teléfono dio una ubicación con un margen de error mayor a 100 m."
        "checada_tardia" ->
            "Se hizo sin conexión y llegó al servidor más de 72 horas después."
        "fuera_de_secuencia" ->
            "Se hizo sin conexión y no corresponde a lo último que registró (por ejemplo, dos " +
                "entradas seguidas o con el turno ya cerrado). Se registró para no perderla; revísala."
        "fuera_geocerca" ->
            "La ubicación quedó fuera del radio de la sucursal, o no se pudo obtener."
        "dia_descanso" ->
            "Su horario marca ese día como descanso. Autoriza o no el día en Alertas del panel web."
        "foto_pendiente" ->
            "La checada llegó sin su foto; el teléfono la enviará cuando pueda."
        "dispositivo_nuevo" ->
            "Es la primera checada de un teléfono recién activado."
        "fuera_de_kiosco" ->
            "Tiene la opción «Checa solo en el kiosco», pero esta checada llegó desde su teléfono. " +
                "Si ya no usará la app, desactiva su teléfono en el panel web."
        else -> ""
    }

    /** Severidad de una alerta: la bandera más grave de la lista decide. */
    fun gravedad(banderas: List<String>): Gravedad = when {
        // Fraud is checked first so a single fraud flag outranks any number of other flags.
        banderas.any { it in FRAUDE } -> Gravedad.FRAUDE
        // Any flag outside the informative set, including keys with no label in bandera, makes the
        // alert need review: [foto_pendiente, precision_baja] gives REVISAR, while
        // [foto_pendiente] alone gives INFORMATIVA.
        banderas.any { it !in INFORMATIVAS } -> Gravedad.REVISAR
        else -> Gravedad.INFORMATIVA
    }

    // ---- Invitaciones ----------------------------------------------------------

    /**
     * Instrucciones junto al QR de una invitación.
     */
    fun instruccionesQr(nombre: String): String =
        "Pide a $nombre que escanee este código con la cámara de su teléfono: si todavía no " +
            "tiene la app, ahí le dice cómo descargarla. Si ya la tiene, también puede abrirla, " +
            "tocar «Soy empleado» y escanearlo."

    /**
     * Avisos para un empleado que checa solo en el kiosco: foto de referencia, consentimiento
     * biométrico y teléfono todavía activo.
     */
    fun avisosSoloKiosco(e: Empleado, telefonoActivo: Boolean?): List<String> = buildList {
        // Each check adds at most one message, always in the order photo, consent, phone; an
        // employee with no pending issue gets an empty list.
        if (e.fotoReferencia == null) {
            add("Le falta su foto de referencia: sin ella la tableta del kiosco no lo reconoce. " +
                "Tómala desde sus opciones.")
        }
        // Compared with false so that a null consent value adds no notice; only an explicit false
        // does.
        if (e.consentimientoBiometrico == false) {
            add("Aún no firma el consentimiento para comparar su cara: imprímelo desde el panel " +
                "web (Documentos), que lo firme y regístralo en su ficha.")
        }
        // Likewise a null value, when the phone status is not known, adds nothing; only true adds
        // the warning.
        if (telefonoActivo == true) {
            add("Todavía tiene la app activa en su teléfono: sus checadas desde ahí llegan con " +
                "alerta. Desactívalo en el panel web.")
        }
    }

    // ---- Jornada ---------------------------------------------------------------

    /**
     * Rótulo de un aviso de jornada.
     */
    fun alertaJornada(tipo: String): String = when (tipo) {
        "extra_diaria_sobre_tope" -> "Horas extra sobre el tope diario"
        "extra_sobre_tope" -> "Horas extra sobre el tope semanal"
        "semana_sobre_maximo" -> "Semana sobre el máximo legal"
        else -> tipo.replace('_', ' ')
    }

    /**
     * Si el aviso de jornada queda por confirmar. El aviso `semana_sobre_maximo` nunca lo queda.
     */
    fun alertaJornadaPorConfirmar(tipo: String, porConfirmar: Boolean): Boolean =
            porConfirmar && tipo != "semana_sobre_maximo"

    // ---- Errores ---------------------------------------------------------------

    /**
     * Mensajes del registro de un negocio nuevo, según el código de error de la API.
     */
    fun errorRegistro(e: Throwable): String {
        // The safe cast yields null for any throwable that is not an API error, which skips the
        // code table and goes straight to the general messages.
        val codigo = (e as? ErrorNucleo.Api)?.codigo
        if (codigo != null) {
            // Each branch returns directly; a code with no branch falls out of the when and
            // reaches the shared fallback below. Here validacion is matched with any status,
            // unlike in the general error function.
            when (codigo) {
                "token_invalido" ->
                    return "El enlace para crear tu negocio ya venció o está incompleto (dura 24 " +
                        "horas). Vuelve a registrarte para recibir otro."
                "email_registrado" ->
                    return "Tu negocio ya está creado. Entra con «Ya tengo cuenta» usando tu " +
                        "correo y tu contraseña."
                "validacion" -> return "Revisa los datos e inténtalo de nuevo."
                "registro_con_confirmacion" ->
                    return "Para crear tu negocio te enviamos un correo de confirmación. " +
                        "Vuelve a intentarlo y revisa tu correo."
                "registro_cerrado" -> return REGISTRO_CERRADO
            }
        }
        // Calls this object's own error function, which handles status 403 and account-wide codes
        // before delegating to Textos.error.
        return error(e)
    }

    /** Mensajes de la entrada con Google, según el código de error de la API. */
    fun errorGoogle(e: Throwable): String {
        // Same pattern as errorRegistro with the sign-in codes; registro_cerrado reuses
        // REGISTRO_CERRADO so both flows show the same text.
        val codigo = (e as? ErrorNucleo.Api)?.codigo
        if (codigo != null) {
            // For google_otra_cuenta and google_correo_sin_verificar the server's own message is
            // shown as is, with the general text only when it is null.
            when (codigo) {
                "google_token_invalido" -> return "Google no confirmó tu cuenta. Vuelve a intentarlo."
                "google_otra_cuenta" -> return e.message ?: error(e)
                "google_correo_sin_verificar" -> return e.message ?: error(e)
                "google_desactivado" ->
                    return "Por ahora no se puede entrar con Google. Entra con tu correo y " +
                        "contraseña o inténtalo más tarde."
                "google_no_disponible" ->
                    return "Por ahora no se puede entrar con Google. Entra con tu correo y " +
                        "contraseña o inténtalo más tarde."
                "continuacion_invalida" ->
                    return "Pasó demasiado tiempo. Vuelve a tocar «Continuar con Google»."
                "email_registrado" ->
                    return "Ese correo ya tiene cuenta. Vuelve a tocar «Continuar con Google» " +
                        "para entrar."
                "registro_cerrado" -> return REGISTRO_CERRADO
            }
        }
        // Codes not listed above, and errors that are not API errors, get the general messages.
        return error(e)
    }

    /**
     * Shared by errorRegistro and errorGoogle for the registro_cerrado code.
     */
    const val REGISTRO_CERRADO =
        "Por ahora no estamos recibiendo negocios nuevos; escríbenos a contacto@negocio.example."

    // ---- Biometría --------------------------------------------------------------

    /** Insignia de la foto de referencia de un empleado activo, o null si no hace falta. */
    fun insigniaFoto(e: Empleado): String? = when {
        // Inactive employees are checked first, so they never get a badge even when they have no
        // photo.
        !e.activo -> null
        // A missing photo uses the shared FALTA_FOTO constant.
        e.fotoReferencia == null -> FALTA_FOTO
        // Reached only when the photo is present; a photo marked with problema gets its own badge,
        // and a usable photo gives null.
        e.fotoReferencia.problema -> "Su foto no sirve"
        else -> null
    }

    const val FALTA_FOTO = "Falta foto de referencia"
    /**
     * Explains the missing-photo badge: both phone and kiosk check-ins compare the face with the
     * reference photo.
     */
    const val FALTA_FOTO_EXPLICACION =
        "Sin su foto de referencia no podrá checar con su teléfono ni en el kiosco: la app " +
            "compara su cara con esa foto."

    /**
     * Qué hacer cuando la foto de referencia no sirve, según el motivo.
     */
    fun fotoReferenciaInvalida(motivo: MotivoRostroInvalido): String = when (motivo) {
        // The when covers every MotivoRostroInvalido value with no else, so a new reason must get
        // its advice here before the code compiles.
        MotivoRostroInvalido.SIN_ROSTRO ->
            "No se ve ninguna cara. Toma la foto de frente, con su cara completa dentro del cuadro."
        MotivoRostroInvalido.VARIOS_ROSTROS ->
            "Se ve más de una cara. Que salga solo la persona."
        MotivoRostroInvalido.NO_DE_FRENTE ->
            "La cara no está de frente. Pídele que mire directo a la cámara, sin inclinar la cabeza."
        MotivoRostroInvalido.CALIDAD_BAJA ->
            "La foto está oscura, borrosa, con los ojos cerrados o la cara muy lejos. " +
                "Acércate y busca buena luz."
        MotivoRostroInvalido.ILEGIBLE -> "No se pudo leer la foto. Toma otra."
    }

    /**
     * Mensajes al subir la foto de referencia, según el código de error de la API; lo demás va
     * a [error].
     */
    fun errorFotoReferencia(e: Throwable): String {
        // Same pattern as the other handlers: a non-null code means the error is an
        // ErrorNucleo.Api.
        val codigo = (e as? ErrorNucleo.Api)?.codigo
        if (codigo != null) {
            // foto_invalida puts the error's message, or toma otra when it is null, between the
            // fixed prefix and a closing period.
            when (codigo) {
                "foto_sin_cambios" ->
                    return "Es la misma foto que ya tiene registrada."
                "empleado_baja" -> return "La persona está dada de baja."
                "foto_invalida" ->
                    return "La foto no sirvió: ${e.message ?: "toma otra"}."
                "foto_demasiado_grande" -> return "La foto pesa demasiado. Toma otra."
            }
        }
        // Unmatched codes and errors that are not API errors fall through to the general messages.
        return error(e)
    }

    /**
     * Mensajes de error para el patrón, por el HTTP y el código del backend; lo demás va a
     * [Textos.error].
     */
    fun error(e: Throwable): String {
        // Only API errors go through the checks below; anything else goes straight to
        // Textos.error.
        if (e is ErrorNucleo.Api) {
            // validacion is mapped only together with status 400; with any other status it
            // continues to the 403 and code checks.
            if (e.status == 400 && e.codigo == "validacion") return "Revisa los datos e inténtalo de nuevo."
            // Any 403 returns the permission message before the code table, so a 403 carrying
            // empresa_suspendida or empleado_solo_kiosco still shows the permission text.
            if (e.status == 403) return "Tu usuario no tiene permiso para esta acción."
            // These codes are matched for any status other than 403; unmatched codes fall out of
            // the when.
            when (e.codigo) {
                "empresa_suspendida" ->
                    return "La cuenta del negocio está suspendida: por ahora solo puedes consultar."
                "empleado_solo_kiosco" ->
                    return "Este empleado checa solo en el kiosco de su sucursal, así que no " +
                        "necesita la app. Para invitarlo, quita la opción «Checa solo en el " +
                        "kiosco» en el panel web."
            }
        }
        // Last step of the chain for every error function in this object.
        return Textos.error(e)
    }
}
