/*
 * Keeps one screen state for the kiosk by merging four streams (kiosk state, queue, network and
 * sync state) into a single StateFlow, each collector copying only its own fields. Screen actions
 * such as the heartbeat, checks, retry or discard and exit run as coroutines in the shared scope
 * and report back by updating that same state. Only one validity check runs at a time: a job
 * handle tracks it, and a flag records whether its result should be shown. Exiting takes two
 * steps: the first call asks the core what is still unsent and either leaves or stores that list,
 * and the confirmed call deletes it.
 */
package mx.com.cyvelio.nucleo.ui.modelos.kiosco

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.cola.EstadoCola
import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.kiosco.QrKiosco
import mx.com.cyvelio.nucleo.sincronizacion.EstadoSincronizacion
import mx.com.cyvelio.nucleo.ui.plataforma.FijacionKiosco
import mx.com.cyvelio.nucleo.ui.plataforma.MonitorRed
import mx.com.cyvelio.nucleo.ui.textos.Textos

/**
 * ViewModel de la pantalla del kiosco: publica el estado del kiosco, de la
 * cola, de la red y de la sincronización, y lleva el latido, la comprobación
 * de vigencia y la salida de la sesión.
 *
 * [alcance] conduce todo el trabajo asíncrono del modelo (colecta del núcleo,
 * sincronización al volver la conexión, comprobaciones y salida). Por
 * defecto es el `viewModelScope`; quien necesite otro ciclo de vida le pasa
 * su propio alcance.
 */
