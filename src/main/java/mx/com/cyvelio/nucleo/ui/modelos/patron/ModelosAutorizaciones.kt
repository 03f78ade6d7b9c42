/*
 * The two decision strings, approve and reject, as shared constants.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

const val DECISION_APROBAR = "aprobar"

const val DECISION_RECHAZAR = "rechazar"
