/*
 * Signs a worker out by running every step that needs credentials before local state is dropped.
 * The active GestorSesion supplies the refresh token checked before the sync, the push
 * deregistration and the remote revocation. The second manager, sesionBaja, takes a session only
 * when the push deregistration has to be retried later. Local caches and face data are cleared
 * last on both branches.
 */
package mx.com.cyvelio.nucleo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import mx.com.cyvelio.nucleo.api.ClienteApi
import mx.com.cyvelio.nucleo.rostro.RostroEmpleado
import mx.com.cyvelio.nucleo.sesion.EstadoSesion
import mx.com.cyvelio.nucleo.sesion.GestorSesion

/**
 * sesion is the active session manager, while sesionBaja receives a session only through adoptar
 * inside cerrarSesion.
 */
@Suppress("LongParameterList")
class Nucleo internal constructor(
    val config: ConfigNucleo,
    private val servicios: ServiciosPlataforma,
    private val sesion: GestorSesion,
    private val api: ClienteApi,
    private val sesionBaja: GestorSesion,
    private val rostro: RostroEmpleado,
) {

    /**
     * Cierra la sesión.
     *
     * Si el empleado tiene checadas pendientes, primero se sincroniza (best
     * effort, con espera opcionalmente acotada por
     * `config.esperaAlCerrarSesionMs`) mientras aún hay credenciales. Luego se
     * envían los rechazos de rostro y se intenta dar de baja el registro de push.
     * Si esa baja falló por un error transitorio, la sesión se traspasa a
     * [sesionBaja] para reintentarla después; si no, se revoca el refresh token
     * en el servidor. Por último se olvida la sesión local y se borran las caches
     * y los datos de rostro.
     */
    suspend fun cerrarSesion() {
        // A null session or a missing refresh token skips the pending-queue check and goes
        // straight to face rejections.
        val s = sesion.actual()
        if (s?.refreshToken != null) {
            val pendientes = withContext(servicios.io) { cola.pendientesDe(s.empleado.id) }
            if (pendientes > 0) {
                try {
                    // Best effort: un fallo de la sincronización no impide el cierre.
                    val espera = config.esperaAlCerrarSesionMs
                    if (espera == null) {
                        sincronizador.sincronizar(true)
                    } else {
                        // withTimeoutOrNull returns null on expiry instead of throwing, so with a
                        // 3000 ms limit the sync is abandoned after three seconds and sign-out
                        // continues.
                        withTimeoutOrNull(espera) {
                            sincronizador.sincronizar(true)
                        }
                    }
                } catch (e: CancellationException) {
                    // La cancelación se propaga.
                    throw e
                } catch (e: Exception) {
                    // Se ignora: el cierre continúa.
                }
            }
        }

        // Los rechazos de rostro se envían mientras la sesión sigue vigente.
        rostro.enviarRechazos()

        // La baja del push sólo se intenta si hay registro de push y refresh token.
        // Queda pendiente únicamente si la baja remota falló por un error transitorio.
        var pushPorBajar = servicios.preferencias.leer("push.registrado") != null
        // Only the presence of the refresh token matters here, since api.borrarPush receives no
        // argument.
        val refrescoParaPush = if (pushPorBajar) sesion.refreshActual() else null
        if (refrescoParaPush != null) {
            try {
                api.borrarPush()
                pushPorBajar = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A non-transient failure clears the flag, so the session is revoked remotely
                // instead of being handed to sesionBaja.
                pushPorBajar = transitorio(e)
            }
            if (pushPorBajar) {
                // Se intenta también borrar el registro local del proveedor, con tiempo acotado.
                try {
                    withTimeoutOrNull(10000L) {
                        config.push.borrar()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Best effort: el fallo se ignora.
                }
            }
        } else {
            // Without a refresh token there is nothing to retry with, so no deregistration is left
            // pending.
            pushPorBajar = false
        }

        // El registro de push local se descarta en cualquier caso.
        servicios.preferencias.guardar("push.registrado", null)
        // The session is reread after the remote calls rather than reusing s.
        val guardada = sesion.actual()
        if (pushPorBajar && guardada?.refreshToken != null) {
            // La baja del push quedó pendiente: la sesión pasa a la sesión de baja
            // para reintentarla y se programa el trabajo en segundo plano.
            sesionBaja.adoptar(guardada)
            // Both adoption and scheduling run before sesion.olvidar(), so the session has already
            // been handed over when the active one is forgotten.
            servicios.programador.programar()
        } else {
            // Revocación remota del refresh token restante.
            sesion.refreshActual()?.let { api.cerrarSesion(it) }
        }
        // Forgetting comes after every remote call because those calls depend on the active
        // session's credentials.
        sesion.olvidar()
        enCache { borrarCaches() }
        rostro.borrar()
    }

    /**
     * Indica si queda una baja de push pendiente: hay una sesión de baja guardada
     * o su estado es [EstadoSesion.NoDisponible].
     */
    val bajaPushPendiente: Boolean
        get() = sesionBaja.actual() != null ||
            sesionBaja.estado.value is EstadoSesion.NoDisponible
}
