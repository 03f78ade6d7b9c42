/*
 * Holds the alerts screen's fixed Compose content lambdas as fields of one object, so each lambda
 * is built once and the same instance is passed on every use. None reads outside state, so sharing
 * them does not change what they draw.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.Subtitulo
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso

/**
 * Lambdas Composable de la pantalla de alertas que no capturan
 * estado; se comparten como instancias únicas.
 */
internal object PantallaAlertasSingletons {

    /**
     * With no receiver, it fits plain content slots; the description labels the icon for screen
     * readers.
     */
    val iconoActualizar: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = "Actualizar")
    }

    val textoPorRevisar: @Composable () -> Unit = { Text("Por revisar") }

    val textoRevisadas: @Composable () -> Unit = { Text("Revisadas") }

    /**
     * The RowScope receiver matches Row-scoped content slots such as a button's, though the text
     * ignores the scope.
     */
    val textoEntendido: @Composable RowScope.() -> Unit = { Text("Entendido") }

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
     */
    val avisoSupervisor: @Composable LazyItemScope.() -> Unit = {
        Aviso(
            "Como supervisor puedes ver las alertas; solo el dueño las revisa.",
            TipoAviso.INFO,
        )
    }

    val subtituloJornada: @Composable LazyItemScope.() -> Unit = { Subtitulo("Jornada (informativas)") }

    val textoCerrar: @Composable RowScope.() -> Unit = { Text("Cerrar") }

    val textoNotaObligatoria: @Composable () -> Unit = { Text("Nota (obligatoria)") }

}
