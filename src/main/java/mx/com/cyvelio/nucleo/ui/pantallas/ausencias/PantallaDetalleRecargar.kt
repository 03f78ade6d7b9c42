/*
 * Exposes the recargar function of the given ModeloDetalleSolicitud as a no-argument callback
 * bound to that modelo.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.runtime.Composable

import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloDetalleSolicitud

@Composable
internal fun PantallaDetalleRecargar(modelo: ModeloDetalleSolicitud): () -> Unit = modelo::recargar
