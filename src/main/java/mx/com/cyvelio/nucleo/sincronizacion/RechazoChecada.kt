/*
 * Rejection data: idCliente plus nullable status, codigo and detalle.
 */
package mx.com.cyvelio.nucleo.sincronizacion

data class RechazoChecada(val idCliente: String, val status: Int?, val codigo: String?, val detalle: String?)
