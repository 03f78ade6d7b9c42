/*
 * Exposes cargarMas of the given ModeloMisSolicitudes as a no-argument callback bound to that same
 * modelo instance.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.runtime.Composable

import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloMisSolicitudes

@Composable
internal fun PantallaMisSolicitudesCargarMas(modelo: ModeloMisSolicitudes): () -> Unit = modelo::cargarMas
