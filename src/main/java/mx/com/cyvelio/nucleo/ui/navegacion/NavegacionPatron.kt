/*
 * Builds the employer-side interface once the employer session is active, has a company and has a
 * role other than accountant. It renders a tabbed frame with a top bar and a NavHost that holds
 * one nested graph of screens. The session, the business model ModeloPatron and the approvals
 * inbox ModeloBandeja are collected once at the top, so every destination reads the same `negocio`
 * snapshot and the same shared models. Tab switches go through irAPestana, while subscreens are
 * pushed with launchSingleTop, and some flows remove themselves from the back stack with an
 * inclusive popUpTo. Two effects also navigate without a tap: a one-time offer of business setup
 * and a pending approval notice taken from the root model.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import kotlinx.datetime.LocalDate
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.patron.EstadoSesionPatron
import mx.com.cyvelio.nucleo.patron.Rol
import mx.com.cyvelio.nucleo.ui.componentes.SelectorPerfil
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz
import mx.com.cyvelio.nucleo.ui.modelos.Perfil
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloAgregarme
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloAlertas
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloAltaEmpleado
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloAsistencia
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloBandeja
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloCalendarioEquipo
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloDetalleAprobacion
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloEmpleados
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloFotoReferencia
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloHoy
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloHuellaCuenta
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloInvitacion
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloNegocio
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloOrganigrama
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloPatron
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloReporte
import mx.com.cyvelio.nucleo.ui.modelos.patron.ZonasMx
import mx.com.cyvelio.nucleo.ui.pantallas.patron.CargandoNegocio
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaAgregarme
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaAlertas
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaAltaEmpleado
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaAprobaciones
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaAsistencia
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaCalendarioEquipo
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaCuentaPatron
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaDetalleAprobacion
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaEmpleados
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaFotoReferencia
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaHoy
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaInvitacion
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaNegocio
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaOrganigrama
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaReporte
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaSinAccesoPatron
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi

/** Pestañas del patrón, en el orden y con las rutas que muestra el marco. */
private val PESTANAS_PATRON = listOf(
    PestanaPatron(RutaPatron.Hoy, RutaPatron.Hoy::class, "Hoy", Icons.Filled.Home),
    PestanaPatron(RutaPatron.Ausencias, RutaPatron.Ausencias::class, "Ausencias", Icons.Filled.CheckCircle),
    PestanaPatron(RutaPatron.Alertas, RutaPatron.Alertas::class, "Alertas", Icons.Filled.Notifications),
    PestanaPatron(RutaPatron.Empleados, RutaPatron.Empleados::class, "Empleados", Icons.Filled.Person),
    PestanaPatron(RutaPatron.Reporte, RutaPatron.Reporte::class, "Reporte", Icons.Filled.DateRange),
)

