/*
 * Orders legal documents by the position of their tipo in ModeloRaiz.ORDEN. Unlisted types rank as
 * ORDEN.size, so they come after all listed ones and tie among themselves.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import mx.com.cyvelio.nucleo.api.DocumentoLegal

class OrdenDocumentoComparator : Comparator<DocumentoLegal> {
    override fun compare(legal: DocumentoLegal, legal1: DocumentoLegal): Int {
        val indexOf = ModeloRaiz.ORDEN.indexOf(legal.tipo).takeIf { it >= 0 } ?: ModeloRaiz.ORDEN.size
        val indexOf1 = ModeloRaiz.ORDEN.indexOf(legal1.tipo).takeIf { it >= 0 } ?: ModeloRaiz.ORDEN.size
        return compareValues(indexOf, indexOf1)
    }
}
