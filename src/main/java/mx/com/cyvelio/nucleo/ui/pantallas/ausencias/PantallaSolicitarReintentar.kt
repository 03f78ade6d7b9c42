/*
 * Exposes reintentarCarga of the given ModeloSolicitar as a no-argument callback bound to that
 * same modelo instance.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.runtime.Composable

import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloSolicitar

@Composable
internal fun PantallaSolicitarReintentar(modelo: ModeloSolicitar): () -> Unit = modelo::reintentarCarga
