/*
 * Classifies HTTP statuses: a 4xx outside the non-final set is a definitive rejection, and 426
 * maps to APP_DESACTUALIZADA.
 */
package mx.com.cyvelio.nucleo.sincronizacion

/**
 * Códigos 4xx que no se tratan como rechazo definitivo: 401, 408/429 y 425/426.
 */
private val NO_DEFINITIVOS = setOf(401, 408, 425, 426, 429)

/** Un 4xx fuera de [NO_DEFINITIVOS] es rechazo definitivo. */
fun esRechazoDefinitivo(status: Int): Boolean = status in 400..499 && status !in NO_DEFINITIVOS

/**
 * For example, 500 or 401 both yield ERROR_SERVIDOR; only 426 differs.
 */
fun motivoDeErrorApi(status: Int): MotivoDetencion =
  if (status == 426) MotivoDetencion.APP_DESACTUALIZADA else MotivoDetencion.ERROR_SERVIDOR
