/*
 * Returns a reference to recargar bound to modelo, the same callback that PantallaDetalleRecargar
 * returns.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.runtime.Composable

import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloDetalleSolicitud

@Composable
internal fun PantallaDetalleRecargarBoton(modelo: ModeloDetalleSolicitud): () -> Unit = modelo::recargar
