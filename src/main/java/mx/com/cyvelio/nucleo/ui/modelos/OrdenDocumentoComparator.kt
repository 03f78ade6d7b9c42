/*
 * Orders legal documents by the position of their tipo in ModeloRaiz.ORDEN. Unlisted types rank as
 * ORDEN.size, so they come after all listed ones and tie among themselves.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import mx.com.cyvelio.nucleo.api.DocumentoLegal

class OrdenDocumentoComparator : Comparator<DocumentoLegal> {
    override fun compare(a: DocumentoLegal, b: DocumentoLegal): Int {
        val posicionA = ModeloRaiz.ORDEN.indexOf(a.tipo).takeIf { it >= 0 } ?: ModeloRaiz.ORDEN.size
        val posicionB = ModeloRaiz.ORDEN.indexOf(b.tipo).takeIf { it >= 0 } ?: ModeloRaiz.ORDEN.size
        return compareValues(posicionA, posicionB)
    }
}