class ModeloKiosco(
    private val nucleo: Nucleo,
    private val red: MonitorRed,
    alcance: CoroutineScope? = null,
) : ViewModel() {

    /**
     * Every launch below uses this scope, so cancelling it stops the collectors and any pending
     * check, sync or exit.
     */
    private val alcance = alcance ?: viewModelScope

    /**
     * The initial value is read synchronously so the screen has something to show before the
     * collectors deliver. The permissions flag is true only when the stored value is exactly "1",
     * so a missing key counts as not yet seen.
     */
    private val _estado = MutableStateFlow(
        EstadoPantallaKiosco(
            nucleo.kiosco.estado.value,
            enLinea = red.enLinea.value,
            permisosExplicados = nucleo.preferencias.leer(PREF_PERMISOS_KIOSCO) == "1",
        ),
    )
    val estado: StateFlow<EstadoPantallaKiosco> = _estado.asStateFlow()

    /**
     * Never reset; it is only used modulo PULSOS_POR_COMPROBACION.
     */
    private var pulsos = 0
    /**
     * Set by a manual request and consumed when the running check finishes, so a manual request
     * made during a silent check still gets that check's result shown.
     */
    private var mostrarResultado = false
    private var trabajoComprobar: Job? = null

    init {
        this.alcance.launch {
            // The kiosk field mirrors the core's state. pulso, sincronizarAhora and salir read it
            // from here rather than from the core.
            nucleo.kiosco.estado.collect { e -> _estado.update { it.copy(kiosco = e) } }
        }
        this.alcance.launch {
            nucleo.kiosco.observarCola().collect { cola ->
                // Con un kiosco activo cuentan sus propios registros que no
                // estén rechazados; sin kiosco activo, todos los pendientes.
                val propios = (nucleo.kiosco.estado.value as? EstadoKiosco.Activo)?.kioscoId
                // Example: with kiosk "A" active and a queue holding PENDIENTE for A, RECHAZADA
                // for A and PENDIENTE for B, the result is 1. With no active kiosk, the same queue
                // gives 2.
                val porEnviar = cola.count { evento ->
                    if (propios == null) evento.estado == EstadoCola.PENDIENTE
                    else evento.kioscoId == propios && evento.estado != EstadoCola.RECHAZADA
                }
                // Rejected entries are taken from the whole queue, whatever their kiosk.
                val rechazadas = cola.filter { it.estado == EstadoCola.RECHAZADA }
                _estado.update { it.copy(porEnviar = porEnviar, rechazadas = rechazadas) }
            }
        }
        this.alcance.launch {
            // Al volver la conexión, se sincroniza solo. Se arranca desde el
            // valor actual para no disparar al instanciarse.
            var anterior = red.enLinea.value
            // Only a false-to-true change triggers a sync. Repeated true values, and a first
            // emission equal to the starting value, do nothing.
            red.enLinea.collect { online ->
                _estado.update { it.copy(enLinea = online) }
                if (online && !anterior) sincronizarAhora()
                anterior = online
            }
        }
        this.alcance.launch {
            nucleo.kiosco.estadoSincronizacion.collect { s ->
                _estado.update {
                    it.copy(
                        sincronizando = s is EstadoSincronizacion.EnCurso,
                        horaInconsistente = nucleo.reloj.horaInconsistente(),
                    )
                }
            }
        }
        // Runs a silent check at creation. It sets comprobando but shows no message unless a
        // manual check is requested before it ends.
        if (nucleo.kiosco.activo) comprobar(silencioso = true)
    }

    /** Código de vinculación fechado ahora. */
    fun qr(): QrKiosco? = nucleo.kiosco.qr()

    /** Fecha y hora oficiales con las que computa el lector. */
    fun ahoraMs(): Long = nucleo.ahoraOficialMs()

    /** El latido, llamado cada [INTERVALO_PULSO_MS] con una sesión activa:
     *  sincroniza si hay pendientes y, cada [PULSOS_POR_COMPROBACION]
     *  pulsos, vigila la vigencia del kiosco. */
    fun pulso() {
        // Counted before the active-session guard, so pulses with no session also advance toward
        // the next check. With 10 per check, calls 10, 20 and so on check if the session is active
        // at that moment.
        pulsos++
        val e = _estado.value
        if (e.kiosco !is EstadoKiosco.Activo) return
        // Relies on the published porEnviar and enLinea, so it only sees what the collectors have
        // already written.
        if (e.porEnviar > 0 && e.enLinea) sincronizarAhora()
        if (pulsos % PULSOS_POR_COMPROBACION == 0) comprobar(silencioso = true)
    }

    /**
     * Sincroniza en segundo plano si hay una sesión activa; los errores se
     * ignoran. Lo usan el latido y la colecta de la red al volver la
     * conexión.
     */
    fun sincronizarAhora() {
        if (_estado.value.kiosco !is EstadoKiosco.Activo) return
        // No job is kept for this, and runCatching discards any failure, so nothing reaches the
        // screen state.
        alcance.launch { runCatching { nucleo.kiosco.sincronizar(true) } }
    }

    /**
     * Revisión manual: el resultado se muestra en la tarjeta de estado
     * aunque no cambie nada. Si ya hay una comprobación en curso, su
     * resultado se muestra al terminar.
     */
    fun comprobarAhora() = comprobar(silencioso = false)

    private fun comprobar(silencioso: Boolean) {
        // The flag is set before the busy test, so a manual request during a running check is
        // honored when that check ends.
        if (!silencioso) mostrarResultado = true
        val anterior = trabajoComprobar
        if (anterior?.isActive == true) {
            // Ya hay una comprobación corriendo; si la pidieron a mano se
            // apaga el mensaje actual para que el resultado que llegue se lea
            // como propio. No se lanza una segunda.
            if (!silencioso) _estado.update { it.copy(mensaje = null) }
            return
        }
        // A silent check keeps the current message, while a manual one clears it so the next
        // message shown is its result.
        _estado.update { it.copy(comprobando = true, mensaje = if (silencioso) it.mensaje else null) }
        trabajoComprobar = alcance.launch {
            val texto = try {
                nucleo.kiosco.comprobar()
                "El kiosco sigue activo."
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that stopping the scope does not become an error
                // message.
                throw e
            } catch (_: ErrorNucleo.KioscoRevocado) {
                // Una revocación no lleva mensaje.
                null
            } catch (e: Exception) {
                // Any other failure becomes user text through Textos.error.
                Textos.error(e)
            }
            // Read and reset together, so a later silent check does not publish. When publica is
            // false the old message stays; a revocation with publica true clears it to null.
            val publica = mostrarResultado
            mostrarResultado = false
            _estado.update {
                // El resultado solo se muestra si se pidió.
                it.copy(comprobando = false, mensaje = if (publica) texto else it.mensaje)
            }
        }
    }

    /** Cierra el panel de mensajes. */
    fun cerrarMensaje() = _estado.update { it.copy(mensaje = null) }

    /** Devuelve una rechazada a la cola tal cual. */
    fun reintentar(idCliente: String) {
        alcance.launch {
            // A failing core call is treated the same as a false result: the entry cannot be
            // retried.
            val ok = runCatching { nucleo.kiosco.reintentarRechazada(idCliente) }
                .onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
            if (!ok) _estado.update { it.copy(mensaje = "Esa checada ya no se puede reintentar.") }
        }
    }

    /** Borra una rechazada sin enviarla. */
    fun descartar(idCliente: String) {
        // Errors are discarded; the rejected list changes only through the queue collector.
        alcance.launch { runCatching { nucleo.kiosco.descartarRechazada(idCliente) } }
    }

    /** Actualiza el estado publicado de la fijación a nivel sistema. */
    fun fijada(f: FijacionKiosco) = _estado.update { it.copy(fijacion = f) }

    /** Registra que la secuencia de permisos ya se vio y no debe repetirse
     *  al reabrir la app. */
    fun permisosVistos() {
        // Stored as "1" to match the test made when building the initial state.
        nucleo.preferencias.guardar(PREF_PERMISOS_KIOSCO, "1")
        _estado.update { it.copy(permisosExplicados = true) }
    }

    /** Borra la marca para que la secuencia de permisos vuelva a mostrarse;
     *  se llama al salir del kiosco. */
    private fun olvidarPermisos() {
        nucleo.preferencias.guardar(PREF_PERMISOS_KIOSCO, null)
    }

    /** Cierra la sesión y llama a [alSalir]. Sin registros por enviar sale
     *  directo; con registros por enviar pide confirmación. */
    fun salir(alSalir: () -> Unit) {
        // Also refuses while an exit is already running, so repeated taps start at most one exit
        // coroutine.
        if (_estado.value.kiosco is EstadoKiosco.Activo || _estado.value.saliendo) return
        // Clears any earlier confirmation list before asking the core again.
        _estado.update { it.copy(saliendo = true, confirmarBorrado = null) }
        alcance.launch {
            try {
                val pendientes = nucleo.kiosco.sinEnviar()
                // The unsent list is kept as confirmarBorrado, and confirmarBorrado later passes
                // its size to the core.
                if (pendientes.isNotEmpty()) {
                    // Hay registros sin subir: hay que pedir confirmación.
                    _estado.update { it.copy(saliendo = false, confirmarBorrado = pendientes) }
                    return@launch
                }
                // The permissions mark is cleared and alSalir called only after the core exit
                // succeeds. On failure, saliendo is reset and the error text is shown.
                nucleo.kiosco.salir()
                olvidarPermisos()
                alSalir()
            } catch (c: CancellationException) { throw c } catch (e: Exception) {
                _estado.update { it.copy(mensaje = Textos.error(e), saliendo = false) }
            }
        }
    }

    /** El "salir y borrar" confirmado: borra los registros aún no enviados
     *  indicando cuántos se vieron y llama a [alSalir].
     *  Si el núcleo responde [ErrorNucleo.KioscoConPendientes], se vuelve a
     *  intentar la salida con la lista fresca. */
    fun confirmarBorrado(alSalir: () -> Unit) {
        // Without a stored list there is nothing to confirm, so the call does nothing.
        val pendientes = _estado.value.confirmarBorrado ?: return
        if (_estado.value.saliendo) return
        _estado.update { it.copy(saliendo = true, confirmarBorrado = null) }
        alcance.launch {
            try {
                // Passes how many unsent records the user saw, for example 3 if the summary listed
                // three.
                nucleo.kiosco.salir(pendientes.size)
                olvidarPermisos()
                alSalir()
            } catch (c: CancellationException) { throw c } catch (e: ErrorNucleo.KioscoConPendientes) {
                // saliendo is reset first so that salir's guard lets it through. salir then
                // fetches the fresh list and stores it for a new confirmation.
                _estado.update { it.copy(saliendo = false) }
                salir(alSalir)
            } catch (e: Exception) {
                _estado.update { it.copy(mensaje = Textos.error(e), saliendo = false) }
            }
        }
    }

    /** El "cancelar" del resumen de borrado: vuelve al kiosco intacto. */
    fun cancelarBorrado() = _estado.update { it.copy(confirmarBorrado = null) }

    /**
     * The two timing constants are only declared here; whoever drives pulso and shows the QR uses
     * them.
     */
    companion object {
        /** Intervalo del latido mientras el kiosco está activo. */
        const val INTERVALO_PULSO_MS = 30_000L

        /** Cada cuántos pulsos se comprueba la vigencia del kiosco. */
        const val PULSOS_POR_COMPROBACION = 10

        /** Tiempo visible del QR. */
        const val QR_VISIBLE_MS = 60_000L

        /** Clave de preferencia que guarda si la secuencia inicial de
         *  permisos del kiosco ya se mostró. */
        internal const val PREF_PERMISOS_KIOSCO = "kiosco_permisos_explicados"
    }
}
