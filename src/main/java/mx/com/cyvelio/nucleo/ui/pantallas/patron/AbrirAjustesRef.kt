/*
 * Exposes the platform's open-app-settings action as a receiverless callback.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi

private fun abrirAjustesRef(plataforma: PlataformaUi): () -> Unit = plataforma::abrirAjustesDeLaApp
