/*
 * Returns a reference to recargar bound to modelo, the same callback that
 * PantallaMisSolicitudesRecargar returns.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.runtime.Composable

import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloMisSolicitudes

@Composable
internal fun PantallaMisSolicitudesRecargarVacio(modelo: ModeloMisSolicitudes): () -> Unit = modelo::recargar
