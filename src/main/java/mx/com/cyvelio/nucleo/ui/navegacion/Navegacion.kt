/*
 * Builds the employee's navigation: a nested graph of four tabs, the subscreens reached from them,
 * and the full-screen punch (checada) screen, all driven by one NavHostController. The current
 * back-stack entry decides the chrome on each recomposition. The punch screen gets a back-arrow
 * bar and no tabs, subscreens get a titled back-arrow bar and no tabs, and tab screens get the app
 * name with the profile selector. A pending push notice in ModeloRaiz is consumed once and turned
 * into navigation calls. ModeloInicio lives above the NavHost, so the punch screen can read its
 * context, while the other screen models are scoped to their own back-stack entries.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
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
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.ClasesAusencia
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.push.DestinoAviso
import mx.com.cyvelio.nucleo.ui.componentes.SelectorPerfil
import mx.com.cyvelio.nucleo.ui.modelos.ModeloAyuda
import mx.com.cyvelio.nucleo.ui.modelos.ModeloChecada
import mx.com.cyvelio.nucleo.ui.modelos.ModeloInicio
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRegistros
import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloDetalleSolicitud
import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloMisSolicitudes
import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloSolicitar
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloAjustes
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloFirmaSemana
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloMiSemana
import mx.com.cyvelio.nucleo.ui.pantallas.PantallaAyuda
import mx.com.cyvelio.nucleo.ui.pantallas.PantallaChecada
import mx.com.cyvelio.nucleo.ui.pantallas.PantallaInicio
import mx.com.cyvelio.nucleo.ui.pantallas.PantallaRegistros
import mx.com.cyvelio.nucleo.ui.pantallas.ausencias.PantallaDetalleSolicitud
import mx.com.cyvelio.nucleo.ui.pantallas.ausencias.PantallaFotoDocumento
import mx.com.cyvelio.nucleo.ui.pantallas.ausencias.PantallaMisSolicitudes
import mx.com.cyvelio.nucleo.ui.pantallas.ausencias.PantallaSolicitar
import mx.com.cyvelio.nucleo.ui.pantallas.semana.PantallaAjustes
import mx.com.cyvelio.nucleo.ui.pantallas.semana.PantallaFirmarSemana
import mx.com.cyvelio.nucleo.ui.pantallas.semana.PantallaMiSemana
import mx.com.cyvelio.nucleo.ui.plataforma.Permiso
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.textos.Textos
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias
import mx.com.cyvelio.nucleo.ui.textos.zonaHoraria

/**
 * Each tab holds two things: a route instance, which is what gets navigated to, and its route
 * class, which is matched against the current destination hierarchy for selection. The class is
 * compared by equality in the map below to give only the Semana tab its pending-items badge.
 */
private val PESTANAS = listOf(
    Pestana(RutaEmpleado.Inicio, RutaEmpleado.Inicio::class, "Inicio", Icons.Filled.Home),
    Pestana(RutaEmpleado.Semana(), RutaEmpleado.Semana::class, "Mi semana", Icons.Filled.DateRange),
    Pestana(RutaEmpleado.Registros, RutaEmpleado.Registros::class, "Registros", Icons.AutoMirrored.Filled.List),
    Pestana(RutaEmpleado.Ayuda, RutaEmpleado.Ayuda::class, "Ayuda", Icons.Filled.Info),
)

/**
 * Turns a punch type into the string key carried by RutaEmpleado.Checada; the Checada destination
 * turns it back with Textos.tipoDeClave. The `when` is exhaustive, so a new TipoChecada value will
 * not compile until it gets a key here.
 */
private fun claveTipo(t: TipoChecada): String = when (t) {
    TipoChecada.ENTRADA -> "entrada"
    TipoChecada.SALIDA -> "salida"
    TipoChecada.INICIO_COMIDA -> "inicio_comida"
    TipoChecada.FIN_COMIDA -> "fin_comida"
}

/**
 * Salta entre pestañas: la pila de la pestaña vigente se guarda (no se cierra) y cada
 * pestaña regresa a donde estaba; `launchSingleTop` evita duplicar el destino al re-tocar su tab.
 */
