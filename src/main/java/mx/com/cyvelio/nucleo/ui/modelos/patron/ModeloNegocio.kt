/*
 * Drives a two-step form that registers a branch and then its schedule, keeping every field, error
 * and flag in one StateFlow that the UI observes. Field setters copy the state and drop the error
 * keys that the edit makes stale. The branch point comes either from a phone location job or from
 * typed text, and both paths round it to six decimals. Each save method validates a snapshot into
 * a map of errors keyed by field and stops, or it hands a create-or-edit call to guardar. A
 * successful branch save moves the step to the schedule, and a successful schedule save moves it
 * to done, after the caller's callback runs.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.patron.CuerpoSucursal
import mx.com.cyvelio.nucleo.patron.Horario
import mx.com.cyvelio.nucleo.patron.Sucursal
import mx.com.cyvelio.nucleo.ui.plataforma.ProveedorUbicacion
import mx.com.cyvelio.nucleo.ui.plataforma.ResultadoUbicacion
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * ViewModel del alta de negocio: primero la sucursal (nombre, punto, radio y zona)
 * y después su horario.
 */
public class ModeloNegocio internal constructor(
    private val nucleo: Nucleo,
    private val ubicacion: ProveedorUbicacion,
    zonaInicial: String,
    private val alGuardarSucursal: (Sucursal) -> Unit,
    private val alGuardarHorario: (Horario) -> Unit,
    alcance: CoroutineScope? = null,
) : ViewModel() {

    /**
     * An injected scope, such as a test scope, replaces viewModelScope; otherwise location and
     * save jobs end when the ViewModel is cleared.
     */
    private val alcance = alcance ?: viewModelScope
    /**
     * Kept so that a second request made while a location lookup is still running is ignored.
     */
    private var trabajoUbicacion: Job? = null

    /**
     * Only the zone is seeded here; every other field starts from the EstadoAltaNegocio defaults.
     */
    private val _estado = MutableStateFlow(EstadoAltaNegocio(zona = zonaInicial))
    public val estado: StateFlow<EstadoAltaNegocio> = _estado.asStateFlow()

    public fun cambiarNombre(v: String): Unit =
        _estado.update { it.copy(nombreSucursal = v, errores = it.errores - "nombre") }

    /**
     * The radius is clamped before it is stored, so 5 becomes 30 and 2500 becomes 1000.
     */
    public fun cambiarRadio(m: Int): Unit =
        _estado.update { it.copy(radioM = m.coerceIn(Validacion.RADIO_MINIMO, Validacion.RADIO_MAXIMO), errores = it.errores - "radio") }

    public fun cambiarZona(z: String): Unit =
        _estado.update { it.copy(zona = z) }

    /** Toma la ubicación del teléfono; un fallo inesperado cuenta como falta de señal. */
    public fun usarMiUbicacion() {
        if (trabajoUbicacion?.isActive == true) return
        // Progress is shown and any old message and settings prompt are cleared before the lookup
        // starts, so the UI never shows a stale result while it waits.
        _estado.update {
            it.copy(
                buscandoUbicacion = true,
                avisoUbicacion = null,
                faltaPermiso = false,
                errores = it.errores - "ubicacion",
            )
        }
        trabajoUbicacion = alcance.launch {
            // Cancellation is rethrown so a cancelled job stops without touching state, while any
            // other exception is shown to the user as the no-signal case.
            val resultado = try {
                ubicacion.obtener(MAXIMO_UBICACION_MS)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ResultadoUbicacion.SinSenal
            }
            _estado.update { s ->
                when (resultado) {
                    is ResultadoUbicacion.Obtenida -> s.copy(
                        buscandoUbicacion = false,
                        punto = resultado.ubicacion.let {
                            // Each coordinate is rounded, for example 19.43260789 becomes
                            // 19.432608, and the text field is rewritten from the same rounded
                            // values so it matches the stored point.
                            PuntoSucursal(redondear(it.lat), redondear(it.lng), it.precisionM, it.simulada)
                        },
                        coordenadas = "${redondear(resultado.ubicacion.lat)}, ${redondear(resultado.ubicacion.lng)}",
                    )
                    // This is the only outcome that sets faltaPermiso, the flag the UI
                    // can use to offer the permission settings.
                    ResultadoUbicacion.SinPermiso -> s.copy(
                        buscandoUbicacion = false,
                        faltaPermiso = true,
                        avisoUbicacion = "Permite la ubicación precisa para tomar la de la sucursal, o escribe las coordenadas.",
                    )
                    ResultadoUbicacion.Desactivada -> s.copy(
                        buscandoUbicacion = false,
                        avisoUbicacion = "La ubicación del teléfono está apagada. Actívala o escribe las coordenadas.",
                    )
                    ResultadoUbicacion.SinSenal -> s.copy(
                        buscandoUbicacion = false,
                        avisoUbicacion = "No se pudo obtener la ubicación. Acércate a una ventana o sal a un lugar abierto e inténtalo de nuevo.",
                    )
                }
            }
        }
    }

    /** Coordenadas escritas a mano; si no se pueden leer, el punto queda vacío. */
    public fun cambiarCoordenadas(texto: String) {
        // The typed text is always kept as entered, even when it can't be parsed; a null point
        // with non-blank text is what guardarSucursal later reports as a format error.
        val leidas = Validacion.leerCoordenadas(texto)
        _estado.update {
            it.copy(
                coordenadas = texto,
                punto = leidas?.let { (lat, lng) -> PuntoSucursal(redondear(lat), redondear(lng), null) },
                errores = it.errores - "ubicacion",
            )
        }
    }

    // --- Paso 1: sucursal ---

    public fun guardarSucursal() {
        val estado = _estado.value
        // guardando is set synchronously by guardar, so a repeated tap made during a save returns
        // here.
        if (estado.guardando) return

        // The keys nombre, ubicacion and radio are the same ones the setters remove, so editing a
        // field clears only its own message.
        val errores = buildMap {
            if (estado.nombreSucursal.isBlank()) put("nombre", "Escribe el nombre de la sucursal")
            else if (estado.nombreSucursal.trim().length > 120) put("nombre", "Máximo 120 caracteres")

            // Unparsed text takes priority over range checks, and a latitude error hides any
            // longitude error because only one ubicacion message is kept.
            val falloUbicacion = if (estado.punto == null && estado.coordenadas.isNotBlank()) {
                "Escribe las coordenadas así: 19.4326, -99.1332"
            } else Validacion.lat(estado.punto?.lat) ?: Validacion.lng(estado.punto?.lng)
            falloUbicacion?.let { put("ubicacion", it) }

            // The radius is checked again even though cambiarRadio clamps it.
            Validacion.radio(estado.radioM)?.let { put("radio", it) }
        }
        if (errores.isNotEmpty()) {
            // The whole error map is replaced, so messages from an earlier attempt do not linger.
            _estado.update { it.copy(errores = errores) }
            return
        }
        val punto = estado.punto!!
        // The name is trimmed here, matching the trimmed length check above.
        val cuerpo = CuerpoSucursal(
            nombre = estado.nombreSucursal.trim(),
            lat = punto.lat,
            lng = punto.lng,
            radioM = estado.radioM,
            zonaHoraria = estado.zona,
        )
        guardar {
            val api = nucleo.patron.api
            // Once a branch is stored in the state, saving again after going back edits it by id
            // instead of creating a second one.
            val sucursal = estado.sucursal?.let { api.editarSucursal(it.id, cuerpo) }
                ?: api.crearSucursal(cuerpo)
            // The callback runs before the step advances; if it throws, guardar shows the error
            // and the form stays on the branch step.
            alGuardarSucursal(sucursal)
            _estado.update {
                it.copy(paso = PasoNegocio.HORARIO, sucursal = sucursal)
            }
        }
    }

    // --- Paso 2: horario ---

    public fun elegirPlantilla(p: PlantillaHorario): Unit =
        _estado.update { it.copy(plantilla = p, errores = emptyMap()) }

    /**
     * Toggles one day, so with days {1, 2}, alternarDia(2) leaves {1}.
     */
    public fun alternarDia(dia: Int): Unit = _estado.update {
        it.copy(
            dias = if (dia in it.dias) it.dias - dia else it.dias + dia,
            errores = it.errores - "dias",
        )
    }

    /**
     * Start and end errors are cleared together with the meal error, because all three are
     * rechecked together on save.
     */
    public fun cambiarInicio(v: String): Unit =
        _estado.update { it.copy(inicio = v, errores = it.errores - "inicio" - "fin" - "comida") }

    public fun cambiarFin(v: String): Unit =
        _estado.update { it.copy(fin = v, errores = it.errores - "inicio" - "fin" - "comida") }

    public fun cambiarComida(v: String): Unit =
        _estado.update { it.copy(comida = v, errores = it.errores - "comida") }

    public fun cambiarTolerancia(v: String): Unit =
        _estado.update { it.copy(tolerancia = v, errores = it.errores - "tolerancia") }

    public fun guardarHorario() {
        val estado = _estado.value
        if (estado.guardando) return

        val cuerpo = estado.cuerpoHorario()
        val errores = buildMap {
            putAll(Validacion.horario(cuerpo))
            // Comida y tolerancia sólo se validan en la plantilla personalizada.
            if (estado.plantilla == PlantillaHorario.PERSONALIZADO) {
                // Checks for these keys run after putAll, so they replace any comida or tolerancia
                // message from the schedule check.
                Validacion.minutos(estado.comida)?.let { put("comida", it) }
                Validacion.minutos(estado.tolerancia)?.let { put("tolerancia", it) }
            }
        }
        if (errores.isNotEmpty()) {
            _estado.update { it.copy(errores = errores) }
            return
        }
        guardar {
            val api = nucleo.patron.api
            // Edit-or-create works the same way as for the branch, keyed on the stored schedule.
            val horario = estado.horario?.let { api.editarHorario(it.id, cuerpo) }
                ?: api.crearHorario(cuerpo)
            alGuardarHorario(horario)
            _estado.update {
                it.copy(paso = PasoNegocio.LISTO, horario = horario)
            }
        }
    }

    /**
     * Only the schedule step goes back; SUCURSAL and LISTO keep their step, but errors are still
     * cleared.
     */
    public fun volver(): Unit = _estado.update {
        it.copy(
            paso = if (it.paso == PasoNegocio.HORARIO) PasoNegocio.SUCURSAL else it.paso,
            errores = emptyMap(),
            error = null,
        )
    }

    /**
     * Runs a save in the scope and clears old errors first. Any failure other than cancellation
     * ends the save and becomes error text through TextosPatron.error.
     */
    private fun guardar(bloque: suspend () -> Unit) {
        _estado.update { it.copy(guardando = true, errores = emptyMap(), error = null) }
        alcance.launch {
            try {
                bloque()
                _estado.update { it.copy(guardando = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _estado.update { it.copy(guardando = false, error = TextosPatron.error(e)) }
            }
        }
    }

    /** Redondea a 6 decimales (≈ 11 cm). */
    private fun redondear(v: Double): Double = round(v * 1_000_000) / 1_000_000

    /**
     * precisionInsuficiente compares the accuracy in meters with the radius, so 45.0 with a radius
     * of 30 gives true. A missing point or a missing accuracy counts as 0.0 and gives false.
     */
    public companion object {
        /**
         * Indica si la incertidumbre del punto supera el radio de la sucursal;
         * sin precisión conocida se considera suficiente.
         */
        public fun precisionInsuficiente(p: PuntoSucursal?, radioM: Int): Boolean =
            (p?.precisionM ?: 0.0) > radioM

        /** Tiempo máximo de espera por la ubicación del teléfono. */
        public const val MAXIMO_UBICACION_MS: Long = 10_000L
    }
}
