/*
 * Holds the employee records screen state for one selected week and keeps it current. All state
 * sits in one MutableStateFlow of EstadoRegistros that is changed only through update with copy,
 * so the three collectors started in init, the navigation methods and the load job each touch only
 * their own fields. Week changes and zone changes clear the server list and then call cargar,
 * which cancels any earlier load, asks the server for the week and falls back to the stored copy
 * on failure. A load's result is applied only while the selected week still equals the week it
 * started with.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.Yo
import mx.com.cyvelio.nucleo.cola.ElementoCola
import mx.com.cyvelio.nucleo.cola.EstadoCola
import mx.com.cyvelio.nucleo.ui.textos.Semana
import mx.com.cyvelio.nucleo.ui.textos.Textos
import mx.com.cyvelio.nucleo.ui.textos.fechaLocal
import mx.com.cyvelio.nucleo.ui.textos.zonaHoraria

/**
 * Registros del empleado. Muestra los **registros confirmados por el servidor** (solo lectura) de
 * la semana seleccionada, lo pendiente/rechazado por sincronizar y las **ilegibles**; navega entre
 * semanas.
 *
 * Solo puede navegar hasta la **semana actual** (no a futuras). El "ahora" es el reloj corregido;
 * si el servidor no responde se usa la copia guardada.
 *
 * Todo el estado vive en **un solo [EstadoRegistros]** (un único `StateFlow`), y cada cambio se
 * fusiona de forma **atómica** con `update`, preservando los demás campos. Los colectores corren
 * en [alcance].
 */
