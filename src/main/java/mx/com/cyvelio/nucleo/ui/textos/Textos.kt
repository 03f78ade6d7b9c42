/*
 * Turns app values into the Spanish strings the employee sees. Server keys become checada types,
 * then button labels and phrases whose participle agrees in gender with the type. Flag and
 * rejection codes become explanations, and epoch-millisecond instants become a relative day plus a
 * time. On the date side, cuando and desdeLas both go through the private dia, which compares
 * calendar dates in one zone, and turnoCerrado and acabaDeChecar build sentences from those two.
 * The object keeps no mutable state of its own.
 */
package mx.com.cyvelio.nucleo.ui.textos

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.checadas.SecuenciaChecadas

/**
 * Los textos del empleado en un solo lugar.
 */
object Textos {

    /** Horas que el turno queda cerrado después de la salida. */
    private const val HORAS_TURNO_CERRADO = 8L

    // ─── Cuáles son las cuatro checadas ───
    //
    // El servidor las manda con estas claves. Sirven como identificador, no
    // como algo que se deba leer.

    /** Las claves que manda el servidor, ya convertidas al tipo que usa la app. */
    private val CLAVES: Map<String, TipoChecada> = mapOf(
        "entrada" to TipoChecada.ENTRADA,
        "salida" to TipoChecada.SALIDA,
        "inicio_comida" to TipoChecada.INICIO_COMIDA,
        "fin_comida" to TipoChecada.FIN_COMIDA,
    )

    /**
     * Returns null for any key missing from CLAVES, including keys with different case, so callers
     * must handle server types the app does not know.
     */
    fun tipoDeClave(clave: String): TipoChecada? = CLAVES[clave]

    /** El nombre del botón, en infinitivo: "Checar entrada". */
    fun accion(t: TipoChecada): String = when (t) {
        // The when has no else and covers every TipoChecada, so adding a value to TipoChecada
        // stops compilation here until that value gets a label.
        TipoChecada.ENTRADA -> "Checar entrada"
        TipoChecada.SALIDA -> "Checar salida"
        TipoChecada.INICIO_COMIDA -> "Iniciar comida"
        TipoChecada.FIN_COMIDA -> "Terminar comida"
    }

    /** Para contar los que ya se registraron: "Entrada registrada". */
    fun registrada(t: TipoChecada): String = "${t.texto} ${concordar(t, "registrada", "registrado")}"

    /** Para las que quedaron guardadas: "Salida guardada". */
    fun guardada(t: TipoChecada): String = "${t.texto} ${concordar(t, "guardada", "guardado")}"

    /** Las de comida son de masculino y las otras dos de femenino. */
    private fun concordar(t: TipoChecada, femenino: String, masculino: String): String = when (t) {
        // The ending depends only on the type, never on t.texto. For example, registrada(SALIDA)
        // ends in "registrada" and registrada(FIN_COMIDA) ends in "registrado".
        TipoChecada.ENTRADA, TipoChecada.SALIDA -> femenino
        TipoChecada.INICIO_COMIDA, TipoChecada.FIN_COMIDA -> masculino
    }

    // ─── Banderas ───

    /** Las banderas que solo son informativas. */
    val BANDERAS_INFORMATIVAS: Set<String> = setOf("foto_pendiente", "dispositivo_nuevo")

