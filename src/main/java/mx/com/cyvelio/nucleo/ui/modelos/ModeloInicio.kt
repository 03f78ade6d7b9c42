/*
 * Merges session, employee data, the queue, network status, sync state and location reads into one
 * immutable EstadoInicio snapshot, exposed as a StateFlow. The init block starts one collector per
 * source in the scope it was given, or in viewModelScope. Each collector merges its piece through
 * actualizar, which also restamps the official clock. The screen drives the rest: alPasarElTiempo
 * as a tick, alMostrar on visibility to refresh stale location and data, and contextoChecada at
 * the moment of registering. Reconnection and finished syncs that registered items trigger
 * datos.refrescar so derived fields stay current.
 */
package mx.com.cyvelio.nucleo.ui.modelos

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
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.sesion.EstadoSesion
import mx.com.cyvelio.nucleo.sincronizacion.EstadoSincronizacion
import mx.com.cyvelio.nucleo.ui.plataforma.MonitorRed
import mx.com.cyvelio.nucleo.ui.plataforma.ProveedorUbicacion
import mx.com.cyvelio.nucleo.ui.plataforma.ResultadoUbicacion

/**
 * Modelo de la pantalla de inicio: reúne sesión, datos del empleado, cola,
 * red, sincronización y ubicación en un solo [EstadoInicio].
 */
