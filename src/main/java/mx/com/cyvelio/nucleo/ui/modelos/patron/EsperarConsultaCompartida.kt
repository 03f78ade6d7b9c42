package mx.com.cyvelio.nucleo.ui.modelos.patron

/**
 * Espera a que termine la consulta de estado compartida y devuelve su
 * resultado.
 */
internal suspend fun ModeloAccesoPatron.esperarConsultaCompartida(): Long? = consultaCompartida().await()