    /**
     * La bandera, traducida. Una clave desconocida cae en el `else` y se
     * muestra con espacios en vez de guiones bajos.
     */
    fun bandera(clave: String): String = when (clave) {
        "fuera_geocerca" -> "Fuera de la sucursal o sin ubicación"
        "hora_inconsistente" -> "La hora del teléfono no coincide"
        "ubicacion_simulada" -> "El teléfono reportó una ubicación simulada"
        "precision_baja" -> "Ubicación poco precisa"
        "checada_tardia" -> "Llegó con más de 72 horas de retraso"
        "reinicio_sin_sync" -> "El teléfono se reinició sin conexión"
        "dispositivo_nuevo" -> "Primera checada con este teléfono"
        "foto_pendiente" -> "Falta terminar de enviar la foto"
        "prueba_vida_fallida" -> "Prueba de vida incompleta"
        "sin_segundo_factor" -> "Sin la red Wi-Fi o el QR de la sucursal"
        "dispositivo_no_integro" -> "No se pudo verificar este teléfono"
        "fuera_de_kiosco" -> "Tu empleador indicó que checas en el kiosco de tu sucursal"
        "fuera_de_secuencia" -> "Fuera de secuencia: se registró para revisión"
        "dia_descanso" -> "Checó en su día de descanso: falta que el patrón autorice el día"
        else -> clave.replace('_', ' ')
    }

    // ─── Mis registros ───

    const val ATRAS_DESC: String = "Atrás"
    const val SEMANA_ANTERIOR_DESC: String = "Semana anterior"
    const val SEMANA_SIGUIENTE_DESC: String = "Semana siguiente"
    const val ENVIAR_AHORA: String = "Enviar ahora"
    const val TITULO_CORREGIR_REGS: String = "No aceptadas"
    const val TITULO_NO_SE_ENTIENDE: String = "No se pudieron leer"
    const val NOTA_HORA_DISPOSITIVO: String =
        "La hora oficial la asigna el servidor. Si ves un error en tus registros, avísale a tu empleador para que proponga un ajuste."

