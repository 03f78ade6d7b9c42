/*
 * Holds the state of the "my week" screen in a single StateFlow and loads each week's data from
 * the nucleo. Every navigation goes through the private irA, which replaces the visible week,
 * clears the old data and calls cargar. cargar runs one load at a time and drops any result whose
 * week is no longer visible. A separate clarification form sends text for the shown week, and
 * keeps one idempotency key for as long as the same draft is retried.
 */
package mx.com.cyvelio.nucleo.ui.modelos.semana

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.Yo
import mx.com.cyvelio.nucleo.ui.modelos.DatosEmpleado
import mx.com.cyvelio.nucleo.ui.textos.Semana
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana
import mx.com.cyvelio.nucleo.ui.textos.zonaHoraria

public class ModeloMiSemana(
    private val nucleo: Nucleo,
    private val datos: DatosEmpleado,
    lunesInicial: String? = null,
    alcance: CoroutineScope? = null,
) : ViewModel() {
    /**
     * All loads and submissions are launched in this scope, which is the injected one or else
     * viewModelScope.
     */
    private val alcance: CoroutineScope = alcance ?: viewModelScope
    /**
     * Only the latest load is kept here, so cargar can cancel it before starting another.
     */
    private var trabajo: Job? = null
    private var mostrada = false
    /**
     * Stays set after a failed send so a retry reuses the key, and is cleared on success, on close
     * and on any text edit.
     */
    private var idAclaracion: String? = null

    private val _estado = MutableStateFlow(
        run {
            val zona = zonaDe(datos.yo.value)
            val actual = Semana.de(ahoraMs(), zona)
            // Picks the first value that parses: the given Monday, then the first pending week's
            // start, then the current week.
            val inicial = lunesInicial
                ?.let(TextosSemana::fecha)
                ?.let { semanaDe(it, zona) }
                ?: datos.pendientes.value?.semanas?.firstOrNull()?.semanaInicio
                    ?.let(TextosSemana::fecha)
                    ?.let { semanaDe(it, zona) }
                ?: actual
            // Clamps to the current week, so a start date in the future opens the current week
            // instead.
            EstadoMiSemana(
                semana = minOf(inicial, actual),
                semanaActual = actual,
            )
        },
    )
    public val estado: StateFlow<EstadoMiSemana> = _estado.asStateFlow()

    init {
        cargar()
    }

    /** La semana que empieza antes; nunca se pasa de la semana actual. */
    private fun minOf(a: Semana, b: Semana): Semana =
        if (a.inicio <= b.inicio) a else b

    /**
     * Turns the date into epoch milliseconds at local midnight in that zone, then lets Semana.de
     * find the week that contains it.
     */
    private fun semanaDe(fecha: LocalDate, zona: TimeZone): Semana =
        Semana.de(fecha.atStartOfDayIn(zona).toEpochMilliseconds(), zona)

    public fun semanaAnterior(): Unit =
        irA(_estado.value.semana.anterior())

    public fun semanaSiguiente(): Unit {
        val actual = _estado.value
        // Forward moves happen only while the visible week's esActual is false.
        if (!actual.esActual) irA(actual.semana.siguiente())
    }

    /**
     * La fecha se convierte a su semana y luego se acota contra la semana
     * actual.
     */
    public fun irA(lunes: String) {
        // A string that does not parse as a date is ignored, and nothing reloads.
        val fecha = TextosSemana.fecha(lunes) ?: return
        // Uses the zone of the week already shown instead of working it out again from yo.
        val zona = _estado.value.semana.zona
        val seleccionada = semanaDe(fecha, zona)
        irA(minOf(seleccionada, _estado.value.semanaActual))
    }

    /** Reintento manual de la semana visible. */
    public fun recargar(): Unit = cargar()

    /**
     * Recarga en cada muestra salvo la primera, que ya cargó el constructor.
     */
    public fun alMostrar() {
        // The first call only sets the flag, because init has already loaded.
        if (mostrada) cargar() else mostrada = true
    }

    public fun cerrarAviso() {
        _estado.update { it.copy(aviso = null) }
    }

    public fun abrirAclaracion() {
        _estado.update { it.copy(aclaracion = EstadoAclaracion(abierta = true)) }
    }

    public fun cerrarAclaracion() {
        // Closing is ignored while a send is in progress, so the running request keeps its form.
        if (!_estado.value.aclaracion.enviando) {
            idAclaracion = null
            _estado.update { it.copy(aclaracion = EstadoAclaracion()) }
        }
    }

    public fun cambiarAclaracion(texto: String) {
        idAclaracion = null
        _estado.update {
            // Text is cut to 1000 characters, which matches the limit in the error message.
            it.copy(aclaracion = it.aclaracion.copy(texto = texto.take(EstadoAclaracion.MAX_ACLARACION), error = null))
        }
    }

    @OptIn(ExperimentalUuidApi::class)
    public fun enviarAclaracion() {
        val actual = _estado.value
        val formulario = actual.aclaracion
        if (formulario.enviando) return
        if (!formulario.valida) {
            _estado.update {
                it.copy(
                    aclaracion = formulario.copy(
                        error = "Escribe qué quieres aclarar (hasta 1000 caracteres).",
                    ),
                )
            }
            return
        }
        // Falls back to the visible week's start when no data has loaded for it.
        val semanaInicio = actual.datos?.semanaInicio ?: actual.semana.inicio.toString()
        // Conserva la identidad entre reintentos del mismo borrador. Si el
        // usuario edita tras un error, el cambio de texto rota esta clave.
        val uuidIdempotencia = idAclaracion ?: Uuid.random().toString().also { idAclaracion = it }
        // Setting enviando before the launch makes any repeated call return at the check above.
        _estado.update { it.copy(aclaracion = formulario.copy(enviando = true, error = null)) }
        alcance.launch {
            try {
                // Sends the formulario captured before the launch, so edits made during the
                // request are not part of it.
                nucleo.aclararSemana(semanaInicio, formulario.texto, uuidIdempotencia)
                idAclaracion = null
                _estado.update {
                    it.copy(
                        aclaracion = EstadoAclaracion(),
                        aviso = "Enviamos tu aclaración. Tu empleador la revisará.",
                    )
                }
                // After a successful send, both the pending list and the shown week are refreshed.
                datos.cargarPendientes()
                cargar()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Clears enviando, so the user can retry with the same key.
                _estado.update {
                    it.copy(
                        aclaracion = it.aclaracion.copy(
                            enviando = false,
                            error = TextosSemana.error(error),
                        ),
                    )
                }
            }
        }
    }

    private fun irA(semana: Semana) {
        // Clears the data, error and notice of the old week so nothing stale shows while loading.
        _estado.update { it.copy(semana = semana, error = null, datos = null, aviso = null) }
        cargar()
    }

    private fun cargar() {
        trabajo?.cancel()
        // The requested week is captured here; a result is stored only if this week is still
        // visible when it arrives.
        val solicitada = _estado.value.semana
        _estado.update { it.copy(cargando = true, error = null) }
        trabajo = alcance.launch {
            try {
                val resultado = nucleo.miSemana(solicitada.inicio.toString())
                _estado.update { actual ->
                    if (actual.semana == solicitada) {
                        actual.copy(
                            cargando = false,
                            datos = resultado,
                        )
                    } else {
                        actual
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _estado.update { actual ->
                    if (actual.semana == solicitada) {
                        actual.copy(cargando = false, error = TextosSemana.error(error))
                    } else {
                        actual
                    }
                }
            }
        }
    }

    /** Hora oficial que da el núcleo. */
    private fun ahoraMs(): Long = nucleo.ahoraOficialMs()

    /**
     * Uses the branch whose id matches the employee's sucursalId, else the first branch, else
     * passes null to zonaHoraria.
     */
    private fun zonaDe(yo: Yo?): TimeZone {
        val sucursal = yo?.let { visible ->
            visible.sucursales.find { it.id == visible.empleado.sucursalId }
                ?: visible.sucursales.firstOrNull()
        }
        return zonaHoraria(sucursal?.zonaHoraria)
    }
}
