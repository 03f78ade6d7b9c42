/*
 * Same shape as cola.ProximoIntento, a nullable Long, but kept as a distinct type in this package.
 */
package mx.com.cyvelio.nucleo.db.kiosco

data class ProximoIntento(val proximo: Long?)
