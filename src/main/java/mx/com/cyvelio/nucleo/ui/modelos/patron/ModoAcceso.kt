/*
 * Two access modes, REGISTRO and INICIO, that select an access flow.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

enum class ModoAcceso { REGISTRO, INICIO }
