/*
 * Exposes current connectivity as an observable true-or-false StateFlow.
 */
package mx.com.cyvelio.nucleo.ui.plataforma

import kotlinx.coroutines.flow.StateFlow

/**
 * Monitor de conectividad del dispositivo: [enLinea] indica si hay red.
 */
interface MonitorRed {
    val enLinea: StateFlow<Boolean>
}
