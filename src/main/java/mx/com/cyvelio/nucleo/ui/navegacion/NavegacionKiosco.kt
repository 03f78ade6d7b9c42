/*
 * Picks the kiosk screen from the state of ModeloKiosco: nothing while unconfigured, an
 * unavailable screen, a revoked screen that turns into an exit-in-progress screen, a permissions
 * explanation, or the kiosk navigation graph. ModeloKiosco and ModeloSalirKiosco are shared by
 * every destination. Destinations return to Inicio by popping the back stack rather than
 * navigating forward. Check-ins get their own model per back-stack entry.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloChecadaKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloSalirKiosco
import mx.com.cyvelio.nucleo.ui.pantallas.PERMISOS_KIOSCO
import mx.com.cyvelio.nucleo.ui.pantallas.PantallaPermisosKiosco
import mx.com.cyvelio.nucleo.ui.pantallas.kiosco.PantallaChecadaKiosco
import mx.com.cyvelio.nucleo.ui.pantallas.kiosco.PantallaKiosco
import mx.com.cyvelio.nucleo.ui.pantallas.kiosco.PantallaKioscoNoDisponible
import mx.com.cyvelio.nucleo.ui.pantallas.kiosco.PantallaKioscoRevocado
import mx.com.cyvelio.nucleo.ui.pantallas.kiosco.PantallaQrKiosco
import mx.com.cyvelio.nucleo.ui.pantallas.kiosco.PantallaSaliendoKiosco
import mx.com.cyvelio.nucleo.ui.pantallas.kiosco.PantallaSalirKiosco
import mx.com.cyvelio.nucleo.ui.plataforma.Permiso
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi

/**
 * Modo quiosco: según el estado del quiosco muestra la pantalla de revocado,
 * de no disponible, la explicación de permisos o el grafo de navegación del
 * quiosco (inicio, QR, salida y checada).
 */
@Composable
fun NavegacionKiosco(nucleo: Nucleo, plataforma: PlataformaUi) {
    // The factory lambda runs only when no ModeloKiosco exists yet in the current
    // ViewModelStoreOwner, so recompositions reuse the same instance.
    val modelo: ModeloKiosco = viewModel { ModeloKiosco(nucleo, plataforma.red) }
    val estado by modelo.estado.collectAsState()
    // The release callback uses a safe call, so it does nothing on platforms where
    // plataforma.kiosco is null.
    val modeloSalir: ModeloSalirKiosco = viewModel {
        ModeloSalirKiosco(nucleo, alSalir = { plataforma.kiosco?.liberar() })
    }
    // Only its saliendo flag is read here, to swap the revoked screen for the exit-in-progress
    // screen.
    val salir by modeloSalir.estado.collectAsState()

    when (estado.kiosco) {
        EstadoKiosco.SinConfigurar -> Unit // sin configurar no se muestra nada
        EstadoKiosco.NoDisponible -> PantallaKioscoNoDisponible()
        is EstadoKiosco.Revocado ->
            if (salir.saliendo) PantallaSaliendoKiosco()
            else PantallaKioscoRevocado(modelo, plataforma.formato24h()) { plataforma.kiosco?.liberar() }
        is EstadoKiosco.Activo -> {
            // Los permisos se explican antes de fijar la pantalla, salvo que
            // ya estén todos concedidos.
            val todoConcedido = remember {
                // This is remembered without keys, so it is computed once when the Activo branch
                // enters composition. Permissions that do not apply are dropped first, and all()
                // on an empty list is true, so a platform where none apply skips the explanation.
                PERMISOS_KIOSCO
                    .filter { plataforma.permisos.aplica(it) }
                    .all { plataforma.permisos.concedido(it) }
            }
            if (estado.permisosExplicados || todoConcedido) {
                // Fija la pantalla si la plataforma ofrece control de quiosco
                plataforma.kiosco?.PantallaFija(modelo::fijada)
                // The controller exists only while this branch is composed. Leaving the Activo
                // state discards the back stack.
                val controlador = rememberNavController()
                NavHost(
                    navController = controlador,
                    startDestination = Grafo.Kiosco,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Nested graph, so every kiosk route lives under Grafo.Kiosco, with Inicio as
                    // its first screen.
                    navigation<Grafo.Kiosco>(startDestination = RutaKiosco.Inicio) {
                        // launchSingleTop on each navigate stops repeated taps from stacking
                        // duplicate copies of the same destination. alSalir opens the exit model
                        // before moving to Salir.
                        composable<RutaKiosco.Inicio> {
                            PantallaKiosco(
                                modelo = modelo,
                                formato24h = plataforma.formato24h(),
                                alChecar = { tipo ->
                                    controlador.navigate(RutaKiosco.Checar(tipo.name)) { launchSingleTop = true }
                                },
                                alMostrarQr = { controlador.navigate(RutaKiosco.Qr) { launchSingleTop = true } },
                                alSalir = {
                                    modeloSalir.abrir()
                                    controlador.navigate(RutaKiosco.Salir) { launchSingleTop = true }
                                },
                            )
                        }
                        // Back returns to Inicio and keeps Inicio on the stack.
                        composable<RutaKiosco.Qr> {
                            PantallaQrKiosco(
                                modelo = modelo,
                                nombreApp = plataforma.nombreApp,
                                alVolver = { controlador.popBackStack(RutaKiosco.Inicio, inclusive = false) },
                            )
                        }
                        composable<RutaKiosco.Salir> {
                            // estado is a delegated property, so it cannot be smart-cast. If the
                            // state is no longer Activo when this destination composes, it renders
                            // nothing.
                            val activo = estado.kiosco as? EstadoKiosco.Activo ?: return@composable
                            PantallaSalirKiosco(
                                modelo = modeloSalir,
                                kiosco = activo,
                                zona = estado.zona,
                                formato24h = plataforma.formato24h(),
                                alCerrar = { controlador.popBackStack(RutaKiosco.Inicio, inclusive = false) },
                            )
                        }
                        // The check type travels as its enum name. If no entry matches the string,
                        // ENTRADA is used.
                        composable<RutaKiosco.Checar> { entrada ->
                            val tipo = TipoChecada.entries
                                .find { it.name == entrada.toRoute<RutaKiosco.Checar>().tipo }
                                ?: TipoChecada.ENTRADA
                            val alTerminar: () -> Unit = {
                                controlador.popBackStack(RutaKiosco.Inicio, inclusive = false)
                            }
                            // Scoped to this back-stack entry, so each check-in gets a fresh model
                            // for its tipo, which is dropped when the entry is popped. Camera
                            // permission is passed as a lambda, so it is read when the model asks.
                            val modeloChecada: ModeloChecadaKiosco = viewModel {
                                ModeloChecadaKiosco(
                                    nucleo = nucleo,
                                    tipo = tipo,
                                    ubicacion = plataforma.ubicacion,
                                    camaraPermitida = { plataforma.permisos.concedido(Permiso.CAMARA) },
                                    alTerminar = alTerminar,
                                )
                            }
                            // The model outlives a configuration change, so it is handed the
                            // controller of the activity now showing it.
                            modeloChecada.alTerminar = alTerminar
                            PantallaChecadaKiosco(modeloChecada, plataforma, estado.zona)
                        }
                    }
                }
            } else {
                // The navigation graph replaces this screen only once estado reports
                // permisosExplicados.
                PantallaPermisosKiosco(plataforma, modelo::permisosVistos)
            }
        }
    }
}
