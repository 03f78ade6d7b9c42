/*
 * Runs the Google sign-in step: it asks the provider for an ID token, keeps it in tokenGoogle and
 * passes it with the phone's time zone to entrarConGoogle. Cancellation, no accounts and provider
 * failures each clear both loading flags in _estado, and the last two also set an error message.
 * Unexpected exceptions go to falloGoogle, while coroutine cancellation is rethrown.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import mx.com.cyvelio.nucleo.patron.SolicitudGoogle
import mx.com.cyvelio.nucleo.ui.plataforma.ProveedorGoogle
import mx.com.cyvelio.nucleo.ui.plataforma.ResultadoGoogle

/**
 * Pide la cuenta de Google y, con su token, inicia el acceso al Patrón.
 */
internal suspend fun ModeloAccesoPatron.continuarConGoogleBloque(proveedor: ProveedorGoogle) {
        try {
                when (val resultado = proveedor.pedirIdToken()) {
                        is ResultadoGoogle.Token -> {
                                // Se guarda el token de identidad de Google.
                                tokenGoogle = resultado.idToken
                                // The token is stored before entrarConGoogle runs, so it stays set
                                // even if that call throws.
                                entrarConGoogle(
                                        SolicitudGoogle(
                                                idToken = resultado.idToken,
                                                zonaHoraria = ZonasMx.delTelefono(),
                                        )
                                )
                        }
                        // The user backed out, so loading stops and no error is shown.
                        ResultadoGoogle.Cancelado -> _estado.update {
                                it.copy(enviando = false, conGoogle = false)
                        }
                        ResultadoGoogle.SinCuentas -> _estado.update {
                                it.copy(
                                        enviando = false,
                                        error = "No hay una cuenta de Google en este teléfono. " +
                                                "Agrégala en los ajustes del teléfono o entra con tu correo y contraseña.",
                                        conGoogle = false,
                                )
                        }
                        is ResultadoGoogle.Fallo -> _estado.update {
                                // The provider's own message becomes the error shown.
                                it.copy(enviando = false, error = resultado.mensaje, conGoogle = false)
                        }
                }
        } catch (cancelacion: CancellationException) {
                throw cancelacion // dejar pasar la cancelación: no es un fallo a mostrar.
        } catch (error: Exception) {
                // Any other exception, including one thrown by entrarConGoogle, is handled by
                // falloGoogle.
                falloGoogle(error)
        }
}
