/*
 * Submits the access form in one of two ways. In REGISTRO mode it builds a SolicitudRegistro from
 * the trimmed name and business, sends it, resets the wait-query counter and switches the state to
 * the email check, clearing the password; with no wait to query, the check starts stopped. Otherwise it signs in with email and password, then
 * either shows the business list or hands over to terminarOOfrecer. Coroutine cancellation is
 * rethrown, and other failures go to fallo.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import mx.com.cyvelio.nucleo.patron.SolicitudRegistro

/** Inicia sesión en el Patrón, o solicita el registro. */
internal suspend fun ModeloAccesoPatron.enviarBloque(
        acceso: EstadoAcceso,
        correo: String,
) {
        try {
                if (acceso.modo == ModoAcceso.REGISTRO) {
                        val solicitud = SolicitudRegistro(
                                nombre = acceso.nombre.trim(),
                                nombreNegocio = acceso.negocio.trim(),
                                email = correo,
                                password = acceso.password,
                                zonaHoraria = ZonasMx.delTelefono(),
                        )
                        val respuesta = nucleo.patron.solicitarRegistro(solicitud)
                        // Vigencia en horas, redondeada hacia arriba y de al menos una.
                        val horas = respuesta.vigenciaS?.let { ((it + 3599) / 3600).coerceAtLeast(1) }
                        consultasEspera = 0
                        // detenida is true when the response carries no espera value: there is no wait to query.
                        _estado.update {
                                it.copy(
                                        password = "",
                                        verPassword = false,
                                        enviando = false,
                                        revisaCorreo = RevisaCorreo(
                                                correo = correo,
                                                vigenciaHoras = horas,
                                                detenida = respuesta.espera == null,
                                        ),
                                )
                        }
                } else {
                        val usuario = nucleo.patron.iniciarSesion(correo, acceso.password)
                        porHuella = false
                        // A business choice is offered only when there is more than one business
                        // and acceso.vencida is false; otherwise the flow continues directly.
                        if (usuario.empresas.size > 1 && !acceso.vencida) {
                                _estado.update { it.copy(enviando = false, negocios = usuario.empresas) }
                        } else {
                                terminarOOfrecer()
                        }
                }
        } catch (cancelacion: CancellationException) {
                throw cancelacion // dejar pasar la cancelación: no es un fallo a mostrar.
        } catch (error: Exception) {
                fallo(error)
        }
}