    /** El estado de una checada que el servidor no aceptó: "No aceptada: " y el motivo. */
    fun cola(mensaje: String?, tipo: TipoChecada): String =
        concordar(tipo, "No aceptada", "No aceptado") + (mensaje?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")

    // ─── Los motivos de rechazo ───
    //
    // Si el código no se conoce, se usa el detalle recibido cuando lo hay.

    fun rechazo(codigo: String?, detalle: String?): String = when (codigo) {
        "empleado_baja" -> "Tu registro de empleado está dado de baja."
        "empresa_suspendida" -> "La cuenta del negocio está suspendida. Avísale a tu empleador; la checada sigue guardada en el teléfono."
        "checada_fuera_de_secuencia" -> detalle?.takeIf { it.isNotBlank() }
            ?: "Esta checada no corresponde a lo último que registraste. Revisa en Mis registros qué te toca registrar."
        "turno_cerrado" -> detalle?.takeIf { it.isNotBlank() }
            ?: "Ya registraste tu salida y tu turno quedó cerrado. Podrás volver a checar 8 horas después de tu salida."
        "cola_ilegible" ->
            "No se pudo leer esta checada guardada en el teléfono."
        "otra_sesion" -> "Se firmó con otra cuenta que ya no está activa en este teléfono."
        "dispositivo_no_autorizado" -> "Este teléfono ya no está autorizado para checar. Pide una nueva invitación."
        "firma_invalida" -> "La firma de este teléfono no es válida. Pide una nueva invitación."
        else -> detalle?.takeIf { it.isNotBlank() } ?: "El servidor no aceptó esta checada."
    }

    // ─── Fechas ───

    private fun dia(ms: Long, ahoraMs: Long, zona: TimeZone): String {
        // Both instants are reduced to calendar dates in the same zone, so two instants a few
        // minutes apart across midnight still land on different days.
        val hoy = fechaLocal(ahoraMs, zona)
        val dia = fechaLocal(ms, zona)
        // Dates are compared by equality, and the empty string for today tells callers to show the
        // hour alone.
        return when (dia) {
            hoy -> ""
            // Only one day on either side gets a word; two days ahead or back falls through to the
            // dated form "el ...".
            hoy.plus(1, DateTimeUnit.DAY) -> "mañana"
            hoy.minus(1, DateTimeUnit.DAY) -> "ayer"
            else -> "el ${Formatos.diaYMes(dia)}"
        }
    }

    /** La hora sola si es hoy; si no, precedida de "mañana", "ayer" o la fecha. */
    fun cuando(ms: Long, ahoraMs: Long, zona: TimeZone, formato24h: Boolean): String {
        // For example, an instant yesterday gives "ayer " followed by the hour, while one from
        // today gives the hour with no day word.
        val dia = dia(ms, ahoraMs, zona)
        val hora = Formatos.aLas(ms, zona, formato24h)
        return if (dia.isEmpty()) hora else "$dia $hora"
    }

    /**
     * Desde cuándo vuelve a estar disponible. Si es hoy, la hora va sin el
     * "a " inicial; si no, precedida de "mañana", "ayer" o la fecha.
     */
    fun desdeLas(hastaMs: Long, ahoraMs: Long, zona: TimeZone, formato24h: Boolean): String {
        // The instant shown is not hastaMs itself but what SecuenciaChecadas.aPartirDeMs derives
        // from it, so the wording shows the same moment the sequence code computes.
        val desde = SecuenciaChecadas.aPartirDeMs(hastaMs)
        val dia = dia(desde, ahoraMs, zona)
        val hora = Formatos.aLas(desde, zona, formato24h)
        // Today, a leading "a " from Formatos.aLas is dropped because callers already write "a
        // partir de" before this text. On other days the prefix stays after the day word.
        return if (dia.isEmpty()) hora.removePrefix("a ") else "$dia $hora"
    }

    // ─── Los mensajes que repiten las vistas ───

    /** El aviso de que el turno quedó cerrado tras la salida. */
    fun turnoCerrado(salidaMs: Long, hastaMs: Long, ahoraMs: Long, zona: TimeZone, formato24h: Boolean): String =
        "Ya registraste tu salida ${cuando(salidaMs, ahoraMs, zona, formato24h)}. Tu turno quedó cerrado: " +
            "podrás volver a checar a partir de ${desdeLas(hastaMs, ahoraMs, zona, formato24h)}."

    /** Lo que acaba de registrar, en frase: "tu entrada". */
    fun loQueRegistro(tipo: TipoChecada): String = when (tipo) {
        // Each phrase is shaped to follow "Acabas de registrar". The meal types are worded as
        // going out to eat and coming back, not as start and end.
        TipoChecada.ENTRADA -> "tu entrada"
        TipoChecada.SALIDA -> "tu salida"
        TipoChecada.INICIO_COMIDA -> "tu salida a comer"
        TipoChecada.FIN_COMIDA -> "tu regreso de comer"
    }

    /** Lo que se le dice apenas registró una checada. */
    fun acabaDeChecar(
        tipo: TipoChecada,
        instanteMs: Long,
        hastaMs: Long,
        ahoraMs: Long,
        zona: TimeZone,
        formato24h: Boolean,
    ): String =
        "Acabas de registrar ${loQueRegistro(tipo)} ${cuando(instanteMs, ahoraMs, zona, formato24h)}. " +
            "Podrás registrar tu siguiente checada a partir de ${desdeLas(hastaMs, ahoraMs, zona, formato24h)}."

    // ─── Los errores ───

    /** Lo que se le dice al empleado cuando una excepción entra a su pantalla. */
    fun error(e: Throwable): String = when (e) {
        is ErrorNucleo.SinConexion ->
            "No hay conexión con el servidor. Revisa tu internet e inténtalo de nuevo."
        is ErrorNucleo.Api -> when {
            // 429 is checked before the 5xx range. Any other status shows the exception's message,
            // or "Error" plus the status when the message is null.
            e.status == 429 -> "Demasiados intentos seguidos. Espera un minuto e inténtalo de nuevo."
            // The range is inclusive, so both 500 and 599 get the generic server-problem text.
            e.status in 500..599 -> "El servidor tuvo un problema. Inténtalo de nuevo en unos minutos."
            else -> e.message ?: "Error ${e.status}"
        }
        // El mensaje de ErrorNucleo se muestra tal cual.
        is ErrorNucleo -> e.message ?: "Ocurrió un error"
        else -> "Ocurrió un error inesperado. Inténtalo de nuevo."
    }
}