class ModeloRegistros(
    private val nucleo: Nucleo,
    private val datos: DatosEmpleado,
    alcance: CoroutineScope? = null,
) : ViewModel() {
    // Trabajo de carga en curso: se cancela al cambiar de semana para no pisar el estado con una
    // semana vieja.
    private var trabajo: Job? = null

    // Alcance de los colectores y cargas: viewModelScope salvo que se inyecte otro.
    private val alcance: CoroutineScope = alcance ?: viewModelScope

    // Semana actual + "hoy" según el **reloj corregido** (no el del teléfono). La zona se toma de
    // la sucursal del usuario cuando ya está disponible.
    private val _estado = MutableStateFlow(
        ahoraMs().let { ahora ->
            val zona = zonaDe(datos.yo.value)
            // The same Semana fills both semanaActual and semana, so the screen opens on the week
            // that contains the corrected now.
            val semana = Semana.de(ahora, zona)
            EstadoRegistros(
                semanaActual = semana,
                semana = semana,
                hoy = fechaLocal(ahora, zona),
                // Inmediato desde la sesión guardada, para que la pantalla muestre los registros
                // al entrar aunque el usuario aún se esté resolviendo.
                empleadoId = nucleo.sesion.actual()?.empleado?.id,
            )
        }
    )
    val estado: StateFlow<EstadoRegistros> = _estado.asStateFlow()

    init {
        // Cola, ilegibles y zona (yo) en la MISMA forma de estado: cada colector fusiona campo(s)
        // con `update`, preservando los demás.

        // Cola en vivo. Cuando un PENDIENTE deja de estarlo (enviado o rechazado) se recargan los
        // registros del servidor.
        this.alcance.launch {
            // The old queue is read before the update. Reading it afterwards would compare the new
            // list with itself and never trigger a reload.
            nucleo.observarCola().collect { items ->
                val anterior = _estado.value.cola
                _estado.update { it.copy(cola = items) }
                // Example: if before holds PENDIENTE "a" and after holds "a" in another state, or
                // no "a" at all, the result is true and the week reloads. A newly added pending
                // item alone does not cause a reload.
                if (salieronPendientes(anterior, items)) cargar()
            }
        }
        // Ilegibles en vivo.
        this.alcance.launch { nucleo.observarIlegibles().collect { ils -> _estado.update { it.copy(ilegiblesCola = ils) } } }
        // Zonas horarias de las sucursales, en vivo. La zona del usuario fija la semana; si resulta
        // distinta, se reinicia el estado geográfico y se recarga.
        this.alcance.launch {
            datos.yo.collect { yo ->
                // Mapa sucursalId → zona IANA de TODAS las sucursales: para clasificar cada tarjeta
                // por la TZ de su sucursal (no la del usuario).
                val zonas = yo?.sucursales?.associate { it.id to it.zonaHoraria } ?: emptyMap()
                val zonaNueva = zonaDe(yo)
                // The comparison uses the zone of the selected week. A repeated emission with the
                // same zone changes only the branch map and does not reload.
                if (zonaNueva == _estado.value.semana.zona) {
                    _estado.update { it.copy(zonasSucursal = zonas) }
                } else {
                    // Reinicia semana, fecha y registros a la zona nueva en una sola fusión atómica.
                    val ahora = ahoraMs()
                    val nuevaSemana = Semana.de(ahora, zonaNueva)
                    _estado.update {
                        it.copy(
                            semana = nuevaSemana,
                            semanaActual = nuevaSemana,
                            hoy = fechaLocal(ahora, zonaNueva),
                            servidor = emptyList(),
                            desdeCopia = false,
                            copiaGuardadaMs = null,
                            zonasSucursal = zonas,
                        )
                    }
                    // This runs after the update, so cargar reads the new week. It also cancels
                    // any load that was started under the old zone.
                    cargar()
                }
            }
        }

        // The first load uses the week built in the initial state. If the user's zone differs, the
        // yo collector replaces this load.
        cargar()
    }

    /**
     * There is no lower limit, so the user can move back as far as they like.
     */
    fun semanaAnterior() = irA(_estado.value.semana.anterior())

    fun semanaSiguiente() {
        // A single snapshot supplies both the esActual check and the week that gets advanced.
        val cur = _estado.value
        if (!cur.esActual) irA(cur.semana.siguiente())
    }

    /** Recarga los registros de la semana seleccionada. */
    fun recargar() = cargar()

    fun enviarAhora() {
        alcance.launch {
            // A sync failure is swallowed, and the reload after it runs either way.
            runCatching { nucleo.sincronizar(true) }
            cargar()
        }
    }

    /** Reintenta un registro rechazado. */
    fun reintentar(idCliente: String) {
        // Any failure is swallowed. This method does no reload of its own.
        alcance.launch { runCatching { nucleo.reintentarRechazada(idCliente) } }
    }

    /** Descarta un registro rechazado. */
    fun descartar(idCliente: String) {
        alcance.launch { runCatching { nucleo.descartarRechazada(idCliente) } }
    }

    private fun irA(s: Semana) {
        // The server list and copy markers are cleared so the records of the previous week are not
        // shown under the new week while it loads.
        _estado.update { it.copy(semana = s, error = null, servidor = emptyList(), desdeCopia = false, copiaGuardadaMs = null) }
        cargar()
    }

    private fun cargar() {
        // Only the latest load may run. The week check below also guards against results that were
        // already in flight.
        trabajo?.cancel()
        // The week is captured before launching. Each update compares it with the current week and
        // drops the result if the user has moved on.
        val s = _estado.value.semana
        _estado.update { it.copy(cargando = true, error = null, empleadoId = nucleo.sesion.actual()?.empleado?.id) }
        trabajo = alcance.launch {
            try {
                val traidas = nucleo.misChecadas(s.desdeMs, s.hastaMs)
                _estado.update { if (it.semana == s) it.copy(cargando = false, servidor = traidas, desdeCopia = false, copiaGuardadaMs = null) else it }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled load is not treated as a server failure
                // and does not overwrite state with the stored copy.
                throw e
            } catch (e: Exception) {
                // Sin servidor: se usa la copia local guardada; si no hay, se conservan los
                // registros ya pintados.
                val guardada = nucleo.misChecadasGuardadas(s.desdeMs, s.hastaMs)
                // With no stored copy, the current list, desdeCopia and copiaGuardadaMs stay as
                // they were, and only cargando and error change. With a copy, the list and its
                // timestamp come from that copy.
                _estado.update { est ->
                    if (est.semana == s) {
                        est.copy(
                            cargando = false,
                            error = Textos.error(e),
                            servidor = guardada?.checadas ?: est.servidor,
                            desdeCopia = guardada != null || est.desdeCopia,
                            copiaGuardadaMs = if (guardada != null) guardada.guardadaMs else est.copiaGuardadaMs,
                        )
                    } else est
                }
            }
        }
    }

    /** "Ahora" corregido (si lo hay) o el del teléfono. */
    private fun ahoraMs(): Long = nucleo.reloj.horaEstimadaMs() ?: nucleo.reloj.ahoraEpochMs()

    private fun zonaDe(yo: Yo?): TimeZone {
        // The employee's own branch is preferred. Without a match, the first branch is used. A
        // null yo gives a null branch.
        val sucursal = yo?.sucursales?.firstOrNull { it.id == yo.empleado.sucursalId }
            ?: yo?.sucursales?.firstOrNull()
        return zonaHoraria(sucursal?.zonaHoraria)
    }

    companion object {
        /** ¿Algún ítem PENDIENTE de [antes] ya no está pendiente en [despues]? (por idCliente). */
        fun salieronPendientes(
            antes: List<ElementoCola>,
            despues: List<ElementoCola>,
        ): Boolean {
            // Example: before has PENDIENTE a and b, and after has only a as PENDIENTE. idsDespues
            // is {a}, b is missing from it, so the result is true.
            val idsDespues = despues.filter { it.estado == EstadoCola.PENDIENTE }.map { it.idCliente }.toSet()
            return antes.any { it.estado == EstadoCola.PENDIENTE && it.idCliente !in idsDespues }
        }
    }
}
