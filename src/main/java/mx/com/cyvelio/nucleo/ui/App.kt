/*
 * Routes the whole app by the stage that the root model publishes. It first checks the core's
 * outdated-version state, and a non-null value shows a blocking update screen in place of anything
 * else. Otherwise it picks one screen or navigation graph for each stage. Each step screen gets a
 * view model built through a factory that captures root-model callbacks, so finishing or
 * cancelling a step calls back into the root model, which changes the stage and recomposes this
 * switch. Acceso handles employer access and its back handling, and ConSelectorPerfil adds a top
 * bar with the profile selector when an employer exists.
 */
package mx.com.cyvelio.nucleo.ui

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.SelectorPerfil
import mx.com.cyvelio.nucleo.ui.modelos.Etapa
import mx.com.cyvelio.nucleo.ui.modelos.ModeloActivacion
import mx.com.cyvelio.nucleo.ui.modelos.ModeloDocumentos
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloConfigurarKiosco
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloAccesoPatron
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloConfirmarRegistro
import mx.com.cyvelio.nucleo.ui.navegacion.NavegacionEmpleado
import mx.com.cyvelio.nucleo.ui.navegacion.NavegacionKiosco
import mx.com.cyvelio.nucleo.ui.navegacion.NavegacionPatron
import mx.com.cyvelio.nucleo.ui.pantallas.PantallaActivacion
import mx.com.cyvelio.nucleo.ui.pantallas.PantallaActualizar
import mx.com.cyvelio.nucleo.ui.pantallas.PantallaDocumentos
import mx.com.cyvelio.nucleo.ui.pantallas.PantallaPermisos
import mx.com.cyvelio.nucleo.ui.pantallas.PantallaSesionTerminada
import mx.com.cyvelio.nucleo.ui.pantallas.kiosco.PantallaConfigurarKiosco
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaAccesoPatron
import mx.com.cyvelio.nucleo.ui.pantallas.patron.PantallaConfirmarRegistro
import mx.com.cyvelio.nucleo.ui.plataforma.BuzonAvisos
import mx.com.cyvelio.nucleo.ui.plataforma.BuzonEnlaces
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.tema.TemaCyvelio

@Composable
fun App(nucleo: Nucleo, plataforma: PlataformaUi, buzon: BuzonEnlaces, avisos: BuzonAvisos = remember { BuzonAvisos() }) {
    TemaCyvelio {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // viewModel caches the root model in the nearest ViewModelStoreOwner, so the
            // initializer runs only on first creation; later recompositions with other nucleo,
            // buzon or avisos arguments keep the first instance.
            val raiz = viewModel<ModeloRaiz>(factory = viewModelFactory {
                initializer { ModeloRaiz(nucleo, buzon, avisos = avisos) }
            })
            // Collecting the stage as state means every stage change recomposes this block and
            // re-runs the switch below.
            val etapa = raiz.etapa.collectAsState().value
            val desactualizada = nucleo.version.desactualizada.collectAsState().value
            // Versión desactualizada: el bloqueo cubre todo, kiosco incluido.
            if (desactualizada != null) {
                // enKiosco is true only when the current stage is Kiosco, so the update screen
                // knows whether kiosk mode is active.
                PantallaActualizar(desactualizada, plataforma, enKiosco = etapa == Etapa.Kiosco)
                // Returning from the Surface lambda skips the stage switch, so nothing else is
                // drawn while the version is outdated.
                return@Surface
            }
            when (etapa) {
                Etapa.Cargando -> Cargando("Cargando…")
                // The welcome screen reuses Acceso with fixed values: no email, not expired,
                // sign-in mode and inicio true. As a result, no cancel is offered, and the
                // employee and kiosk options appear.
                Etapa.Bienvenida -> Acceso(nucleo, plataforma, raiz, correo = null, vencida = false, iniciarSesion = true, inicio = true)
                is Etapa.AccesoPatron -> Acceso(nucleo, plataforma, raiz, etapa.correo, etapa.vencida, etapa.iniciarSesion, etapa.inicio)
                Etapa.Patron -> NavegacionPatron(nucleo, plataforma, raiz)
                is Etapa.Activacion -> {
                    // Without a key the model is stored under its class, so a later Activacion
                    // stage reuses the same cached instance instead of building a new one.
                    val activacion = viewModel<ModeloActivacion>(factory = viewModelFactory {
                        initializer { ModeloActivacion(nucleo, alActivar = raiz::activacionTerminada) }
                    })
                    // Sólo se ofrece cancelar si la activación es cancelable.
                    PantallaActivacion(activacion, plataforma, etapa.enlace, etapa.reemplaza,
                        alCancelar = if (etapa.cancelable) raiz::cancelarActivacion else null)
                }
                is Etapa.SesionTerminada -> ConSelectorPerfil(raiz, plataforma) {
                    PantallaSesionTerminada(etapa.empleado, etapa.empresa, raiz::activarConOtraInvitacion)
                }
                Etapa.ConfigurarKiosco -> {
                    val kiosco = viewModel<ModeloConfigurarKiosco>(factory = viewModelFactory {
                        initializer { ModeloConfigurarKiosco(nucleo, alTerminar = raiz::kioscoEmparejado) }
                    })
                    // Regresar del sistema y el botón de la pantalla cancelan la configuración.
                    val alCancelar = { kiosco.cancelar(raiz::cancelarConfigurarKiosco) }
                    // The same lambda goes to both the back handler and the screen's cancel
                    // button, so the two paths cancel identically.
                    plataforma.AlRegresar(true, alCancelar)
                    PantallaConfigurarKiosco(kiosco, alCancelar = alCancelar)
                }
                is Etapa.ConfirmarRegistro -> {
                    // Clave por token: cada registro tiene su propio VM.
                    val clave = "confirmar-registro-${etapa.token.hashCode()}"
                    // The same token always maps to the same key, so recompositions and returns to
                    // this stage find the cached model instead of restarting confirmation.
                    val registro = viewModel<ModeloConfirmarRegistro>(key = clave, factory = viewModelFactory {
                        initializer { ModeloConfirmarRegistro(nucleo, etapa.token, alTerminar = raiz::registroConfirmado) }
                    })
                    // Back and the screen's own cancel button both leave the confirmation.
                    plataforma.AlRegresar(true, raiz::cancelarConfirmarRegistro)
                    PantallaConfirmarRegistro(registro, etapa.reemplaza,
                        alIniciarSesion = raiz::iniciarSesionTrasRegistro,
                        alRegistrarse = raiz::registrarDeNuevo,
                        alCancelar = raiz::cancelarConfirmarRegistro)
                }
                // Permissions, documents and ended-session screens are the stages wrapped with the
                // profile selector, so an employer can switch profile from them.
                Etapa.Permisos -> ConSelectorPerfil(raiz, plataforma) {
                    PantallaPermisos(plataforma, alContinuar = raiz::permisosVistos)
                }
                is Etapa.Documentos -> ConSelectorPerfil(raiz, plataforma) {
                    // The model is created once, but etapa.documentos is passed to the screen on
                    // every recomposition, so a new document list reaches the screen even though
                    // the model stays cached.
                    val docs = viewModel<ModeloDocumentos>(factory = viewModelFactory {
                        initializer { ModeloDocumentos(nucleo, raiz::documentoAceptado, alPosponer = raiz::documentoPospuesto) }
                    })
                    PantallaDocumentos(docs, etapa.documentos)
                }
                Etapa.Principal -> NavegacionEmpleado(nucleo, plataforma, raiz)
                // Kiosk navigation receives no root model, so nothing inside it can call
                // root-model callbacks.
                Etapa.Kiosco -> NavegacionKiosco(nucleo, plataforma)
            }
        }
    }
}

