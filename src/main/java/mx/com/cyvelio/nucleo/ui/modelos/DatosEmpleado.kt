/*
 * Keeps the signed-in employee's data as read-only StateFlows that Nucleo fills. cargar runs one
 * job that adds any postponed consent, shows the saved Yo if nothing is in memory, then refreshes
 * from the server and calls prepararRostro. cargarPendientes and cargarAusencias each run one
 * background job, and a new call cancels the previous one. Every result is checked against the
 * session's current employee id before it is stored. cambioDeEmpleado cancels all jobs and clears
 * every flow and both document sets, so the sets keep their filtering across reloads only while
 * the employee stays the same.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.api.RespuestaActivacion
import mx.com.cyvelio.nucleo.api.Yo
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.ui.textos.Textos
import mx.com.cyvelio.nucleo.ui.textos.fechaLocal
import mx.com.cyvelio.nucleo.ui.textos.zonaHoraria

/**
 * Los datos del empleado que ahora inicia sesión.
 *
 * Expone el resultado de [Nucleo.yo]: el [Yo], su foto, su estado de carga y
 * los documentos legales pendientes de aceptar. Mantiene dos
 * invariantes que la vista no podría mantener sola:
 *
 *  - **Un `Yo` pertenece a un solo empleado.** Al cambiar de empleado se
 *    descarta toda la información anterior, en memoria.
 *  - **Posponer un documento no quita su bloqueo.** El backend lo devuelve de
 *    nuevo. El filtro vive aquí y sobrevive a las recargas.
 */