private fun NavHostController.irAPestana(ruta: RutaEmpleado) {
    navigate(ruta) {
        // findStartDestination walks into the nested Grafo.Empleado graph and returns Inicio.
        // Every tab switch therefore leaves Inicio at the bottom of the stack, and back from any
        // tab lands on Inicio.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** "vacaciones" si la clase del argumento no es válida. */
private fun claseValida(clase: String?): String =
    if (clase in ClasesAusencia.TODAS) clase!! else "vacaciones"

/**
 * Yields a title only for subscreens, and that non-null result is what hides the tabs and shows
 * the back arrow. Tab destinations and Checada get null, and Checada is detected separately by the
 * caller. For Solicitar, the title is built from the raw `clase` in the route, and "Nueva
 * solicitud" is used only when that argument is null.
 */
private fun tituloSubpantalla(destino: NavDestination?, entrada: NavBackStackEntry?): String? {
    // The destination is null before the first back-stack entry exists, and then no title is
    // chosen.
    if (destino == null) return null
    return when {
        destino.hasRoute(RutaEmpleado.FirmarSemana::class) -> "Firmar mi semana"
        destino.hasRoute(RutaEmpleado.Ajustes::class) -> "Ajustes"
        destino.hasRoute(RutaEmpleado.Solicitudes::class) -> "Mis solicitudes"
        destino.hasRoute(RutaEmpleado.Solicitar::class) ->
            entrada?.toRoute<RutaEmpleado.Solicitar>()?.clase?.let { TextosAusencias.tituloSolicitar(it) }
                ?: "Nueva solicitud"
        destino.hasRoute(RutaEmpleado.FotoDocumento::class) -> "Foto del documento"
        destino.hasRoute(RutaEmpleado.DetalleSolicitud::class) -> "Solicitud"
        else -> null // las pestañas muestran el nombre de la app y el selector de perfil
    }
}

/** Grafo de navegación del empleado: pestañas, subpantallas y el aviso pendiente del push. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NavegacionEmpleado(nucleo: Nucleo, plataforma: PlataformaUi, raiz: ModeloRaiz) {
    // A single controller serves all the tab, subscreen and notice navigation below, and
    // rememberNavController keeps it across recompositions.
    val controller = rememberNavController()
    // This is created with the owner in scope outside the NavHost rather than a back-stack entry,
    // so it outlives tab switches. The Checada destination reads its contextoChecada() when
    // building ModeloChecada.
    val inicio = viewModel {
        ModeloInicio(nucleo, raiz.datos, plataforma.ubicacion, plataforma.red)
    }
    val perfiles by raiz.perfiles.collectAsState()
    val pendientes by raiz.datos.pendientes.collectAsState()
    val yo by raiz.datos.yo.collectAsState()
    // This is observed as state, so every navigation recomposes this function and recomputes
    // destino, enChecada and subpantalla. That recomputation is how the top bar and tab visibility
    // follow the stack.
    val entrada by controller.currentBackStackEntryAsState()
    val destino = entrada?.destination
    // La checada va a pantalla completa, sin las pestañas.
    val enChecada = destino?.hasRoute<RutaEmpleado.Checada>() == true
    // Las subpantallas llevan título y flecha de regreso, sin las pestañas.
    val subpantalla = tituloSubpantalla(destino, entrada)

    // Aviso pendiente del push: se consume y se navega a su destino.
    val aviso by raiz.avisoPendiente.collectAsState()
    // The effect is keyed on the observed notice, so it reruns whenever a new one arrives.
    // tomarAvisoEmpleado() takes the notice, and a null result or an Aprobacion destination causes
    // no navigation.
    LaunchedEffect(aviso) {
        if (aviso == null) return@LaunchedEffect
        when (val dest = raiz.tomarAvisoEmpleado()) {
            is DestinoAviso.MiSolicitud -> {
                // First the list goes on top of the start destination, so the stack becomes
                // Inicio, Solicitudes. The detail is then pushed above it, so back from the detail
                // shows the list rather than whatever screen was open before.
                controller.navigate(RutaEmpleado.Solicitudes) {
                    popUpTo(controller.graph.findStartDestination().id)
                    launchSingleTop = true
                }
                controller.navigate(RutaEmpleado.DetalleSolicitud(dest.solicitudId))
            }
            is DestinoAviso.MiSemana -> controller.navigate(RutaEmpleado.Semana(dest.lunes)) {
                popUpTo(controller.graph.findStartDestination().id)
                launchSingleTop = true
            }
            is DestinoAviso.Ajuste -> controller.navigate(RutaEmpleado.Ajustes(dest.ajusteId)) {
                launchSingleTop = true
            }
            is DestinoAviso.Aprobacion, null -> Unit
        }
    }

    // Zona horaria de la sucursal del empleado; si no aparece, la de la primera sucursal.
    val sucursal = yo?.let { y ->
        y.sucursales.firstOrNull { it.id == y.empleado.sucursalId }
            ?: y.sucursales.firstOrNull()
    }
    // The time zone comes from the employee's own branch, or else the first listed branch. If `yo`
    // is null or the list is empty, sucursal is null and zonaHoraria receives null. Example:
    // sucursalId 7 with branches [3, 5] falls back to branch 3.
    val zona: TimeZone = zonaHoraria(sucursal?.zonaHoraria)

    // The arguments are, in order, the tab options, whether the tabs are shown, the top bar, and
    // the content, which receives the padding to apply.
    MarcoPestanas(
        PESTANAS.map { p ->
            val aAtender = if (p.clase == RutaEmpleado.Semana::class) pendientes?.total ?: 0 else 0
            // A tab is selected when any level of the current destination's hierarchy matches its
            // route class. Badge example: 3 pending gives "3" with the description "Mi semana: 3
            // por atender", 12 gives "9+", and 0 or a null `pendientes` shows no badge.
            OpcionNavegacion(
                texto = p.texto,
                icono = p.icono,
                seleccionada = destino?.hierarchy?.any { it.hasRoute(p.clase) } == true,
                alPulsar = { controller.irAPestana(p.ruta) },
                insignia = if (aAtender > 0) (if (aAtender > 9) "9+" else "$aAtender") else null,
                descripcionInsignia = if (aAtender > 0) "${p.texto}: $aAtender por atender" else null,
            )
        },
        // Las pestañas solo se muestran fuera de la checada y de las subpantallas.
        !enChecada && subpantalla == null,
        {
            // The title comes from the key in the Checada route. If that key isn't recognised, the
            // title falls back to "Checar".
            if (enChecada) {
                val tipo = entrada?.toRoute<RutaEmpleado.Checada>()?.tipo?.let { Textos.tipoDeClave(it) }
                TopAppBar(
                    title = { Text(tipo?.let { Textos.accion(it) } ?: "Checar") },
                    navigationIcon = {
                        IconButton(onClick = { controller.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás")
                        }
                    },
                )
            } else if (subpantalla != null) {
                // Subscreen titles, such as a long request-class title from TextosAusencias, are
                // kept to one line and ellipsized.
                TopAppBar(
                    title = { Text(subpantalla, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) },
                    navigationIcon = {
                        IconButton(onClick = { controller.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás")
                        }
                    },
                )
            } else {
                // The only bar with the profile selector. Its callbacks go straight to ModeloRaiz.
                TopAppBar(
                    title = {
                        Text(
                            plataforma.nombreApp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    },
                    actions = {
                        SelectorPerfil(
                            perfiles = perfiles,
                            alElegir = raiz::elegirPerfil,
                            alEntrarComoPatron = raiz::soyPatron,
                            alActivarEmpleado = raiz::activarConOtraInvitacion,
                            alAgregarme = null,
                        )
                    },
                )
            }
        },
    ) { relleno ->
        NavHost(
            navController = controller,
            startDestination = Grafo.Empleado,
            modifier = Modifier.fillMaxSize().padding(relleno).consumeWindowInsets(relleno).imePadding(),
        ) {
            // Grafo.Empleado is the NavHost's start destination, and Inicio is the start of this
            // nested graph. This is the destination that findStartDestination resolves to.
            navigation<Grafo.Empleado>(startDestination = RutaEmpleado.Inicio) {
                composable<RutaEmpleado.Inicio> {
                    // alVerRegistros goes through irAPestana, so it acts like tapping the
                    // Registros tab and restores that tab's saved stack. The other callbacks push
                    // with launchSingleTop, so a repeated tap while already on that destination
                    // doesn't stack a duplicate.
                    PantallaInicio(
                        modelo = inicio,
                        plataforma = plataforma,
                        alChecar = { t -> controller.navigate(RutaEmpleado.Checada(claveTipo(t))) { launchSingleTop = true } },
                        alVerRegistros = { controller.irAPestana(RutaEmpleado.Registros) },
                        alVerSemana = { controller.navigate(RutaEmpleado.Semana(it)) { launchSingleTop = true } },
                        alVerAjustes = { controller.navigate(RutaEmpleado.Ajustes()) { launchSingleTop = true } },
                        alVerSolicitudes = { controller.navigate(RutaEmpleado.Solicitudes) { launchSingleTop = true } },
                    )
                }
                composable<RutaEmpleado.Solicitudes> {
                    // This viewModel is scoped to this back-stack entry. It is created once per
                    // entry and cleared when the entry is popped.
                    val modelo = viewModel { ModeloMisSolicitudes(nucleo, raiz.datos) }
                    PantallaMisSolicitudes(
                        modelo = modelo,
                        zona = zona,
                        formato24h = plataforma.formato24h(),
                        alCrear = { clase -> controller.navigate(RutaEmpleado.Solicitar(clase)) { launchSingleTop = true } },
                        alDetalle = { id -> controller.navigate(RutaEmpleado.DetalleSolicitud(id)) { launchSingleTop = true } },
                    )
                }
                composable<RutaEmpleado.Solicitar> { entrada ->
                    val clase = claseValida(entrada.toRoute<RutaEmpleado.Solicitar>().clase)
                    val modelo = viewModel {
                        // This uses the default key, the same one used by the call in
                        // FotoDocumento. That is why that call, made with this entry as its owner,
                        // returns this same instance.
                        ModeloSolicitar(nucleo, raiz.datos, clase)
                    }
                    PantallaSolicitar(
                        modelo = modelo,
                        zona = zona,
                        formato24h = plataforma.formato24h(),
                        alTomarFoto = {
                            if (modelo.puedeTomarFoto) {
                                // The camera screen is opened only when the form model allows it,
                                // and otherwise the tap does nothing.
                                controller.navigate(RutaEmpleado.FotoDocumento) { launchSingleTop = true }
                            }
                        },
                        alCreada = { id ->
                            controller.navigate(RutaEmpleado.DetalleSolicitud(id)) {
                                // The form entry is removed inclusively as the detail opens. Back
                                // from the new request then skips the finished form, and the
                                // form's ModeloSolicitar is cleared along with its entry.
                                popUpTo<RutaEmpleado.Solicitar> { inclusive = true }
                            }
                        },
                        alAtras = { controller.popBackStack() },
                    )
                }
                // Comparte el ModeloSolicitar de la entrada anterior (el formulario).
                composable<RutaEmpleado.FotoDocumento> { entrada ->
                    val padre = remember(entrada) { controller.previousBackStackEntry }
                        ?.takeIf { it.destination.hasRoute<RutaEmpleado.Solicitar>() }
                    // padre is null unless the entry directly below is a Solicitar form. With no
                    // form to hand the photo to, the screen pops itself in an effect, because it
                    // can't pop during composition.
                    if (padre == null) {
                        // Sin formulario de origen: se sale de esta pantalla.
                        LaunchedEffect(Unit) { controller.popBackStack() }
                    } else {
                        // Because the owner is the form's entry and the key is the default, this
                        // returns the form's existing ModeloSolicitar. The factory runs only if
                        // that store holds none, and it applies the same claseValida fallback.
                        val modelo = viewModel(viewModelStoreOwner = padre) {
                            ModeloSolicitar(
                                nucleo, raiz.datos,
                                claseValida(padre.toRoute<RutaEmpleado.Solicitar>().clase),
                            )
                        }
                        // Each callback updates the shared model before popping, so the form sees
                        // the photo or the camera error when it becomes visible again.
                        PantallaFotoDocumento(
                            plataforma = plataforma,
                            // El JPEG pasa al formulario por el ViewModel compartido.
                            alFoto = { jpeg ->
                                modelo.fotoTomada(jpeg)
                                controller.popBackStack()
                            },
                            alFallo = { mensaje ->
                                modelo.falloCamara(mensaje)
                                controller.popBackStack()
                            },
                            alAtras = { controller.popBackStack() },
                        )
                    }
                }
                composable<RutaEmpleado.DetalleSolicitud> { entrada ->
                    val id = entrada.toRoute<RutaEmpleado.DetalleSolicitud>().solicitudId
                    // This model is built for the id in this entry's route. Opening a different
                    // request pushes a new entry with its own model.
                    val modelo = viewModel {
                        ModeloDetalleSolicitud(nucleo, raiz.datos, id)
                    }
                    PantallaDetalleSolicitud(
                        modelo = modelo,
                        zona = zona,
                        formato24h = plataforma.formato24h(),
                    )
                }
                composable<RutaEmpleado.Semana> { entrada ->
                    val lunes = entrada.toRoute<RutaEmpleado.Semana>().lunes
                    // Within this entry's store the key includes the week, so each `lunes` value
                    // resolves to its own ModeloMiSemana.
                    val modelo = viewModel(key = "semana-$lunes") { ModeloMiSemana(nucleo, raiz.datos, lunes) }
                    // Recarga la semana cada vez que la pantalla vuelve a primer plano.
                    LifecycleResumeEffect(Unit) {
                        // This runs on every resume, including the first display and every return
                        // from FirmarSemana or Ajustes, so the week is reloaded each time.
                        modelo.alMostrar()
                        // LifecycleResumeEffect requires a pause-or-dispose result, and there is
                        // nothing to undo here.
                        onPauseOrDispose { }
                    }
                    PantallaMiSemana(
                        modelo = modelo,
                        formato24h = plataforma.formato24h(),
                        alFirmar = { l -> controller.navigate(RutaEmpleado.FirmarSemana(l)) { launchSingleTop = true } },
                        alVerAjustes = { controller.navigate(RutaEmpleado.Ajustes()) { launchSingleTop = true } },
                    )
                }
                composable<RutaEmpleado.FirmarSemana> { entrada ->
                    val lunes = entrada.toRoute<RutaEmpleado.FirmarSemana>().lunes
                    // This model is built once per entry for the week passed in the route.
                    val modelo = viewModel { ModeloFirmaSemana(nucleo, raiz.datos, lunes) }
                    PantallaFirmarSemana(
                        modelo = modelo,
                        formato24h = plataforma.formato24h(),
                        alTerminar = { controller.popBackStack() },
                        alVerAjustes = { controller.navigate(RutaEmpleado.Ajustes()) { launchSingleTop = true } },
                    )
                }
                // `resaltar` es el ajuste señalado por el aviso, si lo hay.
                composable<RutaEmpleado.Ajustes> { entrada ->
                    val resaltar = entrada.toRoute<RutaEmpleado.Ajustes>().resaltar
                    // `resaltar` is read only when this entry's model is first created.
                    val modelo = viewModel { ModeloAjustes(nucleo, raiz.datos, resaltar) }
                    PantallaAjustes(modelo = modelo, zona = zona, formato24h = plataforma.formato24h())
                }
                composable<RutaEmpleado.Registros> {
                    // This model is scoped to the Registros entry. Its saved state is kept when
                    // switching tabs, because irAPestana saves the tab's stack.
                    val modelo = viewModel { ModeloRegistros(nucleo, raiz.datos) }
                    PantallaRegistros(modelo = modelo, formato24h = plataforma.formato24h())
                }
                composable<RutaEmpleado.Ayuda> {
                    // Only `nucleo` is needed here, unlike the other screen models, which also
                    // take raiz.datos.
                    val modelo = viewModel { ModeloAyuda(nucleo) }
                    PantallaAyuda(modelo = modelo, plataforma = plataforma)
                }
                // La ruta lleva la clave del tipo de checada; si no se reconoce, se toma la entrada.
                composable<RutaEmpleado.Checada> { entrada ->
                    val tipo = Textos.tipoDeClave(entrada.toRoute<RutaEmpleado.Checada>().tipo) ?: TipoChecada.ENTRADA
                    // Built once per Checada entry. The inicio context is read at creation, and
                    // camera permission is checked lazily through the lambda. Registration and
                    // document acceptance are forwarded to raiz.datos so the shared data reflects
                    // the punch.
                    val checada = viewModel {
                        ModeloChecada(
                            nucleo,
                            tipo,
                            contexto = inicio.contextoChecada(),
                            ubicacion = plataforma.ubicacion,
                            wifi = plataforma.wifi,
                            camaraPermitida = { plataforma.permisos.concedido(Permiso.CAMARA) },
                            alTerminar = raiz.datos::registrarChecada,
                            alAceptarDocumento = { raiz.datos.documentoAceptado(it.id) },
                        )
                    }
                    // Back pops only the Checada entry, returning to the screen that launched it.
                    PantallaChecada(checada, plataforma, alTerminar = { controller.popBackStack() })
                }
            }
        }
    }
}
