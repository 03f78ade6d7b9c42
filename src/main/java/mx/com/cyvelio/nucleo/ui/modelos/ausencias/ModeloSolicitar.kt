/*
 * Holds the state of an absence request form for vacation, leave or disability and submits it to
 * the core service. The constructor builds the first state from the employee data, then loads the
 * work week, holidays, leave types and balance in parallel, each of which may fail on its own.
 * Calendar taps, field edits and photo capture all edit a single `_estado` through atomic `update`
 * calls; most of them clear that field's error and the last send error. `enviar` validates a
 * snapshot of the state, calls the right creation endpoint for the class, and may turn an overlap
 * error into success after an earlier send that got no reply. On success it refreshes the balance
 * and asks `datos` to reload the absences.
 */
package mx.com.cyvelio.nucleo.ui.modelos.ausencias

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.ClasesAusencia
import mx.com.cyvelio.nucleo.api.ResultadoCreacion
import mx.com.cyvelio.nucleo.api.TipoIncapacidad
import mx.com.cyvelio.nucleo.ausencias.ConteoDias
import mx.com.cyvelio.nucleo.ausencias.LimitesAusencias
import mx.com.cyvelio.nucleo.ausencias.NuevoPermiso
import mx.com.cyvelio.nucleo.ausencias.ValidacionAusencias
import mx.com.cyvelio.nucleo.ui.modelos.DatosEmpleado
import mx.com.cyvelio.nucleo.ui.textos.fechaLocal
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * Formulario para solicitar una ausencia.
 *
 * Un modelo para las tres clases (vacaciones, permiso e incapacidad); el formulario bifurca
 * por [clase]. Toma de [DatosEmpleado] el saldo y los próximos festivos para el estado inicial.
 *
 * Los gestos del calendario: `tocarDia` fija el inicio con el primer toque y cierra el rango
 * con el segundo (un día anterior al inicio vuelve a fijar el inicio); en "Un día" inicio=fin.
 *
 * Envío: tras un fallo sin respuesta, un error traslape_ausencia que describe la misma
 * solicitud pendiente se recupera leyendo esa ausencia por id; los demás errores se muestran.
 */
