/*
 * Exposes cerrarAviso of the given ModeloDetalleSolicitud as a no-argument callback bound to that
 * same modelo instance.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.runtime.Composable

import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloDetalleSolicitud

@Composable
internal fun PantallaDetalleCerrarAviso(modelo: ModeloDetalleSolicitud): () -> Unit = modelo::cerrarAviso
