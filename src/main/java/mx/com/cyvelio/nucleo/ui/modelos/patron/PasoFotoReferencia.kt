/*
 * Sealed steps of the reference photo: Tomando with an optional notice, Subiendo without data, and
 * Lista holding the reference.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.ReferenciaRostro

/** La foto de referencia: tomándola, subiéndola o ya lista. */
sealed interface PasoFotoReferencia {

    data class Tomando(val aviso: String? = null) : PasoFotoReferencia

    data object Subiendo : PasoFotoReferencia

    data class Lista(val referencia: ReferenciaRostro) : PasoFotoReferencia
}
