package mx.com.cyvelio.nucleo.sincronizacion

import mx.com.cyvelio.nucleo.Nucleo

/**
 * Da acceso al [Nucleo].
 */
interface TieneNucleo { val nucleo: Nucleo }
