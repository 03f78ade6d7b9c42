/*
 * Single-method trigger for a deferred sync run, usable as a lambda.
 */
package mx.com.cyvelio.nucleo.sincronizacion

/**
 * Disparador de la sincronización diferida: `programar()` una ejecución.
 */
fun interface ProgramadorSincronizacion {
  fun programar()
}