/**
 * Acceso de patrón. Con [inicio] (la bienvenida) no se ofrece cancelar; se
 * ofrece entrar como empleado y, si la plataforma tiene kiosco, configurarlo.
 */
@Composable
private fun Acceso(
    nucleo: Nucleo, plataforma: PlataformaUi, raiz: ModeloRaiz,
    correo: String?, vencida: Boolean, iniciarSesion: Boolean, inicio: Boolean,
) {
    // Both Bienvenida and AccesoPatron reach this unkeyed viewModel call, so they share one cached
    // instance; volver calls reiniciar on it before handing control back to the root model.
    val patron = viewModel<ModeloAccesoPatron>(factory = viewModelFactory {
        initializer { ModeloAccesoPatron(nucleo, alComenzar = raiz::soyPatron, alTerminar = raiz::accesoPatronTerminado) }
    })
    // Cancelar reinicia el modelo y cancela el acceso de patrón.
    val volver = {
        patron.reiniciar()
        raiz.cancelarAccesoPatron()
    }
    // Fuera de la bienvenida, Regresar cancela.
    plataforma.AlRegresar(!inicio, volver)
    // With inicio true, alCancelar is null, alIrEmpleado is set, and kiosk setup appears only if
    // plataforma.kiosco is non-null; with inicio false, only cancel is offered.
    PantallaAccesoPatron(patron, correo, vencida, iniciarSesion,
        alCancelar = if (inicio) null else volver,
        alIrEmpleado = if (inicio) raiz::soyEmpleado else null,
        alConfigurarKiosco = if (inicio && plataforma.kiosco != null) raiz::configurarKiosco else null,
    )
}

/**
 * Con patrón activo, envuelve el contenido en un Scaffold cuya barra superior
 * lleva el nombre de la app y el selector de perfil; sin patrón, muestra el
 * contenido tal cual.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConSelectorPerfil(raiz: ModeloRaiz, plataforma: PlataformaUi, contenido: @Composable () -> Unit) {
    // Profiles are collected as state, so the bar appears or disappears as soon as an employer is
    // added or removed.
    val perfiles = raiz.perfiles.collectAsState().value
    if (!perfiles.hayPatron) {
        contenido()
        // Below this return, the Scaffold's inner padding is applied and then consumed, so
        // imePadding adds only the keyboard inset beyond what the bars already cover, without
        // counting those insets twice.
        return
    }
    // Título en una sola línea, con puntos suspensivos si no cabe.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(plataforma.nombreApp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                actions = {
                    SelectorPerfil(perfiles, alElegir = raiz::elegirPerfil,
                        alEntrarComoPatron = raiz::soyPatron, alActivarEmpleado = raiz::activarConOtraInvitacion, alAgregarme = null)
                },
            )
        },
    ) { relleno ->
        Surface(
            Modifier.fillMaxSize().padding(relleno).consumeWindowInsets(relleno).imePadding(),
            color = MaterialTheme.colorScheme.background,
        ) { contenido() }
    }
}