class DatosEmpleado(
    private val nucleo: Nucleo,
    private val alcance: CoroutineScope,
) {
    private val _yo = MutableStateFlow<Yo?>(null)
    val yo: StateFlow<Yo?> = _yo.asStateFlow()

    /**
     * Moves from Inactiva to Cargando, then to Lista or Error inside refrescar. Only
     * cambioDeEmpleado sets it back to Inactiva.
     */
    private val _carga = MutableStateFlow<CargaYo>(CargaYo.Inactiva)
    val carga: StateFlow<CargaYo> = _carga.asStateFlow()

    /**
     * Documentos legales que faltan por aceptar, **ya filtrados** por los
     * documentos aceptados en esta sesión y por los pospuestos: el backend
     * vuelve a devolver el documento después de que la empleada lo pospone.
     */
    private val _documentosPendientes = MutableStateFlow<List<DocumentoLegal>?>(null)
    /**
     * A null value means the list is not known yet. An empty list means there is nothing left to
     * accept.
     */
    val documentosPendientes: StateFlow<List<DocumentoLegal>?> = _documentosPendientes.asStateFlow()

    /** La marca de la última checada hecha en este dispositivo. Para el recuadro local. */
    private val _ultimaLocal = MutableStateFlow<UltimaLocal?>(null)
    val ultimaLocal: StateFlow<UltimaLocal?> = _ultimaLocal.asStateFlow()

    /**
     * Lo que la empleada puede atender: ajustes a los que aún puede responder
     * y horarios por confirmar. `null` mientras no se ha consultado.
     */
    private val _pendientes = MutableStateFlow<PendientesEmpleado?>(null)
    val pendientes: StateFlow<PendientesEmpleado?> = _pendientes.asStateFlow()

    /** Saldo, ausencias, festivos y solicitudes por autorizar. */
    private val _ausencias = MutableStateFlow<ResumenAusencias?>(null)
    val ausencias: StateFlow<ResumenAusencias?> = _ausencias.asStateFlow()

    /**
     * Ids the employee accepted or postponed in this session. aplicar removes them from every Yo
     * it receives, and only cambioDeEmpleado empties them.
     */
    private val aceptados = mutableSetOf<String>()
    private val pospuestos = mutableSetOf<String>()

    /**
     * Starts with the session's employee id, so a first cambioDeEmpleado call with that same id
     * keeps the loaded state.
     */
    private val empleadoActual =
        MutableStateFlow(nucleo.sesion.actual()?.empleado?.id)

    /**
     * These handles let cargar skip while its job is running and let cambioDeEmpleado cancel work
     * for the previous account.
     */
    private var trabajo: Job? = null
    private var trabajoPendientes: Job? = null
    private var trabajoAusencias: Job? = null

    /** Carga la foto guardada y actualiza desde el servidor. Idempotente. */
    fun cargar() {
        // Returns early while a load is still active. Once that load finishes, a new call starts
        // another one.
        if (trabajo?.isActive == true) return
        trabajo = alcance.launch {
            // Added before aplicar runs so that the postponed document is already filtered out of
            // the first list.
            nucleo.rostro.consentimientoPospuesto()?.let { pospuestos.add(it) }
            // The saved copy is shown only when nothing is in memory yet, and the network result
            // replaces it later.
            if (_yo.value == null) {
                nucleo.yoGuardado()?.let(::aplicar)
            }
            refrescar()
            // Runs after refrescar, whether or not the refresh succeeded.
            nucleo.prepararRostro()
        }
    }

    /**
     * Actualiza los datos. Devuelve `false` si no hay sesión o si la consulta
     * falló.
     */
    suspend fun refrescar(): Boolean {
        // With no session, returns without touching carga.
        nucleo.sesion.actual() ?: return false
        _carga.value = CargaYo.Cargando
        return try {
            aplicar(nucleo.yo())
            _carga.value = CargaYo.Lista
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The error keeps its message and notes whether the cause was a lost connection.
            _carga.value = CargaYo.Error(Textos.error(e), e is ErrorNucleo.SinConexion)
            // Only a null list becomes empty, so the screen does not wait forever. A list that was
            // already shown stays as it is.
            _documentosPendientes.update { it ?: emptyList() }
            false
        }
    }

    /**
     * Carga en segundo plano lo que la empleada puede atender: ajustes y
     * horarios. No bloquea la pantalla y, si falla, simplemente no muestra
     * tarjeta.
     *
     * Un solo trabajo a la vez: llamarlo dos veces cancela el primero, para que
     * una respuesta vieja no pise a una nueva.
     */
    fun cargarPendientes() {
        trabajoPendientes?.cancel()
        trabajoPendientes = alcance.launch { refrescarPendientes() }
    }

    /** Devuelve si la consulta se completó. */
    suspend fun refrescarPendientes(): Boolean {
        val guardada = nucleo.sesion.actual() ?: return false
        // A session without a refresh token is treated the same as having no session.
        val id = guardada.takeIf { it.refreshToken != null }?.empleado?.id ?: return false
        return try {
            // Dos llamadas sobre datos distintos: la de ajustes trae si aún se
            // puede responder cada cambio; la de semanas trae lo pendiente de
            // confirmar.
            val ajustes = nucleo.misAjustes(true)
            // The two calls run one after the other. If either one fails, both results are dropped
            // in the catch below.
            val semanas = nucleo.misSemanas()

            // Si entre medio se cerró sesión o se cambió de cuenta, lo que llegó
            // ya no corresponde a nadie.
            if (nucleo.sesion.actual()?.empleado?.id == id) {
                _pendientes.value = PendientesEmpleado(
                    ajustes = ajustes.ajustes.count { it.puedeResponder },
                    masAjustes = ajustes.siguienteCursor != null,
                    semanas = semanas.semanas.filter { it.porConfirmar },
                )
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Lo pendiente es secundario: un fallo no cuenta como pérdida de
            // conexión y la pantalla se queda como está.
            false
        }
    }

    /**
     * Carga en segundo plano la información de vacaciones. Igual que
     * [cargarPendientes]: no bloquea la pantalla y, si falla, la sección queda
     * vacía. Un solo trabajo a la vez.
     */
    fun cargarAusencias() {
        trabajoAusencias?.cancel()
        trabajoAusencias = alcance.launch { refrescarAusencias() }
    }

    /**
     * Las tres consultas de vacaciones por separado, en paralelo.
     *
     * No se piden en una sola: así el fallo de uno no deja sin las demás. Si
     * las tres fallan, no hay tarjeta; si falla una, se muestran las otras dos.
     */
    suspend fun refrescarAusencias(): Boolean {
        val guardada = nucleo.sesion.actual() ?: return false
        val id = guardada.takeIf { it.refreshToken != null }?.empleado?.id ?: return false

        // coroutineScope waits for all three requests. intento turns each failure into null, so
        // one failure does not cancel the other two.
        val (saldo, ausencias, solicitudes) = coroutineScope {
            val s = async { intento { nucleo.ausencias.saldo() } }
            val a = async { intento { nucleo.ausencias.misAusencias() } }
            val q = async { intento { nucleo.ausencias.misSolicitudes(soloPendientes = true, limite = LIMITE_POR_AUTORIZAR) } }
            Triple(s.await(), a.await(), q.await())
        }
        // When all three fail, the previous summary stays in place.
        if (saldo == null && ausencias == null && solicitudes == null) return false

        // Si entre medio se cambió de cuenta, lo que llegó ya no aplica.
        if (nucleo.sesion.actual()?.empleado?.id != id) return false

        // Fecha de hoy del servidor o, si no llegó, según la hora oficial en la
        // zona de la empleada, para filtrar festivos ya pasados.
        val actual = _ausencias.value
        // The filters below compare dates as strings. hoy and the backend dates must use the same
        // format for >= to order them correctly.
        val hoy = saldo?.hoy ?: fechaLocal(nucleo.ahoraOficialMs(), zonaDelEmpleado()).toString()

        // Each field falls back to the previous summary when its own request failed. For example,
        // if only saldo fails, the old saldo is kept next to the new holidays.
        _ausencias.value = ResumenAusencias(
            saldo = saldo ?: actual?.saldo,
            // Si no llegó el endpoint, no se borran los festivos anteriores:
            // sería perder información que sigue siendo válida.
            proximosFestivos = ausencias?.festivos
                ?.filter { it.fecha >= hoy }
                ?.sortedBy { it.fecha }
                ?: actual?.proximosFestivos
                ?: emptyList(),
            // Pendientes: la primera página de las solicitudes por autorizar. Si
            // no llegó, se recurre al conteo de ausencias en estado pendiente.
            porAutorizar = solicitudes?.solicitudes?.size
                ?: ausencias?.ausencias?.count { it.estado == "pendiente" }
                ?: actual?.porAutorizar,
            masPorAutorizar = solicitudes?.siguienteCursor != null,
            // Las que aún no han terminado: aprobadas cuyo último día no ha
            // pasado, incluido el día de hoy.
            proximas = ausencias?.ausencias
                ?.filter { it.estado == "aprobada" && (it.vigenteHasta ?: it.hasta) >= hoy }
                ?.sortedBy { it.desde }
                ?: actual?.proximas
                ?: emptyList(),
            hoy = hoy,
        )
        return true
    }

    /**
     * Zona horaria de la empleada, la de su sucursal; si no aparece, la de la
     * primera sucursal. Sin sucursal en la respuesta cae a la zona por defecto.
     */
    fun zonaDelEmpleado(): TimeZone {
        // Without a Yo, the default zone is used.
        val yo = _yo.value ?: return zonaHoraria(null)
        val sucursal = yo.sucursales?.firstOrNull { it.id == yo.empleado.sucursalId }
            ?: yo.sucursales?.firstOrNull()
        return zonaHoraria(sucursal?.zonaHoraria)
    }

    /**
     * Una consulta que no debe tumbar las demás: si falla, no hay tarjeta de
     * esa sección. Se traga el error porque la información es secundaria y no
     * cuenta como caída de conexión.
     */
    private suspend fun <T> intento(bloque: suspend () -> T): T? = try {
        bloque()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /** Cuántas solicitudes por autorizar se piden en la primera página. */
    companion object {
        /**
         * Only the size of the first page is counted, and the next cursor only says whether more
         * entries exist.
         */
        const val LIMITE_POR_AUTORIZAR = 20
    }

    /** Al iniciar sesión: ya sabemos quién es. */
    fun alActivar(r: RespuestaActivacion) {
        // The reset runs first so it cannot erase the new list. If the employee did not change,
        // the postponed ids from this session are still filtered out.
        cambioDeEmpleado(r.empleado.id)
        _documentosPendientes.value = r.documentos.filterNot { it.id in pospuestos }
        cargar()
    }

    /**
     * Detecta cambio de empleado y limpia en memoria todo lo de la cuenta
     * anterior.
     */
    fun cambioDeEmpleado(empleadoId: String?) {
        // Swaps in the new id and returns the old one in a single step. Calling again with the
        // same id does nothing.
        val anterior = empleadoActual.getAndUpdate { empleadoId }
        if (anterior == empleadoId) return

        // Jobs are cancelled before the flows are cleared, so a running job does not store data
        // for the previous account.
        trabajo?.cancel()
        trabajoPendientes?.cancel()
        trabajoAusencias?.cancel()
        _yo.value = null
        _pendientes.value = null
        _ausencias.value = null
        _ultimaLocal.value = null
        _carga.value = CargaYo.Inactiva
        _documentosPendientes.value = null
        aceptados.clear()
        pospuestos.clear()
    }

    /**
     * Accepting a document also removes it from pospuestos, so it is treated only as accepted. A
     * null list stays null.
     */
    fun documentoAceptado(id: String) {
        aceptados.add(id)
        pospuestos.remove(id)
        _documentosPendientes.update { lista -> lista?.filterNot { it.id == id } }
    }

    /**
     * The document is hidden now, and aplicar keeps it hidden when the backend returns it again.
     */
    fun documentoPospuesto(id: String) {
        pospuestos.add(id)
        _documentosPendientes.update { lista -> lista?.filterNot { it.id == id } }
    }

    /** Recuerda en local la hora de la última checada registrada o guardada. */
    fun registrarChecada(r: ResultadoChecar) {
        // With no session, no mark is recorded.
        val empleadoId = nucleo.sesion.actual()?.empleado?.id ?: return
        // If the moment is null, either because the result was rejected or because parsing
        // returned null, the previous mark is kept.
        val momento = when (r) {
            is ResultadoChecar.Registrada -> IsoUtc.parsear(r.horaOficial)
            is ResultadoChecar.Guardada -> IsoUtc.parsear(r.horaDispositivo)
            // Una rechazada no deja marca local.
            is ResultadoChecar.Rechazada -> null
        } ?: return
        // Stores the employee id together with the mark.
        _ultimaLocal.value = UltimaLocal(empleadoId, r.tipo, momento)
    }

    /**
     * Stores the Yo and rebuilds the pending list from it. Documents that were accepted or
     * postponed are left out.
     */
    private fun aplicar(yo: Yo) {
        // Defensa: por si llegó un Yo que alcanzó a pedirse antes del cambio.
        if (nucleo.sesion.actual()?.empleado?.id != yo.empleado.id) return
        _yo.value = yo
        _documentosPendientes.value = yo.documentosPendientes.filterNot {
            it.id in aceptados || it.id in pospuestos
        }
    }
}