/** Navega a una pestaña del marco inferior con el estado guardado. */
private fun NavHostController.irAPestana(ruta: RutaPatron) = navigate(ruta) {
    // Popping to the graph's start destination with saveState keeps tabs from piling onto each
    // other, and each tab's own stack is saved here and brought back by restoreState when the tab
    // is chosen again; launchSingleTop stops a tap on the current tab from pushing a duplicate.
    popUpTo(graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}

/**
 * Navegación del patrón: barra inferior con las pestañas ([MarcoPestanas]) y,
 * dentro del contenido, el grafo anidado `Grafo.Patron` con las subpantallas.
 * "Cuenta" se alcanza por el ícono de la `TopAppBar`.
 */
@Composable
internal fun NavegacionPatron(nucleo: Nucleo, plataforma: PlataformaUi, raiz: ModeloRaiz) {
    // Any session state other than Activa makes the composable return before emitting anything, so
    // no frame or controller exists until a session is active.
    val session by nucleo.patron.estado.collectAsState()
    val activa = session as? EstadoSesionPatron.Activa ?: return
    val perfiles by raiz.perfiles.collectAsState()
    // The key includes the session's clave, so each session gets its own ModeloPatron instance in
    // the store instead of inheriting the previous account's state.
    val patron: ModeloPatron = viewModel(key = "patron:${activa.clave}") {
        ModeloPatron(nucleo)
    }
    val cerrando by patron.cerrando.collectAsState()

    val empresa = activa.empresa
    if (empresa == null || activa.rol == Rol.CONTADOR || activa.rol == null) {
        // Sin empresa, con rol contador o sin rol no hay acceso al panel del patrón.
        PantallaSinAccesoPatron(activa, cerrando, patron::cerrarSesion)
        // Returning here, before the nav controller is created, means these sessions never get a
        // NavHost or any of the models below.
        return
    }

    val negocio by patron.negocio.collectAsState()
    val formato24h = plataforma.formato24h()
    val esDueno = activa.esDueno
    val controller = rememberNavController()
    // The back stack entry is observed as state, so destino, enPestana and each tab's selected
    // flag are recomputed after every navigation.
    val entry by controller.currentBackStackEntryAsState()
    val destino = entry?.destination
    // ¿La pantalla actual es una de las pestañas?
    val enPestana = PESTANAS_PATRON.any { destino?.hasRoute(it.clase) == true }

    // Null for non-owners; that null reaches SelectorPerfil, PantallaCuentaPatron and
    // PantallaNegocio unchanged, so the "add me" action only exists for an owner.
    val alAgregarme: (() -> Unit)? = if (esDueno) {
        { controller.navigate(RutaPatron.Agregarme) { launchSingleTop = true } }
    } else null
    // Recomputed on every recomposition, so the setup shortcut disappears as soon as the business
    // reports branches or the user is not the owner.
    val alAltaNegocio: (() -> Unit)? = if (esDueno && negocio.sinSucursales) {
        { controller.navigate(RutaPatron.Negocio) { launchSingleTop = true } }
    } else null

    // Al dueño sin sucursales se le ofrece una sola vez el alta del negocio.
    LaunchedEffect(negocio.sinSucursales) {
        // The effect restarts whenever sinSucursales changes, and altaOfrecida lives on the
        // ViewModel, so the push happens at most once per model. For example, an owner starting
        // with no branches is sent to Negocio and the flag is set; if sinSucursales later flips
        // false and back to true, the flag blocks a second push.
        if (negocio.sinSucursales && esDueno && !patron.altaOfrecida) {
            patron.altaOfrecida = true
            controller.navigate(RutaPatron.Negocio) { launchSingleTop = true }
        }
    }

    // Bandeja de aprobaciones (pestaña Ausencias); se avisa al modelo en cada reanudación.
    val bandeja: ModeloBandeja = viewModel(key = "bandeja:${activa.clave}") {
        // Scoped by session key, like ModeloPatron, so the tab badge and the Ausencias screen
        // share one inbox per session; esDueno is fixed when the model is created.
        ModeloBandeja(nucleo, esDueno)
    }
    val estadoBandeja by bandeja.estado.collectAsState()
    // Calls alMostrar on every ON_RESUME, including a return from the background; the empty
    // onPauseOrDispose block is required by LifecycleResumeEffect.
    LifecycleResumeEffect(bandeja) {
        bandeja.alMostrar()
        onPauseOrDispose {}
    }

    // Aviso pendiente de una aprobación: abre Ausencias y, encima, el detalle de la solicitud.
    val aviso by raiz.avisoPendiente.collectAsState()
    // Runs again each time the notice changes; a null notice or a null result from
    // tomarAvisoPatron leaves navigation untouched. The tab switch comes first so the detail lands
    // on top of Ausencias and Back returns to the inbox; the inbox is then refreshed.
    LaunchedEffect(aviso) {
        aviso ?: return@LaunchedEffect
        val aprobacion = raiz.tomarAvisoPatron() ?: return@LaunchedEffect
        controller.irAPestana(RutaPatron.Ausencias)
        controller.navigate(RutaPatron.DetalleAprobacion(aprobacion.solicitudId)) { launchSingleTop = true }
        bandeja.actualizar()
    }

    // Rebuilt on each recomposition; only the Ausencias tab takes a badge from the inbox state,
    // and a tab counts as selected when the current destination or one of its parent graphs has
    // that tab's route class.
    val pestanas = PESTANAS_PATRON.map { p ->
        val insignia = if (p.clase == RutaPatron.Ausencias::class) estadoBandeja.insignia else null
        // The arguments are label, icon, selected flag, click action, badge and badge description.
        // The description only exists when there is a badge: with texto "Ausencias" and porDecidir
        // 3 it reads "Ausencias: 3 por autorizar".
        OpcionNavegacion(
            p.texto,
            p.icono,
            destino?.hierarchy?.any { it.hasRoute(p.clase) } == true,
            { controller.irAPestana(p.ruta) },
            insignia,
            // Descripción de la insignia con el número de solicitudes por autorizar.
            insignia?.let { "${p.texto}: ${estadoBandeja.porDecidir} por autorizar" },
        )
    }

    // Receives the tab options, whether the current screen is a tab, the top bar slot, and a
    // content lambda that gets the frame's padding as relleno.
    MarcoPestanas(
        pestanas,
        enPestana,
        {
            // The title shows the session's company name on one line, cut with an ellipsis when
            // too long.
            TopAppBar(
                title = { Text(empresa.nombre, overflow = TextOverflow.Ellipsis, maxLines = 1) },
                navigationIcon = {
                    if (!enPestana && destino != null) {
                        // The back arrow appears only on subscreens with a known destination and
                        // pops a single entry.
                        IconButton(onClick = { controller.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás")
                        }
                    }
                },
                actions = {
                    SelectorPerfil(
                        perfiles,
                        raiz::elegirPerfil,
                        {},
                        raiz::activarConOtraInvitacion,
                        alAgregarme,
                    )
                    IconButton(onClick = {
                        controller.navigate(RutaPatron.Cuenta) { launchSingleTop = true }
                    }) {
                        // The account icon pushes Cuenta with launchSingleTop, so repeated taps
                        // never stack several account screens.
                        Icon(Icons.Filled.AccountCircle, contentDescription = "Cuenta")
                    }
                },
            )
        },
    ) { relleno ->
        NavHost(
            navController = controller,
            startDestination = Grafo.Patron,
            modifier = Modifier
                .fillMaxSize()
                .padding(relleno)
                .consumeWindowInsets(relleno)
                .imePadding(),
        ) {
            // The host applies the frame padding and consumes those insets, so imePadding only
            // adds the keyboard area not already covered. Because the host starts at Grafo.Patron
            // and this graph starts at Hoy, findStartDestination in irAPestana resolves to Hoy.
            navigation<Grafo.Patron>(startDestination = RutaPatron.Hoy) {
                composable<RutaPatron.Hoy> {
                    // Without a key, the model is scoped to this back stack entry and is created
                    // once for it.
                    val hoy: ModeloHoy = viewModel { ModeloHoy(nucleo) }
                    PantallaHoy(
                        hoy,
                        negocio,
                        formato24h,
                        { controller.irAPestana(RutaPatron.Alertas) },
                        alAltaNegocio,
                    )
                }

                composable<RutaPatron.Ausencias> {
                    // Uses the session-scoped inbox instead of an entry-scoped one, so decisions
                    // made here update the tab badge directly.
                    PantallaAprobaciones(
                        bandeja,
                        esDueno,
                        negocio.zonaEmpresa,
                        formato24h,
                        { id ->
                            controller.navigate(RutaPatron.DetalleAprobacion(id)) { launchSingleTop = true }
                        },
                        { controller.navigate(RutaPatron.CalendarioEquipo) { launchSingleTop = true } },
                        { controller.navigate(RutaPatron.Organigrama) { launchSingleTop = true } },
                    )
                }

                // The request id comes from the typed route, so every detail entry builds its own
                // model for its own request.
                composable<RutaPatron.DetalleAprobacion> { entry ->
                    val solicitudId = entry.toRoute<RutaPatron.DetalleAprobacion>().solicitudId
                    val modelo: ModeloDetalleAprobacion = viewModel {
                        // Passing bandeja::decidida lets the detail model notify the shared
                        // inbox when a request is resolved.
                        ModeloDetalleAprobacion(nucleo, solicitudId, esDueno, bandeja::decidida)
                    }
                    PantallaDetalleAprobacion(modelo, negocio.zonaEmpresa, formato24h)
                }

                composable<RutaPatron.Organigrama> {
                    val modelo: ModeloOrganigrama = viewModel {
                        ModeloOrganigrama(nucleo, esDueno)
                    }
                    PantallaOrganigrama(modelo, esDueno)
                }

                composable<RutaPatron.CalendarioEquipo> {
                    // Mientras el negocio no tiene empresa cargada, pantalla de carga.
                    if (negocio.empresa == null) {
                        // While the business has no company loaded, the loading screen is shown
                        // and given patron::cargar.
                        CargandoNegocio(negocio, patron::cargar)
                    } else {
                        val modelo: ModeloCalendarioEquipo = viewModel {
                            // The factory runs once per entry, so the model keeps the company time
                            // zone it saw at creation.
                            ModeloCalendarioEquipo(nucleo, negocio.zonaEmpresa)
                        }
                        PantallaCalendarioEquipo(modelo)
                    }
                }

                composable<RutaPatron.Alertas> {
                    // Scoped to the Alertas entry; the owner flag is passed to both the model and
                    // the screen.
                    val modelo: ModeloAlertas = viewModel { ModeloAlertas(nucleo, esDueno) }
                    PantallaAlertas(modelo, negocio, esDueno, formato24h)
                }

                composable<RutaPatron.Empleados> {
                    val modelo: ModeloEmpleados = viewModel { ModeloEmpleados(nucleo, esDueno) }
                    // Recarga al volver a la pantalla; el primer resume se salta.
                    var primeraVez by rememberSaveable { mutableStateOf(true) }
                    // primeraVez is saveable, so it survives configuration changes and the tab's
                    // saved state. Trace: on first entry the resume only clears the flag; after
                    // visiting AltaEmpleado and coming back, the resume finds it false and calls
                    // recargar.
                    LifecycleResumeEffect(Unit) {
                        if (!primeraVez) modelo.recargar()
                        primeraVez = false
                        onPauseOrDispose {}
                    }
                    PantallaEmpleados(
                        modelo,
                        negocio,
                        esDueno,
                        { controller.navigate(RutaPatron.AltaEmpleado) { launchSingleTop = true } },
                        { emp, pendiente ->
                            controller.navigate(RutaPatron.Invitacion(emp.id, emp.nombre, pendiente)) {
                                launchSingleTop = true
                            }
                        },
                        { controller.navigate(RutaPatron.Organigrama) { launchSingleTop = true } },
                        { emp ->
                            controller.navigate(RutaPatron.FotoReferencia(emp.id, emp.nombre)) { launchSingleTop = true }
                        },
                    )
                }

                // The typed route carries the employee's id and name plus trasAlta, which selects
                // the flow below.
                composable<RutaPatron.FotoReferencia> { entry ->
                    val ruta = entry.toRoute<RutaPatron.FotoReferencia>()
                    val modelo: ModeloFotoReferencia = viewModel {
                        ModeloFotoReferencia(nucleo, ruta.empleadoId)
                    }
                    // After an owner's hire, AltaEmpleado has already been popped, so popping this
                    // photo screen inclusively leaves Empleados directly beneath the invitation.
                    if (ruta.trasAlta) {
                        // Tras el alta, listo y omitir siguen a la invitación y sacan la foto de la pila.
                        val saltar = {
                            controller.navigate(
                                RutaPatron.Invitacion(ruta.empleadoId, ruta.nombre, false),
                            ) { popUpTo(RutaPatron.FotoReferencia::class) { inclusive = true } }
                        }
                        // The same lambda is passed for both done and skip, so both continue to
                        // the invitation.
                        PantallaFotoReferencia(modelo, plataforma, ruta.nombre, saltar, saltar)
                    } else {
                        // Outside the hire flow only one callback is given, and it just pops back
                        // to the caller.
                        PantallaFotoReferencia(
                            modelo, plataforma, ruta.nombre,
                            { controller.popBackStack() },
                        )
                    }
                }

                // Reporte is a tab but still waits for the company, because its model needs the
                // company time zone.
                composable<RutaPatron.Reporte> {
                    // Misma espera que el calendario del equipo.
                    if (negocio.empresa == null) {
                        CargandoNegocio(negocio, patron::cargar)
                    } else {
                        val modelo: ModeloReporte = viewModel {
                            ModeloReporte(nucleo, negocio.zonaEmpresa)
                        }
                        // Each row selection pushes Asistencia with the employee's id, name and
                        // the week start as text.
                        PantallaReporte(modelo) { s ->
                            controller.navigate(
                                RutaPatron.Asistencia(
                                    s.empleado.id, s.empleado.nombre, s.semanaInicio,
                                )
                            ) { launchSingleTop = true }
                        }
                    }
                }

                composable<RutaPatron.Asistencia> { entry ->
                    val ruta = entry.toRoute<RutaPatron.Asistencia>()
                    val modelo: ModeloAsistencia = viewModel {
                        // The route holds the Monday as ISO text, and LocalDate.parse throws if
                        // that text is malformed.
                        ModeloAsistencia(nucleo, ruta.empleadoId, LocalDate.parse(ruta.lunes))
                    }
                    PantallaAsistencia(modelo, ruta.nombre, negocio, formato24h)
                }

                composable<RutaPatron.Cuenta> {
                    // This keyed model is scoped to the Cuenta entry and separated by session key.
                    val huella: ModeloHuellaCuenta = viewModel(
                        key = "huella:${activa.clave}",
                    ) { ModeloHuellaCuenta(nucleo) }
                    PantallaCuentaPatron(
                        activa,
                        negocio,
                        cerrando,
                        alAltaNegocio,
                        alAgregarme,
                        patron::cerrarSesion,
                        huella,
                    )
                }

                composable<RutaPatron.Negocio> {
                    val modelo: ModeloNegocio = viewModel {
                        // Uses the company's time zone when a company is loaded, otherwise the
                        // phone's zone. The two callbacks feed new branches and schedules back
                        // into ModeloPatron, which can change sinSucursales.
                        ModeloNegocio(
                            nucleo,
                            plataforma.ubicacion,
                            negocio.empresa?.zonaHoraria ?: ZonasMx.delTelefono(),
                            patron::sucursalGuardada,
                            patron::horarioGuardado,
                        )
                    }
                    PantallaNegocio(
                        modelo,
                        plataforma,
                        {
                            // Continuing to AltaEmpleado removes Negocio from the stack, so Back
                            // from the hire form does not reopen setup.
                            controller.navigate(RutaPatron.AltaEmpleado) {
                                popUpTo(RutaPatron.Negocio::class) { inclusive = true }
                            }
                        },
                        alAgregarme?.let {
                            {
                                controller.navigate(RutaPatron.Agregarme) {
                                    popUpTo(RutaPatron.Negocio::class) { inclusive = true }
                                }
                            }
                        },
                        { controller.popBackStack() },
                    )
                }

                composable<RutaPatron.AltaEmpleado> {
                    // Both branches and schedules must be loaded before the form exists; they are
                    // captured when the model is created.
                    val sucursales = negocio.sucursales
                    val horarios = negocio.horarios
                    if (sucursales != null && horarios != null) {
                        val alta: ModeloAltaEmpleado = viewModel {
                            ModeloAltaEmpleado(nucleo, sucursales, horarios)
                        }
                        PantallaAltaEmpleado(
                            alta, negocio,
                            { controller.popBackStack() },
                            // El dueño sigue a la foto de referencia; si no, directo a la invitación.
                            { emp ->
                                val destino = if (esDueno) {
                                    // An owner continues to the reference photo with trasAlta set;
                                    // anyone else goes straight to the invitation.
                                    RutaPatron.FotoReferencia(emp.id, emp.nombre, trasAlta = true)
                                } else {
                                    RutaPatron.Invitacion(emp.id, emp.nombre, false)
                                }
                                controller.navigate(destino) {
                                    // Removing AltaEmpleado inclusively means Back from the next
                                    // screen skips the form that was just submitted.
                                    popUpTo(RutaPatron.AltaEmpleado::class) { inclusive = true }
                                }
                            },
                        )
                    } else {
                        CargandoNegocio(negocio, patron::cargar)
                    }
                }

                composable<RutaPatron.Invitacion> { entry ->
                    val ruta = entry.toRoute<RutaPatron.Invitacion>()
                    val modelo: ModeloInvitacion = viewModel {
                        // The route supplies the employee id and the nueva flag at model creation,
                        // one model per entry.
                        ModeloInvitacion(nucleo, ruta.empleadoId, ruta.nueva)
                    }
                    PantallaInvitacion(
                        modelo,
                        ruta.nombre,
                        negocio,
                        formato24h,
                        { controller.popBackStack() },
                        // Solo el dueño puede ir a la foto de referencia.
                        if (esDueno) {
                            {
                                // Opened from an invitation, the photo screen lacks trasAlta, so
                                // finishing there only pops back to this invitation.
                                controller.navigate(
                                    RutaPatron.FotoReferencia(ruta.empleadoId, ruta.nombre)
                                ) { launchSingleTop = true }
                            }
                        } else null,
                    )
                }

                composable<RutaPatron.Agregarme> {
                    val sucursales = negocio.sucursales
                    val horarios = negocio.horarios
                    // Like AltaEmpleado, this waits for both branches and schedules, showing the
                    // loading screen until then.
                    if (sucursales != null && horarios != null) {
                        val agregarme: ModeloAgregarme = viewModel {
                            // The model hands the activation to raiz::empleadoAgregado, and the
                            // screen's own callback switches the root to the EMPLEADO profile.
                            ModeloAgregarme(nucleo, sucursales, horarios, raiz::empleadoAgregado)
                        }
                        PantallaAgregarme(
                            agregarme, negocio,
                            { raiz.elegirPerfil(Perfil.EMPLEADO) },
                            { controller.popBackStack() },
                        )
                    } else {
                        CargandoNegocio(negocio, patron::cargar)
                    }
                }
            }
        }
    }
}
