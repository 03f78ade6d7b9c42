/*
 * Adapts the held ModeloRaiz to a (DocumentoLegal) -> Unit callback, passing each received
 * document unchanged to documentoAceptado on that same instance.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.documentoAceptado] usada como callback. */
internal class AppDocumentoAceptadoRef(private val receiver: ModeloRaiz) : (DocumentoLegal) -> Unit {
    override fun invoke(documento: DocumentoLegal) = receiver.documentoAceptado(documento)
}
