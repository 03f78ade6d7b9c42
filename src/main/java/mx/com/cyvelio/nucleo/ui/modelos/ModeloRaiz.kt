/*
 * Works out which navigation stage the app shows by merging eleven sources into one Entradas
 * snapshot and passing it through calcular: the employee session, the employer session, the kiosk
 * state, the chosen profile, pending legal documents and several UI flags. Public methods called
 * by screens only change the private MutableStateFlows or save a preference. They never set the
 * stage directly, so every transition goes through calcular's fixed precedence. Collectors started
 * in init react to incoming links, session loss, kiosk pairing and notices by adjusting the same
 * flags. The chosen profile and the permissions flag are kept in nucleo.preferencias, so they
 * survive a restart.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.api.RespuestaActivacion
import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.patron.EstadoSesionPatron
import mx.com.cyvelio.nucleo.push.DestinoAviso
import mx.com.cyvelio.nucleo.sesion.EstadoSesion
import mx.com.cyvelio.nucleo.ui.plataforma.BuzonAvisos
import mx.com.cyvelio.nucleo.ui.plataforma.BuzonEnlaces

/**
 * Decide qué etapa de navegación se muestra a partir de las sesiones del empleado y del
 * patrón, el estado del kiosco y las elecciones del usuario.
 */
class ModeloRaiz(
    internal val nucleo: Nucleo,
    internal val buzon: BuzonEnlaces,
    alcance: CoroutineScope? = null,
    private val avisos: BuzonAvisos = BuzonAvisos(),
) : ViewModel() {

    /**
     * With no scope passed in, viewModelScope is used. The init collectors and the Eagerly-shared
     * stateIn flows all run in this scope, so they stop when it is cancelled.
     */
    private val alcance = alcance ?: viewModelScope

    /** Activación pedida, con el enlace de invitación si lo hay. */
    internal data class Solicitud(val enlace: String?)

    /**
     * Exposes the same DatosEmpleado instance whose pending documents drive the Documentos and
     * Principal stages.
     */
    internal val datos = DatosEmpleado(nucleo, this.alcance)

    /**
     * Null means no employee activation is open. A value whose enlace is null means activation was
     * opened without an invitation link.
     */
    internal val solicitud = MutableStateFlow<Solicitud?>(null)

    // "Soy patrón" levanta el flujo de acceso sobre la bienvenida (ver Etapa.AccesoPatron).
    internal val accesoPatron = MutableStateFlow(false)

    /** Pantalla de emparejamiento del kiosco, sobre la bienvenida. */
    private val configurandoKiosco = MutableStateFlow(false)
    /**
     * Only sets the flag. Stage precedence in calcular still puts an already configured kiosk
     * above ConfigurarKiosco.
     */
    fun configurarKiosco() { configurandoKiosco.value = true }
    fun cancelarConfigurarKiosco() { configurandoKiosco.value = false }
    /**
     * Same effect as cancelling. Once pairing changes nucleo.kiosco.estado, calcular returns
     * Etapa.Kiosco regardless of this flag.
     */
    fun kioscoEmparejado() { configurandoKiosco.value = false }

    /** El usuario eligió entrar como patrón. */
    fun soyPatron() { accesoPatron.value = true }

    /** Abre la activación del empleado sin enlace de invitación. */
    fun soyEmpleado() { solicitud.value = Solicitud(enlace = null) }

    /** El acceso patrón terminó: queda elegido el perfil patrón. */
    fun accesoPatronTerminado() {
        // Clearing acceso first lets the stage fall through to the profile branch, where the saved
        // PATRON choice is then applied.
        accesoPatron.value = false
        correoSugerido.value = null
        elegirPerfil(Perfil.PATRON)
    }

    /** El patrón confirmó su registro (ver Etapa.ConfirmarRegistro): entra al perfil patrón. */
    fun registroConfirmado() {
        // Clearing the confirmation is required, because a non-null confirmacionRegistro outranks
        // every stage except the two kiosk ones.
        confirmacionRegistro.value = null
        correoSugerido.value = null
        accesoPatron.value = false
        elegirPerfil(Perfil.PATRON)
    }

    /** Tras el registro, abre el acceso patrón con el correo sugerido. */
    fun iniciarSesionTrasRegistro(correo: String?) {
        // The confirmation is dropped so that the AccesoPatron stage can show. The suggested email
        // is prefilled unless an expired employer session supplies its own email, which takes
        // priority in calcular.
        confirmacionRegistro.value = null
        correoSugerido.value = correo
        accesoPatron.value = true
    }

    /** Vuelve a abrir el acceso patrón sin correo sugerido. */
    fun registrarDeNuevo() {
        // Same as iniciarSesionTrasRegistro but with no email proposed.
        confirmacionRegistro.value = null
        correoSugerido.value = null
        accesoPatron.value = true
    }

    /** Sale de la confirmación del registro. */
    fun cancelarConfirmarRegistro() {
        // Only the confirmation is cleared. acceso and the chosen profile stay as they were, so
        // the stage falls back to whatever they produce.
        confirmacionRegistro.value = null
    }

    /** Cancelar el acceso: el perfil previo sigue en rigor, o queda solo la bienvenida. */
    fun cancelarAccesoPatron() {
        // Closing the flag returns the stage to the profile-based result. If no session exists,
        // that result is Bienvenida.
        accesoPatron.value = false
        correoSugerido.value = null
        // Descarta los avisos pendientes dirigidos al patrón.
        avisos.descartarSi { it.paraPatron }
        // Una sesión de patrón vencida se olvida al cancelar.
        if (nucleo.patron.estado.value is EstadoSesionPatron.Vencida) {
            // Forgetting runs as a coroutine, so the employer state may still read Vencida right
            // after this method returns.
            alcance.launch { nucleo.patron.olvidarSesion() }
        }
        // Con sesión de empleado se vuelve a su perfil; sin activar queda la bienvenida.
        if (nucleo.estadoSesion.value !is EstadoSesion.SinActivar) elegirPerfil(Perfil.EMPLEADO)
    }

    /**
     * Hands the response to datos, closes the activation and persists the EMPLEADO profile. The
     * order does not change the final stage, since all inputs are recombined.
     */
    fun activacionTerminada(r: RespuestaActivacion) {
        datos.alActivar(r)
        solicitud.value = null
        elegirPerfil(Perfil.EMPLEADO)
    }

    /**
     * Unlike activacionTerminada, the request stays open and the profile is untouched, so the
     * Activacion stage remains on screen.
     */
    fun empleadoAgregado(r: RespuestaActivacion) {
        datos.alActivar(r)
    }

    /**
     * Dropping the request lets calcular fall through to the access flag or the profile branch.
     */
    fun cancelarActivacion() {
        solicitud.value = null
    }

    /**
     * Replaces any request that carried a link with one without a link, keeping the Activacion
     * stage but discarding the invitation.
     */
    fun activarConOtraInvitacion() {
        solicitud.value = Solicitud(enlace = null)
    }

    /**
     * Persists the same "1" marker that permisosExplicados compares against at construction. The
     * in-memory flag is also set, so the Permisos stage is left immediately.
     */
    fun permisosVistos() {
        nucleo.preferencias.guardar(PREF_PERMISOS, "1")
        permisosExplicados.value = true
    }

    fun documentoAceptado(d: DocumentoLegal) {
        datos.documentoAceptado(d.id)
    }

    fun documentoPospuesto(d: DocumentoLegal) {
        datos.documentoPospuesto(d.id)
    }

    /** Guarda el perfil elegido en las preferencias y lo aplica. */
    fun elegirPerfil(p: Perfil) {
        // Stores the enum name, which leerPerfil maps back. Renaming a Perfil constant makes an
        // old stored value read back as null.
        nucleo.preferencias.guardar(PREF_PERFIL, p.name)
        perfilElegido.value = p
    }

    /**
     * Backed by BuzonAvisos.pendiente, which an init collector also watches to open employer
     * access.
     */
    val avisoPendiente: StateFlow<DestinoAviso?>
        get() = avisos.pendiente

    /**
     * Takes the pending notice whatever its target. The two variants below filter by paraPatron.
     */
    fun tomarAviso(): DestinoAviso? = avisos.tomar()

    /** Toma el aviso solo si no es para el patrón. */
    fun tomarAvisoEmpleado(): DestinoAviso? = avisos.tomarSi { !it.paraPatron }

    /** Toma el aviso solo si es para el patrón y es una aprobación. */
    fun tomarAvisoPatron(): DestinoAviso.Aprobacion? =
        avisos.tomarSi { it.paraPatron } as? DestinoAviso.Aprobacion

    /**
     * Any kiosk state other than SinConfigurar counts as kiosk mode. It is read at call time, not
     * observed.
     */
    internal val esKiosco: Boolean
        get() = nucleo.kiosco.estado.value !is EstadoKiosco.SinConfigurar

    /**
     * Read once at construction. Only the exact stored string "1" counts as already explained, and
     * a missing value gives false.
     */
    private val permisosExplicados = MutableStateFlow(
        nucleo.preferencias.leer(PREF_PERMISOS) == "1",
    )

    /** Correo de un registro de patrón pendiente de confirmar (ver Etapa.ConfirmarRegistro). */
    internal val confirmacionRegistro = MutableStateFlow<String?>(null)
    /** Correo que se propone en el acceso patrón. */
    private val correoSugerido = MutableStateFlow<String?>(null)

    /**
     * Snapshot of every input calcular and efectivo need. The field order must match both the list
     * order in entradas and entradasActuales.
     */
    private data class Entradas(
        val sesion: EstadoSesion,
        val patron: EstadoSesionPatron,
        val perfil: Perfil?,
        val solicitud: Solicitud?,
        val acceso: Boolean,
        val permisos: Boolean,
        val documentos: List<DocumentoLegal>?,
        val kiosco: EstadoKiosco,
        val configurandoKiosco: Boolean,
        val confirmacionRegistro: String?,
        val correoSugerido: String?,
    )

    internal val perfilElegido = MutableStateFlow(leerPerfil())

    /**
     * A missing preference, or a stored name that matches no Perfil entry, gives null, meaning no
     * choice.
     */
    private fun leerPerfil(): Perfil? =
        nucleo.preferencias.leer(PREF_PERFIL)?.let { guardado -> Perfil.entries.find { it.name == guardado } }

    /**
     * combine over a list emits an Array<Any?> in list order, so each index cast depends on the
     * position in listOf. Adding an input means updating the list, the indices and Entradas
     * together.
     */
    @Suppress("UNCHECKED_CAST")
    private val entradas: Flow<Entradas> = combine(
        listOf<Flow<Any?>>(
            nucleo.estadoSesion, nucleo.patron.estado, perfilElegido,
            solicitud, accesoPatron, permisosExplicados, datos.documentosPendientes, nucleo.kiosco.estado,
            configurandoKiosco, confirmacionRegistro, correoSugerido,
        ),
    ) { valores ->
        Entradas(
            valores[0] as EstadoSesion,
            valores[1] as EstadoSesionPatron,
            valores[2] as Perfil?,
            valores[3] as Solicitud?,
            valores[4] as Boolean,
            valores[5] as Boolean,
            valores[6] as List<DocumentoLegal>?,
            valores[7] as EstadoKiosco,
            valores[8] as Boolean,
            valores[9] as String?,
            valores[10] as String?,
        )
    }

    /** Etapa actual, recalculada con cada cambio de las entradas. */
    val etapa: StateFlow<Etapa> =
        entradas.map { calcular(it) }.stateIn(this.alcance, SharingStarted.Eagerly, calcular(entradasActuales()))

    /** Perfil efectivo junto con el estado de ambas sesiones. */
    val perfiles: StateFlow<Perfiles> =
        entradas.map { e -> Perfiles(efectivo(e), e.sesion, e.patron) }
            .stateIn(
                this.alcance,
                SharingStarted.Eagerly,
                entradasActuales().let { e -> Perfiles(efectivo(e), e.sesion, e.patron) },
            )

    /**
     * Reads the current value of each source synchronously. This gives etapa and perfiles a
     * correct initial value before combine first emits.
     */
    private fun entradasActuales() = Entradas(
        nucleo.estadoSesion.value, nucleo.patron.estado.value,
        perfilElegido.value, solicitud.value, accesoPatron.value, permisosExplicados.value,
        datos.documentosPendientes.value, nucleo.kiosco.estado.value, configurandoKiosco.value,
        confirmacionRegistro.value, correoSugerido.value,
    )

    init {
        // Un enlace recibido abre la activación o la confirmación del registro, salvo en kiosco.
        this.alcance.launch {
            // A link that arrives in kiosk mode is taken from the mailbox but does not open
            // anything.
            buzon.pendiente.collect(ColectorEnlaces(this@ModeloRaiz))
        }

        // Cada cambio de empleado llega a los datos, que se cargan si hay empleado activo.
        this.alcance.launch {
            FlujoIdEmpleado(nucleo.estadoSesion).distinctUntilChanged().collect(ColectorCambioEmpleado(this@ModeloRaiz))
        }

        // Con cada dispositivo activo se vuelve a registrar el push.
        this.alcance.launch {
            ModeloRaizSesionMapFlow(nucleo.estadoSesion).filterNotNull().distinctUntilChanged()
                .collect(ModeloRaizSesionCollector(this@ModeloRaiz))
        }

        // Mientras la sesión del empleado o la del kiosco no esté disponible, se relee con espera
        // creciente. collectLatest cancels a retry loop as soon as the state changes.
        this.alcance.launch {
            nucleo.estadoSesion.collectLatest { reintentarSesion(this@ModeloRaiz, it) }
        }
        this.alcance.launch {
            nucleo.kiosco.estado.collectLatest { reintentarKiosco(this@ModeloRaiz, it) }
        }

        // Al configurarse el kiosco se olvida la huella del patrón en este teléfono.
        this.alcance.launch {
            FlujoVerdadero(FlujoNoSinConfigurar(nucleo.kiosco.estado).distinctUntilChanged())
                .collect(ColectorOlvidoHuella(this@ModeloRaiz))
        }

        // Con el kiosco configurado no se conserva una sesión de patrón vencida.
        this.alcance.launch {
            // Checks the employer state only when the kiosk state emits. The employer state is
            // read at that moment, not observed.
            nucleo.kiosco.estado.collectLatest { estado ->
                if (estado !is EstadoKiosco.SinConfigurar &&
                    nucleo.patron.estado.value is EstadoSesionPatron.Vencida
                ) {
                    nucleo.patron.olvidarSesion()
                }
            }
        }

        // Al configurarse el kiosco se cierran los flujos abiertos sobre la bienvenida.
        this.alcance.launch {
            // Mapping to a boolean and removing repeats makes the reset run once per transition
            // into a configured kiosk, including at start if one is already configured.
            nucleo.kiosco.estado
                .map { it !is EstadoKiosco.SinConfigurar }
                .distinctUntilChanged()
                .filter { it }
                .collect {
                    // configurandoKiosco is not reset here. calcular returns Kiosco ahead of it
                    // anyway.
                    solicitud.value = null
                    accesoPatron.value = false
                    confirmacionRegistro.value = null
                }
        }

        // Si se pierde la sesión del empleado, se olvida la elección del perfil empleado.
        this.alcance.launch {
            // Acts only when the SinActivar state changes. A saved PATRON choice is kept, while
            // EMPLEADO is cleared.
            nucleo.estadoSesion
                .map { it is EstadoSesion.SinActivar }
                .distinctUntilChanged()
                .collect { sinActivar ->
                    if (sinActivar && perfilElegido.value == Perfil.EMPLEADO) perfilElegido.value = null
                }
        }

        // Un empleado activo sin perfil elegido queda en el perfil empleado.
        this.alcance.launch {
            // Fires for each distinct employee of an Activa session. It only fills an empty choice
            // and never overrides PATRON.
            nucleo.estadoSesion
                .map { (it as? EstadoSesion.Activa)?.empleado }
                .distinctUntilChanged()
                .filterNotNull()
                .collect {
                    if (perfilElegido.value == null) perfilElegido.value = Perfil.EMPLEADO
                }
        }

        // Un aviso lleva al perfil al que va dirigido; sin sesión de patrón abre el acceso patrón.
        this.alcance.launch {
            // Works together with cancelarAccesoPatron, which discards employer-directed notices
            // when access is closed.
            avisos.pendiente.filterNotNull().collect(ModeloRaizAvisoCollector(this@ModeloRaiz))
        }
    }

    /**
     * Perfil en rigor: el elegido si su sesión existe; si no, el empleado con sesión, luego el
     * patrón con sesión; sin ninguna, null.
     */
    private fun efectivo(e: Entradas): Perfil? {
        // True when the employee is not activated. Every other employee state
        // counts as a session for the profile decision.
        val sinSesionEmpleado = e.sesion is EstadoSesion.SinActivar
        // True only for SinSesion. Both Activa and Vencida employer states count as having a
        // session.
        val sinSesionPatron = e.patron is EstadoSesionPatron.SinSesion
        // Example: a saved PATRON choice with the employer at SinSesion and an Activa employee
        // skips the first two arms and returns EMPLEADO. If the employee is SinActivar and the
        // employer SinSesion, the result is null.
        return when {
            e.perfil == Perfil.PATRON && !sinSesionPatron -> Perfil.PATRON
            e.perfil == Perfil.EMPLEADO && !sinSesionEmpleado -> Perfil.EMPLEADO
            !sinSesionEmpleado -> Perfil.EMPLEADO
            !sinSesionPatron -> Perfil.PATRON
            else -> null
        }
    }

    /**
     * Precedence is kiosk, then pairing screen, registration confirmation, employee activation,
     * employer access, then the profile stage. The first one that applies wins.
     */
    private fun calcular(e: Entradas): Etapa {
        if (e.kiosco !is EstadoKiosco.SinConfigurar) return Etapa.Kiosco

        if (e.configurandoKiosco) return Etapa.ConfigurarKiosco

        val patron = e.patron

        // Registro por confirmar: se muestra el negocio, o el correo si no hay negocio.
        e.confirmacionRegistro?.let { confirmacion ->
            val negocio = when (patron) {
                is EstadoSesionPatron.Activa ->
                    patron.empresa?.nombre ?: patron.email.takeIf { it.isNotBlank() }
                is EstadoSesionPatron.Vencida ->
                    patron.negocio ?: patron.email.takeIf { it.isNotBlank() }
                // With no employer session, no business name is available, so only the
                // confirmation email is passed.
                EstadoSesionPatron.SinSesion -> null
            }
            return Etapa.ConfirmarRegistro(confirmacion, negocio)
        }

        // Activación del empleado en curso.
        val solicitud = e.solicitud
        // The current employee is passed only for an Activa session. Any other state gives null.
        if (solicitud != null) {
            val empleado = (e.sesion as? EstadoSesion.Activa)?.empleado
            return Etapa.Activacion(solicitud.enlace, empleado, true)
        }

        // Acceso patrón abierto sobre la bienvenida.
        if (e.acceso) {
            // An expired session supplies the email and marks the access as a renewal. Otherwise
            // correoSugerido is used, which may be null.
            val vencida = patron as? EstadoSesionPatron.Vencida
            return Etapa.AccesoPatron(
                vencida?.email ?: e.correoSugerido,
                vencida != null,
                e.sesion is EstadoSesion.Activa || e.sesion is EstadoSesion.Vencida,
                e.sesion is EstadoSesion.SinActivar,
            )
        }

        // No effective profile means neither session exists, so the welcome stage is shown.
        val perfil = efectivo(e) ?: return Etapa.Bienvenida

        return when (perfil) {
            Perfil.EMPLEADO -> {
                when (val sesion = e.sesion) {
                    EstadoSesion.SinActivar -> Etapa.Bienvenida
                    // The session is still unknown; the retry loop in init keeps rereading it.
                    EstadoSesion.NoDisponible -> Etapa.Cargando
                    is EstadoSesion.Vencida -> Etapa.SesionTerminada(sesion.empleado, sesion.empresa)
                    is EstadoSesion.Activa -> {
                        // Permissions come before documents. Example: an Activa session with
                        // permisos false shows Permisos even when documents are pending.
                        if (e.permisos == false) return Etapa.Permisos
                        // A null list means documents have not loaded yet, which shows Cargando.
                        // An empty list means none are pending, which shows Principal.
                        if (e.documentos != null) {
                            if (e.documentos.isNotEmpty()) {
                                return Etapa.Documentos(ordenar(e.documentos))
                            }
                            return Etapa.Principal
                        }
                        Etapa.Cargando
                    }
                }
            }
            Perfil.PATRON -> {
                when (patron) {
                    is EstadoSesionPatron.Activa -> Etapa.Patron
                    is EstadoSesionPatron.Vencida -> {
                        // An expired employer session chosen as the profile goes back to access
                        // with its email. A new phone is allowed only when no employee is
                        // activated.
                        Etapa.AccesoPatron(
                            patron.email,
                            true,
                            inicio = e.sesion is EstadoSesion.SinActivar,
                        )
                    }
                    EstadoSesionPatron.SinSesion -> Etapa.Bienvenida
                }
            }
        }
    }

    /**
     * PREF_PERFIL and PREF_PERMISOS are the preference keys read at construction and written by
     * elegirPerfil and permisosVistos.
     */
    companion object {
        const val PREF_PERFIL = "ui.perfil"
        const val PREF_PERMISOS = "ui.permisos_explicados"

        // Orden fijo en que se presentan los documentos legales pendientes.
        internal val ORDEN = listOf("aviso_privacidad", "convenio_registro", "consentimiento_biometrico")

        /**
         * sortedWith is stable, and tipos not in ORDEN come last in their original order, after
         * the three listed tipos.
         */
        fun ordenar(documentos: List<DocumentoLegal>): List<DocumentoLegal> =
            documentos.sortedWith(OrdenDocumentoComparator())
    }
}
