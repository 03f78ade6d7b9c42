package mx.com.cyvelio.nucleo.ui.plataforma

import androidx.compose.runtime.Composable

/**
 * Control de modo kiosco / pantalla fija.
 */
interface ControlKiosco {

    /**
     * Sección de la pantalla con el control de pantalla fija. `alCambiar`
     * reporta el nivel de fijación vigente.
     */
    @Composable
    fun PantallaFija(alCambiar: (FijacionKiosco) -> Unit)

    /** Libera la fijación al irse la pantalla. */
    fun liberar()
}
