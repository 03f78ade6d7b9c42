/*
 * Activates this phone against the backend and adjusts local state to the account that comes back.
 * The token is read from the link or text first. If a previous session has pending items, they are
 * synced. Other accounts' unsent items block activation unless forced. A signed request is sent
 * and its response saved as the session. Only then are the queue, photos, remembered names, caches
 * and face brought in line with that account.
 */
package mx.com.cyvelio.nucleo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import mx.com.cyvelio.nucleo.api.ClienteApi
import mx.com.cyvelio.nucleo.api.RespuestaActivacion
import mx.com.cyvelio.nucleo.api.SolicitudActivacion
import mx.com.cyvelio.nucleo.cadena.hashSolicitudActivacion
import mx.com.cyvelio.nucleo.cripto.aBase64
import mx.com.cyvelio.nucleo.rostro.RostroEmpleado
import mx.com.cyvelio.nucleo.sesion.GestorSesion

/** Orquestador de dominio:
 * - `activar` enlaza un celular: sincroniza la cola de la sesión previa, exige decisión por pendientes de
 *   otras cuentas, aparta pendientes de otras cuentas y borra sus fotos, y al cambiar de cuenta borra caches
 *   y rostro. */
class Nucleo private constructor(
    private val config: ConfigNucleo,
    private val servicios: ServiciosPlataforma,
    private val sesion: GestorSesion,
    private val api: ClienteApi,
    private val rostro: RostroEmpleado,
) {

    // --- Activación de celular ---------------------------------------------------------------------

    /** Activa este celular contra el backend con el token escrito en `enlaceOToken`. `forzar` omite la
     * comprobación de pendientes de otras cuentas. Con sesión previa y pendientes, intenta sincronizarlos
     * antes de activar. */
    suspend fun activar(
        enlaceOToken: String,
        forzar: Boolean,
        identidad: IdentidadInvitacion?,
    ): RespuestaActivacion {
        // Unreadable input fails with EnlaceInvalido before any session, queue or network work.
        val token = Enlaces.tokenEscrito(enlaceOToken, config.enlaces) ?: throw ErrorNucleo.EnlaceInvalido()

        // (1) Con sesión previa y pendientes: sincronizar (forzado) antes de activar. Best-effort.
        val previa = sesion.actual()
        // Only a previous session with a refresh token triggers the forced sync. Its pending count
        // is read on the io dispatcher.
        if (previa?.refreshToken != null) {
            val pend = withContext(servicios.io) { cola.pendientesDe(previa.empleado.id) }
            if (pend > 0L) {
                // Sync failures are swallowed so activation goes on. Cancellation is rethrown so
                // the coroutine still stops.
                try {
                    sincronizador.sincronizar(true)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
        }

        // (2) Pendientes de otras cuentas (excepto las de la invitación) ⇒ decisión.
        if (!forzar) {
            // Counts from other accounts are summed, skipping those matching the invitation
            // identity. Counts of 3 and 2 from others plus 5 from the invited person give 5, which
            // throws PendientesSinEnviar(5).
            var otros = 0L
            for (p in pendientesPorPersona()) {
                if (identidad != null && p.esDe(identidad)) continue
                otros += p.cantidad
            }
            if (otros > 0L) throw ErrorNucleo.PendientesSinEnviar(otros)
        }

        // Key failures are wrapped in ErrorNucleo.Llave. Cancellation passes through unchanged.
        val llavePublica =
            try {
                servicios.firmador.llavePublicaSpki()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ErrorNucleo.Llave(e)
            }
        val llavePublicaB64 = llavePublica.aBase64()
        // The hash covers both the Base64 public key and the token, and feeds the attestation sent
        // in the same request.
        val hash = hashSolicitudActivacion(llavePublicaB64, token)
        val respuesta =
            api.activar(
                SolicitudActivacion(
                    token = token,
                    llavePublica = llavePublicaB64,
                    plataforma = servicios.plataforma,
                    atestacion = atestacionActivacion(hash),
                )
            )
        // The session is saved before any local cleanup, so an exception in later steps leaves the
        // new activation stored.
        sesion.guardarActivacion(respuesta)

        // With no previous session, previa?.empleado?.id is null and differs from the new id, so
        // caches and face are also cleared on a first activation.
        withContext(servicios.io) {
            // (3) Apartar pendientes de otras cuentas y borrar sus fotos.
            for (borrado in cola.apartarDeOtros(respuesta.empleado.id)) fotos.borrar(borrado.ruta)
            // (4) Reencolar las retenidas de esta cuenta.
            cola.reencolarTrasActivar(
                respuesta.empleado.id,
                servicios.reloj.ahoraEpochMs() - CASI_ENTREGADOS_MS,
            )
            // (5) Recordar el nombre de la persona activada y de su empresa.
            recordarPersona(respuesta.empleado.id, Persona(respuesta.empleado.nombre, respuesta.empresa.nombre))
            // (6) Caches: borrar solo al cambiar de cuenta.
            if (previa?.empleado?.id != respuesta.empleado.id) borrarCaches()
        }
        // Al cambiar de cuenta, borrar el rostro registrado.
        if (previa?.empleado?.id != respuesta.empleado.id) rostro.borrar()
        // Re-programa el siguiente disparo.
        servicios.programador.programar()
        return respuesta
    }

    private companion object {
        /**
         * 30 days in milliseconds is 2,592,000,000. The Long literal keeps the product from
         * overflowing Int. Step (4) passes now minus this value as the cutoff.
         */
        const val CASI_ENTREGADOS_MS = 30L * 24 * 3600 * 1000
    }
}
