/*
 * Watches the Patrón session flow and, once a session turns active while an email check is
 * pending, returns the access screen to a fresh EstadoAcceso, or only sets a flag on the model if
 * a wait query is running.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import kotlinx.coroutines.flow.FlowCollector
import mx.com.cyvelio.nucleo.patron.EstadoSesionPatron

/**
 * Coleccionador del flujo de sesión del Patrón: cuando la sesión queda
 * activa mientras se espera la revisión del correo, el acceso vuelve a
 * su estado inicial.
 */
internal class EstadoSesionCollector(
    private val modelo: ModeloAccesoPatron,
) : FlowCollector<EstadoSesionPatron> {
    override suspend fun emit(patron: EstadoSesionPatron) {
        // Other states, and Activa with no pending email check, are ignored.
        if (patron is EstadoSesionPatron.Activa && modelo._estado.value.revisaCorreo != null) {
            if (modelo.consultandoEspera) {
                // Hay una consulta de espera en curso: solo se anota que
                // la sesión llegó durante ella.
                modelo.sesionDuranteConsulta = true
            } else {
                modelo._estado.value = EstadoAcceso()
            }
        }
    }
}
