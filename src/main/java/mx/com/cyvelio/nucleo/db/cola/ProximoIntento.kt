/*
 * Wraps a single nullable Long, proximo, and every reader must handle null.
 */
package mx.com.cyvelio.nucleo.db.cola

data class ProximoIntento(val proximo: Long?)