class ModeloInicio(
    private val nucleo: Nucleo,
    private val datos: DatosEmpleado,
    private val ubicacion: ProveedorUbicacion,
    private val red: MonitorRed,
    alcance: CoroutineScope? = null,
) : ViewModel() {

    /**
     * Every collector and launched job runs here. A passed-in scope is not tied to the ViewModel,
     * so clearing the ViewModel does not cancel those jobs.
     */
    private val alcance = alcance ?: viewModelScope
    /**
     * Keeps the latest location read so actualizarUbicacion can refuse to start a second one while
     * it is active. It is never reset; a finished job simply reports isActive as false.
     */
    private var trabajoUbicacion: Job? = null
    // Última vez (monotónica) en que alMostrar recargó los datos: evita
    // recargarlos en cada llamada.
    private var ultimaRecargaMs: Long? = null

    /**
     * The initial snapshot reads the current network value and clock synchronously, so the first
     * emission is meaningful before any collector runs. All other fields start at EstadoInicio
     * defaults.
     */
    private val _estado = MutableStateFlow(
        EstadoInicio(
            enLinea = red.enLinea.value,
            ahoraMs = nucleo.ahoraOficialMs(),
        ),
    )
    val estado: StateFlow<EstadoInicio> = _estado.asStateFlow()

    /** Aplica un cambio y refresca el reloj visible. */
    private fun actualizar(cambio: (EstadoInicio) -> EstadoInicio) {
        // update may re-run the lambda on contention, so cambio must have no side effects. Every
        // applied change also restamps ahoraMs, so any collector emission refreshes the
        // visible clock.
        _estado.update {
            cambio(it).copy(ahoraMs = nucleo.ahoraOficialMs())
        }
    }

    init {
        this.alcance.launch {
            nucleo.estadoSesion.collect { sesion ->
                val (empleadoId, empleadoNombre, empresaNombre) = when (sesion) {
                    is EstadoSesion.Activa -> Triple(
                        sesion.empleado.id,
                        sesion.empleado.nombre,
                        sesion.empresa.nombre,
                    )
                    is EstadoSesion.Vencida -> Triple(
                        sesion.empleado.id,
                        sesion.empleado.nombre,
                        sesion.empresa.nombre,
                    )
                    // An unactivated session clears the identity to a null id and empty names.
                    EstadoSesion.SinActivar -> Triple(null, "", "")
                    // NoDisponible skips the update entirely, so the previous identity stays on
                    // screen instead of being blanked.
                    EstadoSesion.NoDisponible -> return@collect
                }
                actualizar {
                    it.copy(
                        empleadoId = empleadoId,
                        empleado = empleadoNombre,
                        empresa = empresaNombre,
                    )
                }
            }
        }
        this.alcance.launch {
            datos.yo.collect { yo ->
                actualizar { it.copy(yo = yo) }
            }
        }
        this.alcance.launch {
            datos.carga.collect { carga -> actualizar { it.copy(carga = carga) } }
        }
        this.alcance.launch {
            datos.ultimaLocal.collect { ultima ->
                actualizar { it.copy(ultimaLocal = ultima) }
            }
        }
        this.alcance.launch {
            datos.pendientes.collect { pendientes ->
                actualizar { it.copy(pendientes = pendientes) }
            }
        }
        this.alcance.launch {
            datos.ausencias.collect { ausencias ->
                actualizar { it.copy(ausencias = ausencias) }
            }
        }
        this.alcance.launch {
            nucleo.observarCola().collect { elementos ->
                actualizar { it.copy(cola = elementos) }
            }
        }
        this.alcance.launch {
            // Seeded with the current value so the StateFlow's initial replay is not taken as a
            // transition. Only an offline-to-online change calls alReconectar; for example, values
            // false, false, true produce one reconnect, on the third.
            var estabaEnLinea = red.enLinea.value
            red.enLinea.collect { enLinea ->
                actualizar { it.copy(enLinea = enLinea) }
                if (enLinea && !estabaEnLinea) alReconectar()
                estabaEnLinea = enLinea
            }
        }
        this.alcance.launch {
            nucleo.estadoSincronizacion.collect { estado ->
                actualizar {
                    // horaInconsistente is re-read from the clock on every sync state change, not
                    // only when a sync ends.
                    it.copy(
                        sincronizando = estado is EstadoSincronizacion.EnCurso,
                        horaInconsistente = nucleo.reloj.horaInconsistente(),
                    )
                }
                // La sincronización registró checadas: refrescar el yo deja
                // la "última checada" y los pendientes al día.
                if (estado is EstadoSincronizacion.Terminada &&
                    estado.resumen.registradas.isNotEmpty()
                ) {
                    // A Terminada with an empty registradas list does not refresh here.
                    datos.refrescar()
                }
            }
        }
    }

    /**
     * Heartbeat de la pantalla: refresca el reloj visible copiando la
     * instantánea actual.
     */
    fun alPasarElTiempo() { actualizar { it } }

    /**
     * Señal de visibilidad: actualiza la ubicación si no hay una Obtenida
     * o si ya cumplió [VIGENCIA_UBICACION_MS], recarga el yo, los
     * pendientes y las ausencias a lo sumo cada [VIGENCIA_DATOS_MS] y
     * refresca el aviso de hora inconsistente.
     */
    fun alMostrar() {
        // Both age checks use monotonic time, so wall-clock changes cannot make a snapshot look
        // fresher or older.
        val ahora = nucleo.reloj.monotonicoMs()
        val ubicacionObtenida =
            _estado.value.ubicacion as? EstadoUbicacion.Obtenida
        // Any non-Obtenida state triggers a read, as does an age above 60 s. A reading stamped at
        // 10_000 and checked at 75_000 is 65_000 old, so a new read starts.
        if (ubicacionObtenida == null ||
            ahora - ubicacionObtenida.obtenidaMs > VIGENCIA_UBICACION_MS
        ) {
            actualizarUbicacion()
        }
        val ultima = ultimaRecargaMs
        if (ultima == null || ahora - ultima > VIGENCIA_DATOS_MS) {
            // The timestamp is set before loading, so the 30 s window starts even if the loads
            // fail. A call 29_999 ms later skips the reload; one 30_001 ms later reloads.
            ultimaRecargaMs = ahora
            datos.cargar()
            datos.cargarPendientes()
            datos.cargarAusencias()
        }
        actualizar { it.copy(horaInconsistente = nucleo.reloj.horaInconsistente()) }
    }

    /**
     * Refresca la ubicación en segundo plano. La instantánea se estampa
     * con el reloj monotónico. Una lectura en curso no se duplica; un
     * error cuenta como sin señal.
     */
    fun actualizarUbicacion() {
        // A read that is still active returns without touching state, so Buscando is not emitted
        // again.
        if (trabajoUbicacion?.isActive == true) return
        // Set synchronously before launching, so the screen shows the search at once and
        // contextoChecada stops offering the old reading.
        actualizar { it.copy(ubicacion = EstadoUbicacion.Buscando) }
        trabajoUbicacion = alcance.launch {
            val resultado = try {
                ubicacion.obtener(MAXIMO_UBICACION_MS)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Cualquier falla no envuelta en un resultado.
                ResultadoUbicacion.SinSenal
            }
            val nuevoEstado = when (resultado) {
                is ResultadoUbicacion.Obtenida -> EstadoUbicacion.Obtenida(
                    ubicacion = resultado.ubicacion,
                    obtenidaMs = nucleo.reloj.monotonicoMs(),
                )
                else ->
                    EstadoUbicacion.NoDisponible(resultado)
            }
            actualizar { it.copy(ubicacion = nuevoEstado) }
        }
    }

    fun sincronizarAhora() {
        // runCatching discards both the result and any exception, so nothing in this method
        // reports the outcome.
        alcance.launch { runCatching { nucleo.sincronizar(forzar = true) } }
    }

    /**
     * Contexto de validación de la siguiente checada, calculado en el
     * momento mismo del registro (llamada síncrona). La ubicación se
     * considera vigente si ([EstadoUbicacion]) cumple con
     * [VIGENCIA_UBICACION_CHECADA_MS] medido en reloj monotónico.
     */
    fun contextoChecada(): ContextoChecada {
        // A single snapshot is read, so sucursal, ubicacion and zona all come from the same state.
        val estado = _estado.value
        val ubicacionVigente = (estado.ubicacion as? EstadoUbicacion.Obtenida)
            ?.takeIf {
                // Inclusive bound, unlike the > used in alMostrar. A reading stamped at 0 is
                // accepted at 120_000 and dropped, leaving ubicacion null, at 120_001.
                nucleo.reloj.monotonicoMs() - it.obtenidaMs <= VIGENCIA_UBICACION_CHECADA_MS
            }
        return ContextoChecada(
            sucursal = estado.sucursalParaChecar,
            ubicacionPrevia = ubicacionVigente?.ubicacion,
            zona = estado.zona,
        )
    }

    /** Al volver la red: intenta vaciar la cola y, si falla o no
     *  registra nada, igual refresca el yo para que la "última checada"
     *  y los pendientes no queden congelados. */
    private fun alReconectar() {
        alcance.launch {
            // A failed sync becomes null so it takes the same refresh path as an empty result.
            val resumen = try {
                nucleo.sincronizar(forzar = true)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // A non-empty result skips this refresh; the Terminada branch in init refreshes when
            // it sees registered items.
            if (resumen == null || resumen.registradas.isEmpty()) {
                datos.refrescar()
            }
        }
    }

    /**
     * The windows relate as follows: alMostrar rereads location after 60 s, a checada still
     * accepts a reading up to 120 s old, each read waits at most 10 s, and data reloads at most
     * every 30 s.
     */
    companion object {
        /** Vigencia de la ubicación para una checada. */
        const val VIGENCIA_UBICACION_CHECADA_MS: Long = 120_000L

        /** Tope de espera de la lectura en segundo plano. */
        const val MAXIMO_UBICACION_MS: Long = 10_000L

        /** Antigüedad máxima de la instantánea de ubicación antes de que
         *  `alMostrar` la refresque. */
        const val VIGENCIA_UBICACION_MS: Long = 60_000L

        /** Dentro de esta ventana `alMostrar` no vuelve a pedir datos. */
        const val VIGENCIA_DATOS_MS: Long = 30_000L
    }
}
