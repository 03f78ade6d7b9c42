/*
 * Shows the last step of an employer's sign-up, after the email is confirmed, and draws everything
 * from the state flow of ModeloConfirmarRegistro. While estado.creando is true, only a loading
 * indicator appears. Otherwise a scrolling column shows the brand, a warning if another session
 * will be replaced, any error, and a main button chosen by estado.salida. The business is created
 * only through modelo.crear. Every other outcome returns control to the caller through
 * alIniciarSesion, alRegistrarse or alCancelar.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloConfirmarRegistro
import mx.com.cyvelio.nucleo.ui.modelos.patron.SalidaRegistro
import mx.com.cyvelio.nucleo.ui.tema.logoMarca

/**
 * Pantalla del registro de un patrón que sigue a la confirmación del correo.
 *
 * El usuario ya confirmó su correo; la pantalla muestra el botón para terminar de crear el
 * negocio. Solo al tocar se crea el negocio.
 *
 * Si en el teléfono hay una sesión abierta de otro patrón, se advierte antes de crear la cuenta.
 *
 * @param modelo modelo que ejecuta la creación del negocio
 * @param reemplaza nombre del patrón con sesión abierta en el teléfono, si la hay
 */
@Composable
fun PantallaConfirmarRegistro(
    modelo: ModeloConfirmarRegistro,
    reemplaza: String?,
    alIniciarSesion: (correo: String?) -> Unit,
    alRegistrarse: () -> Unit,
    alCancelar: () -> Unit,
) {
    // collectAsState recomposes the screen on every state change, so moving from creando to an
    // outcome or an error redraws the screen without extra wiring.
    val estado by modelo.estado.collectAsState()
    // Scope tied to this composition. The sign-in callbacks are started from it, so they run in a
    // coroutine that is cancelled if the screen leaves composition.
    val alcance = rememberCoroutineScope()

    // The early return replaces the whole form with the loader, so no button is on screen while
    // creation runs, and creation cannot be started twice.
    if (estado.creando) {
        Cargando("Creando tu negocio…")
        return
    }

    Box(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier.anchoLegible().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Image(
                imageVector = logoMarca,
                contentDescription = null,
                modifier = Modifier.size(64.dp).align(Alignment.CenterHorizontally),
            )
            TituloPantalla(
                texto = "Crea tu negocio",
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            Text(
                text = "Confirmaste tu correo. Toca el botón para terminar de crear tu negocio y " +
                    "entrar a tu cuenta.",
                style = MaterialTheme.typography.bodyLarge,
            )

            // Si en el teléfono hay una sesión abierta de otro patrón, se advierte antes de crear.
            if (reemplaza != null) {
                Aviso(
                    texto = "En este teléfono hay una sesión de patrón abierta ($reemplaza). Si " +
                        "continúas, se cerrará aquí.",
                    tipo = TipoAviso.ADVERTENCIA,
                )
            }
            // An error is shown next to the buttons, not instead of them. With salida still null,
            // the user can tap "Crear mi negocio" again to retry.
            estado.error?.let { Aviso(it, TipoAviso.ERROR) }

            // El botón principal varía según cómo terminó el intento de registro.
            when (estado.salida) {
                // INICIAR_SESION and REGISTRO_CERRADO both sign in with modelo.correoSugerido().
                // They differ only in button style, primary here and secondary for a closed
                // registration.
                SalidaRegistro.INICIAR_SESION -> BotonGrande(
                    texto = "Iniciar sesión",
                    alPulsar = { alcance.launch { alIniciarSesion(modelo.correoSugerido()) } },
                )
                // Sends the user back to the start of sign-up through the caller's alRegistrarse.
                // The model is not involved.
                SalidaRegistro.REGISTRARSE ->
                    BotonGrande(texto = "Registrarme otra vez", alPulsar = alRegistrarse)
                SalidaRegistro.REGISTRO_CERRADO -> BotonSecundario(
                    texto = "Ya tengo cuenta",
                    alPulsar = {
                        alcance.launch { alIniciarSesion(modelo.correoSugerido()) }
                    },
                )
                // A null salida means no attempt has finished yet, so the main action starts the
                // creation.
                null -> BotonGrande(texto = "Crear mi negocio", alPulsar = modelo::crear)
            }

            // The extra "Ya tengo cuenta" appears only before an outcome exists. REGISTRO_CERRADO
            // already shows it as its only action, and INICIAR_SESION offers sign-in directly.
            if (estado.salida == null) {
                BotonSecundario(
                    texto = "Ya tengo cuenta",
                    alPulsar = { alcance.launch { alIniciarSesion(modelo.correoSugerido()) } },
                )
            }
            // Cancel stays available for every outcome, including after an error.
            BotonTexto(
                texto = "Cancelar",
                alPulsar = alCancelar,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
    }
}
