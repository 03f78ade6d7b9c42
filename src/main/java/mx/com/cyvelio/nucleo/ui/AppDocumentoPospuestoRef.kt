/*
 * Adapts the held ModeloRaiz to a (DocumentoLegal) -> Unit callback, handing each received
 * document unchanged to documentoPospuesto on that same instance.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.documentoPospuesto] usada como callback. */
internal class AppDocumentoPospuestoRef(private val receiver: ModeloRaiz) : (DocumentoLegal) -> Unit {
    override fun invoke(documento: DocumentoLegal) = receiver.documentoPospuesto(documento)
}
