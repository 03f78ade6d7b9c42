/*
 * Exposes recargar of the given ModeloMisSolicitudes as a no-argument callback bound to that same
 * modelo instance.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.runtime.Composable

import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloMisSolicitudes

@Composable
internal fun PantallaMisSolicitudesRecargar(modelo: ModeloMisSolicitudes): () -> Unit = modelo::recargar