class ModeloSolicitar(
    internal val nucleo: Nucleo,
    private val datos: DatosEmpleado,
    val clase: String,
    alcance: CoroutineScope? = null,
) : ViewModel() {
    /** Alcance de corrutinas: el dado o, si no hay, `viewModelScope`. */
    private val alcance: CoroutineScope = alcance ?: viewModelScope

    /**
     * Read-only view of `_estado`, assigned in `init` once the mutable flow exists.
     */
    val estado: StateFlow<EstadoSolicitar>

    internal val _estado: MutableStateFlow<EstadoSolicitar>

    init {
        // "Today" comes from the core's official clock in the employee's time zone, not the device
        // clock, so the allowed days and month bounds follow the employee's calendar.
        val hoy = fechaLocal(nucleo.ahoraOficialMs(), datos.zonaDelEmpleado())
        _estado = MutableStateFlow(
            EstadoSolicitar(
                clase = clase,
                hoy = hoy,
                saldo = datos.ausencias.value?.saldo,
                festivos = datos.ausencias.value
                    ?.proximosFestivos.orEmpty()
                    .mapNotNull { f -> TextosAusencias.fecha(f.fecha)?.let { it to f.nombre } }
                    .toMap(),
            ),
        )
        estado = _estado.asStateFlow()
        // An unknown class makes the constructor throw IllegalArgumentException before `cargar`
        // starts any loading.
        require(clase in ClasesAusencia.TODAS) { "Clase de ausencia desconocida: $clase" }
        cargar()
    }

    /** Reinicia la carga: "Reintentar" de la pantalla. */
    fun reintentarCarga() {
        cargar()
    }

    // --- Calendario ---

    fun mesAnterior() {
        // Month moves only while `puedeMesAnterior` allows it; otherwise the state is returned
        // unchanged.
        _estado.update { s ->
            if (s.puedeMesAnterior) s.copy(mes = s.mes.minus(1, DateTimeUnit.MONTH)) else s
        }
    }

    fun mesSiguiente() {
        _estado.update { s ->
            if (s.puedeMesSiguiente) s.copy(mes = s.mes.plus(1, DateTimeUnit.MONTH)) else s
        }
    }

    /** Gesto del calendario: fija el inicio o cierra el rango. */
    fun tocarDia(f: LocalDate) {
        _estado.update { s ->
            if (!s.permitido(f) || s.enviando) return@update s
            val inicio = s.desde
            // Trace with start May 10 and no end: tapping May 8 gives (May 8, null), tapping May
            // 15 gives (May 10, May 15). Once both ends are set, a tap on May 20 starts a new
            // range (May 20, null). In one-day mode every tap gives (f, f).
            val par = when {
                s.unDia -> f to f
                inicio != null && s.hasta == null ->
                    if (f < inicio) f to null else inicio to f
                else -> f to null
            }
            s.copy(
                desde = par.first,
                hasta = par.second,
                errores = s.errores - "fechas",
                error = null,
            )
        }
    }

    // --- Permiso ---

    /** Elegir tipo fija la forma del rango: por-horas queda gobernado por el tipo. */
    fun elegirTipoPermiso(id: String) {
        // An id not found in the loaded types is ignored. Units other than "horas" and "dias" keep
        // the current `porHoras`, so the user chooses.
        _estado.update { s ->
            val tipo = s.tiposPermiso.firstOrNull { it.id == id } ?: return@update s
            val porHoras = when (tipo.unidad) {
                "horas" -> true
                "dias" -> false
                else -> s.porHoras
            }
            s.copy(
                tipoPermisoId = id,
                porHoras = porHoras,
                // Por horas abarca un solo día: el fin se iguala al inicio.
                hasta = if (porHoras) s.desde else s.hasta,
                foto = s.foto.takeIf { tipo.requiereDocumento },
                errores = s.errores - "tipo" - "foto",
                error = null,
            )
        }
    }

    fun cambiarPorHoras(porHoras: Boolean) {
        _estado.update { s ->
            val ambas = s.tipoPermiso?.unidad == "ambas" || s.tipoPermiso == null
            if (!ambas) return@update s
            // "Por horas" es un permiso de UN día: al activarlo el fin se amarra al inicio;
            // al desactivarlo el fin se borra.
            s.copy(porHoras = porHoras, hasta = if (porHoras) s.desde else null,
                errores = s.errores - "fechas", error = null)
        }
    }

    fun cambiarHoraDesde(v: String) =
        _estado.update {
            // Input is cut to five characters, the length of "HH:MM"; the format itself is checked
            // in `validar` through `ValidacionAusencias.hora`.
            it.copy(horaDesde = v.take(5), errores = it.errores - "hora_desde", error = null)
        }

    fun cambiarHoraHasta(v: String) =
        _estado.update {
            it.copy(horaHasta = v.take(5), errores = it.errores - "hora_hasta", error = null)
        }

    fun cambiarMotivo(v: String) =
        _estado.update {
            // Motive and comment are cut to 500 characters here, and `validar` checks the trimmed
            // comment against the same limit.
            it.copy(motivo = v.take(LimitesAusencias.MOTIVO_MAX), errores = it.errores - "motivo", error = null)
        }

    // --- Incapacidad ---

    fun cambiarFolio(v: String) =
        _estado.update {
            // Folio input is cut to 40 characters; `ValidacionAusencias.folio` decides in
            // `validar` whether it is accepted.
            it.copy(folio = v.take(40), errores = it.errores - "folio", error = null)
        }

    fun elegirTipoIncapacidad(clave: String) =
        _estado.update {
            it.copy(tipoIncapacidad = clave, errores = it.errores - "tipo_incapacidad", error = null)
        }

    // --- Común ---

    fun cambiarComentario(v: String) =
        _estado.update {
            it.copy(comentario = v.take(LimitesAusencias.COMENTARIO_MAX), errores = it.errores - "comentario", error = null)
        }

    /** La cámara está disponible mientras no se envía ni hay resultado. */
    val puedeTomarFoto: Boolean
        get() = !_estado.value.enviando && _estado.value.resultado == null

    /** Valida y guarda la foto del comprobante (máximo 1 MB). */
    fun fotoTomada(jpeg: ByteArray) =
        _estado.update {
            // Photos are ignored while sending or after a result. Otherwise an empty array or one
            // over 1_048_576 bytes sets the "foto" error and keeps the previous photo. For
            // example, 1_048_577 bytes is rejected and exactly 1_048_576 is stored.
            when {
                it.enviando || it.resultado != null -> it
                jpeg.isEmpty() -> it.copy(errores = it.errores + ("foto" to
                    "No se pudo leer la foto. Tómala otra vez."))
                jpeg.size > LimitesAusencias.DOCUMENTO_MAX_BYTES -> it.copy(errores = it.errores + ("foto" to
                    "La foto pesa más de 1 MB. Tómala otra vez."))
                else -> it.copy(foto = FotoDocumento(jpeg), errores = it.errores - "foto", error = null)
            }
        }

    /** Muestra el error de la cámara en el campo de la foto. */
    fun falloCamara(mensaje: String) =
        _estado.update { it.copy(errores = it.errores + ("foto" to mensaje)) }

    fun quitarFoto() {
        // Removing is blocked only while sending, unlike `fotoTomada`, which also refuses after a
        // result.
        _estado.update { if (it.enviando) it else it.copy(foto = null) }
    }

    /** Envía la solicitud. Tras un fallo sin respuesta, un traslape_ausencia que describe la
     * misma solicitud pendiente se recupera como éxito. Los demás errores se muestran. */
    fun enviar() {
        val e = _estado.value
        // A second tap, a send before loading ends, or a send after success does nothing.
        if (e.enviando || e.cargando || e.resultado != null) return
        val errores = validar(e)
        if (errores.isNotEmpty()) {
            // The whole error map is replaced, so errors from an earlier attempt that no longer
            // apply go away.
            _estado.update { it.copy(errores = errores, error = null) }
            return
        }
        // `saldoAlEnviar` keeps `saldoAntes`, the balance read when sending.
        _estado.update {
            it.copy(enviando = true, error = null, errores = emptyMap(), saldoAlEnviar = it.saldoAntes)
        }
        // The coroutine works with the snapshot `e` taken before validation, so edits made during
        // sending do not change what is sent or what recovery compares against.
        alcance.launch {
            try {
                val resultado = crear(e)
                envioSinRespuesta = false
                terminar(resultado)
            } catch (ce: CancellationException) {
                throw ce
            } catch (x: ErrorNucleo.Api) {
                // Recovery is tried only when the previous attempt ended with no connection. An
                // overlap after a normal reply is a real conflict and is shown as is.
                val recuperado = if (x.codigo == "traslape_ausencia" && envioSinRespuesta) {
                    recuperar(x, e)
                } else {
                    null
                }
                if (recuperado != null) {
                    // The flag is reset after any recovered or direct success, so a later overlap
                    // is not taken for a retry.
                    envioSinRespuesta = false
                    terminar(recuperado)
                } else {
                    _estado.update {
                        it.copy(enviando = false, error = TextosAusencias.error(x))
                    }
                }
            } catch (x: ErrorNucleo.SinConexion) {
                // Sin respuesta: el servidor pudo registrar la solicitud; un traslape en el
                // siguiente envío se intenta recuperar.
                envioSinRespuesta = true
                _estado.update {
                    it.copy(enviando = false, error = TextosAusencias.error(x))
                }
            } catch (x: Exception) {
                // Any other exception re-enables the form and shows its text without touching
                // `envioSinRespuesta`.
                _estado.update {
                    it.copy(enviando = false, error = TextosAusencias.error(x))
                }
            }
        }
    }

    /** true tras un fallo sin conexión: único caso donde el servidor pudo haber registrado
     * la solicitud y una repetición ofrece recuperación. */
    private var envioSinRespuesta = false

    /** Una llamada por clase de ausencia. */
    private suspend fun crear(e: EstadoSolicitar): ResultadoCreacion =
        if (clase == "vacaciones") {
            // The `!!` calls rely on `validar` having rejected missing dates, and on `enviar` only
            // calling `crear` after validation passed.
            nucleo.ausencias.vacaciones(
                desde = e.desde!!.toString(),
                hasta = e.hastaEfectivo!!.toString(),
                comentario = e.comentario,
            )
        } else {
            when {
                // For leave, hours go only when `porHoras` is set, normalised by
                // `ValidacionAusencias.hora`. The photo goes only when the type requires it, even
                // if one was captured.
                clase == "permiso" -> nucleo.ausencias.permiso(
                    NuevoPermiso(
                        tipoPermisoId = e.tipoPermisoId!!,
                        motivo = e.motivo,
                        desde = e.desde!!.toString(),
                        hasta = e.hastaEfectivo!!.toString(),
                        porHoras = e.porHoras,
                        horaDesde = if (e.porHoras) ValidacionAusencias.hora(e.horaDesde) else null,
                        horaHasta = if (e.porHoras) ValidacionAusencias.hora(e.horaHasta) else null,
                        documentoJpeg = e.foto.takeIf { e.fotoObligatoria }?.jpeg,
                    ),
                )
                else -> nucleo.ausencias.incapacidad(
                    folio = ValidacionAusencias.folio(e.folio)!!,
                    tipo = e.tipoIncapacidad!!,
                    desde = e.desde!!.toString(),
                    hasta = e.hastaEfectivo!!.toString(),
                    fotoJpeg = e.foto?.jpeg,
                    comentario = e.comentario,
                )
            }
        }

    /**
     * Recuperación tras fallo sin respuesta: lee la ausencia que el servidor dice que ya
     * existe (traslape_ausencia con `ausencia_id`) y la devuelve como éxito. Solo recupera el
     * pendiente del mismo intento (clase y rango); cualquier otro caso — o la lectura
     * fallando — devuelve null.
     */
    private suspend fun recuperar(
        x: ErrorNucleo.Api,
        e: EstadoSolicitar,
    ): ResultadoCreacion? {
        val p = x.problema
        // The server's problem extras must match this form's class, the snapshot's start and
        // effective end, and a pending state. Any mismatch means the overlap belongs to another
        // absence.
        val mismoIntento = p.extra("clase") == clase &&
            p.extra("desde") == e.desde?.toString() &&
            p.extra("hasta") == e.hastaEfectivo?.toString() &&
            p.extra("estado") == "pendiente"
        // A missing `ausencia_id` or a mismatched attempt returns null, and the caller then shows
        // the original overlap error.
        val id = p.extra("ausencia_id")?.takeIf { mismoIntento } ?: return null
        return try {
            val detalle = nucleo.ausencias.ausencia(id)
            // A detail with no request part also yields null, so the overlap error is shown rather
            // than a partial result.
            detalle.solicitud?.let { ResultadoCreacion(detalle.ausencia, it) }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            null
        }
    }

    /** Guarda el resultado, actualiza el saldo (solo vacaciones) y recarga las ausencias del
     * tablero. */
    private suspend fun terminar(r: ResultadoCreacion) {
        // Best-effort: si la lectura del saldo falla, queda el saldo anterior.
        val saldoDespues = if (clase == "vacaciones") {
            // Only vacations change the balance. On failure `intento` gives null and the old
            // balance is kept.
            intento { nucleo.ausencias.saldo() }
        } else {
            null
        }
        _estado.update {
            it.copy(enviando = false, resultado = r, saldo = saldoDespues ?: it.saldo)
        }
        // The dashboard reload runs after the result is stored, so the screen already shows
        // success while the list refreshes.
        datos.cargarAusencias()
    }

    private fun validar(e: EstadoSolicitar): Map<String, String> {
        val errores = mutableMapOf<String, String>()
        val desde = e.desde
        val hasta = e.hastaEfectivo
        // The message depends on mode. Both ends must exist, and in one-day mode `hastaEfectivo`
        // is expected to supply the end.
        if (desde == null || hasta == null) {
            errores["fechas"] = if (e.unDia) "Elige el día del permiso en el calendario."
            else "Elige las fechas en el calendario."
        } else {
            val maximo = LimitesAusencias.rangoMaximo(clase)
            // The range is counted in calendar days by `ConteoDias.naturales` and compared with
            // the class limit from `LimitesAusencias`.
            if (ConteoDias.naturales(desde, hasta) > maximo) {
                errores["fechas"] = "El periodo es demasiado largo: máximo $maximo días naturales."
            }
        }
        if (e.comentario.trim().length > LimitesAusencias.COMENTARIO_MAX) errores["comentario"] = "Máximo 500 caracteres."
        when (clase) {
            "permiso" -> {
                val tipo = e.tipoPermiso
                if (tipo == null) errores["tipo"] = "Elige el tipo de permiso."
                if (e.motivo.trim().isEmpty()) errores["motivo"] = "Escribe el motivo del permiso."
                if (e.porHoras) {
                    val dh = ValidacionAusencias.hora(e.horaDesde)
                    val hh = ValidacionAusencias.hora(e.horaHasta)
                    if (dh == null) errores["hora_desde"] = "Escribe la hora de inicio, por ejemplo 09:00."
                    if (hh == null) errores["hora_hasta"] = "Escribe la hora de fin, por ejemplo 11:30."
                    if (dh != null && hh != null) {
                        // Trace: 09:00 to 11:30 gives 150 minutes. A type with `minutosMaxDia` 120
                        // rejects it, and 11:30 to 09:00 gives a negative count that is rejected
                        // because ranges cannot cross midnight.
                        val minutos = ValidacionAusencias.minutos(hh) - ValidacionAusencias.minutos(dh)
                        when {
                            minutos <= 0 -> errores["hora_hasta"] =
                                "La hora de fin debe ser después de la de inicio (no cruza la medianoche)."
                            tipo?.minutosMaxDia != null && minutos > tipo.minutosMaxDia -> errores["hora_hasta"] =
                                "Este permiso admite máximo ${TextosPatron.duracion(tipo.minutosMaxDia)} por día."
                        }
                    }
                } else {
                    val dias = e.estimacion?.dias
                    // This uses the day estimate in the state, not the calendar count. Writing
                    // "fechas" here replaces the range-length message, so each field shows one
                    // message.
                    if (tipo?.diasMax != null && dias != null && dias > tipo.diasMax) {
                        val singular = if (tipo.diasMax == 1) "día" else "días"
                        errores["fechas"] =
                            "Este permiso admite máximo ${tipo.diasMax} $singular; elegiste $dias."
                    }
                }
                if (e.fotoObligatoria && e.foto == null) {
                    errores["foto"] = "Este permiso pide la foto de un comprobante."
                }
            }
            "incapacidad" -> {
                // The folio check reuses the same normaliser that `crear` uses, so a folio that
                // passes here cannot be null there.
                if (ValidacionAusencias.folio(e.folio) == null) {
                    errores["folio"] = "Escribe el folio del certificado: letras, números y guiones (máximo 40)."
                }
                if (e.tipoIncapacidad == null) {
                    errores["tipo_incapacidad"] = "Elige el tipo de incapacidad."
                }
            }
        }
        return errores
    }

    /**
     * Carga en paralelo la semana laboral, los festivos, los tipos de permiso, el saldo y la ruta
     * a partir de "hoy"; lo que falle conserva el valor previo.
     */
    private fun cargar() {
        // `errorCarga` is cleared so "Reintentar" hides the earlier load failure while loading
        // runs again.
        _estado.update { it.copy(cargando = true, errorCarga = null) }
        alcance.launch {
            val hoy = _estado.value.hoy
            // `coroutineScope` waits for all the loads. Each one catches its own failures through
            // `intento`, so one failure does not cancel the others.
            coroutineScope { cargarSolicitud(this@ModeloSolicitar, hoy) }
        }
    }

    /**
     * Días ISO laborables de la semana de [hoy] y si se usó el respaldo sin horario (la
     * semana no trae días programados). null si la consulta falla.
     */
    internal suspend fun laborables(hoy: LocalDate): Pair<Set<Int>, Boolean>? {
        // Goes back to Monday: a Wednesday (ISO 3) minus 2 days gives Monday.
        val lunes = hoy.minus(hoy.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY)
        val calendario = intento { nucleo.miSemana(lunes.toString()) } ?: return null
        val semana = calendario.dias.filter { it.programado }
            .mapNotNull { TextosAusencias.fecha(it.fecha)?.dayOfWeek?.isoDayNumber }
            .toSet()
        // A week with no scheduled days falls back to `ConteoDias.SIN_HORARIO`, and the flag
        // records that this fallback was used.
        return if (semana.isEmpty()) ConteoDias.SIN_HORARIO to true else semana to false
    }

    /** Festivos del año en curso y del siguiente; null si ambas consultas fallan. */
    internal suspend fun festivos(hoy: LocalDate): Map<LocalDate, String>? {
        // Both years are requested one after the other, and each can fail on its own; a year that
        // fails adds no dates.
        val actual = intento { nucleo.ausencias.festivos(hoy.year) }
        val siguiente = intento { nucleo.ausencias.festivos(hoy.year + 1) }
        if (actual == null && siguiente == null) return null
        // Dates that cannot be parsed are dropped. On a duplicate date, `toMap` keeps the entry
        // that comes last, from the following year.
        return ((actual?.festivos.orEmpty()) + (siguiente?.festivos.orEmpty()))
            .mapNotNull { f -> TextosAusencias.fecha(f.fecha)?.let { it to f.nombre } }
            .toMap()
    }

    /**
     * Turns any failure except cancellation into null. A block that returns null cannot be told
     * apart from a failure.
     */
    internal suspend fun <T> intento(bloque: suspend () -> T): T? = try {
        bloque()
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Exception) {
        null
    }

    /**
     * A fixed list of keys and labels offered as disability types; the chosen key is sent as
     * `tipoIncapacidad`.
     */
    companion object {
        /** Tipos de incapacidad del IMSS que ofrece el formulario. */
        val INCAPACIDADES_IMSS = listOf(
            TipoIncapacidad("enfermedad_general", "Enfermedad general"),
            TipoIncapacidad("riesgo_trabajo", "Riesgo de trabajo"),
            TipoIncapacidad("maternidad", "Maternidad"),
        )
    }
}
