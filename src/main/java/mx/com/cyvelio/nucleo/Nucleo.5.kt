/*
 * Finishes a pending push-token removal and registers the device's push token with the backend,
 * each path serialized by its own mutex. Removal works through its own session manager and API
 * client, built over the same storage and clock but kept apart from `api` and `sesion`. Both paths
 * rethrow coroutine cancellation and turn other failures into `false`. Removal also sorts errors
 * so that only transient ones leave it pending. Registration stores a hash of the device and
 * token, with a timestamp, to skip repeat sends within a day.
 */
package mx.com.cyvelio.nucleo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mx.com.cyvelio.nucleo.api.ClienteApi
import mx.com.cyvelio.nucleo.api.SolicitudPush
import mx.com.cyvelio.nucleo.cripto.sha256Hex
import mx.com.cyvelio.nucleo.sesion.GestorSesion
import mx.com.cyvelio.nucleo.sesion.SesionGuardada

// This file is an excerpt of the Nucleo class. It holds the logic that finishes a pending
// push-removal and the one that registers the device's push token, with their helper for
// classifying errors. Members used here and declared elsewhere:
//   val bajaPushPendiente: Boolean
public class Nucleo(
  val config: ConfigNucleo,
  internal val servicios: ServiciosPlataforma,
) {
  internal val sesion: GestorSesion = GestorSesion(servicios.almacen, servicios.reloj)

  internal val api: ClienteApi = ClienteApi(config.http, config.urlEndpoint, sesion)

  // Instancias dedicadas a completar la baja de push pendiente. Son ajenas a `api`/`sesion` y se serializan con su
  // propio candado (`candadoBaja`).
  private val sesionBaja: GestorSesion = GestorSesion(servicios.almacen, servicios.reloj)

  private val apiBaja: ClienteApi = ClienteApi(config.http, config.urlEndpoint, sesionBaja)

  private val candadoBaja: Mutex = Mutex()

  private val candadoPush: Mutex = Mutex()

  /**
   * Intenta completar una baja de token de push que quedó pendiente: borra el registro de push en el backend, cierra la
   * sesión asociada y olvida la sesión guardada para la baja.
   *
   * @return `true` si ya no queda nada pendiente: o no había baja pendiente, o se completó. `false` si no hay sesión
   * guardada para la baja, o si el borrado en el backend falló por un error transitorio.
   */
  public suspend fun completarBajaPush(): Boolean {
    // The whole check-delete-close-forget sequence runs under `candadoBaja`, so concurrent callers
    // run one after another and each sees the state the previous one left.
    candadoBaja.withLock {
      if (!bajaPushPendiente) return true
      val guardada = sesionBaja.actual() ?: return false
      // Sin refreshToken no hay forma de autenticarse en el backend: se limpia solo localmente.
      if (guardada.refreshToken == null) {
        sesionBaja.olvidar()
        return true
      }
      try {
        // If the delete fails with a transient error, the call returns `false` before any local
        // state changes. Any other failure falls through and the close still completes. For
        // example, `ErrorNucleo.Api` with status 503 returns `false`, while status 404 continues
        // on to close and forget.
        apiBaja.borrarPush()
      } catch (c: CancellationException) {
        throw c
      } catch (e: Exception) {
        // Un fallo transitorio deja la baja pendiente para reintentar; uno definitivo no impide completar el cierre.
        if (transitorio(e)) return false
      }
      // When no refreshed session is available, the backend logout is skipped, but the saved
      // removal session is still forgotten and the call reports `true`.
      val s = sesionBaja.refreshActual()
      if (s != null) apiBaja.cerrarSesion(s)
      sesionBaja.olvidar()
      return true
    }
  }

  // Transitorio (conviene reintentar) vs definitivo (reintentar es inútil).
  private fun transitorio(e: Exception): Boolean = when (e) {
    is ErrorNucleo.SinConexion,
    is ErrorNucleo.AlmacenNoDisponible,
    -> true

    is ErrorNucleo.Api -> e.status >= 500 || e.status == 429 || e.status == 408 || e.status == 426

    else -> false
  }

  // =====================================================================
  // Push
  // =====================================================================

  /**
   * Registra el token de push del dispositivo en el backend.
   *
   * Devuelve `false` sin contactar al backend si no hay sesión con refresh, si no se obtuvo el token a tiempo o si el
   * token viene vacío o con espacios. Se omite el envío si el mismo token ya se registró para el mismo dispositivo hace
   * menos de un día, salvo que se pida [forzar]. Un fallo al registrar también da `false`.
   *
   * @param forzar ignora el registro previo y manda siempre el registro al backend.
   */
  public suspend fun registrarPush(forzar: Boolean = false): Boolean {
    // Sin sesión con refresh no hay cuenta sobre la cual registrar.
    val guardada = sesion.actual() ?: return false
    if (guardada.refreshToken == null) return false
    // Fuera del candado; el tope evita que un token nativo colgado bloquee el registro.
    val token = try {
      // When the timeout expires, `withTimeoutOrNull` returns null instead of throwing, and other
      // token-source exceptions are also mapped to null. Both cases then reach the blank check and
      // return `false`.
      withTimeoutOrNull(TIMEOUT_TOKEN_PUSH_MS) { config.push.token() }
    } catch (c: CancellationException) {
      throw c
    } catch (_: Exception) {
      null
    }
    if (token.isNullOrBlank() || token.any { it.isWhitespace() }) return false
    // Huella del par dispositivo/token; el separador `|` evita que partes diferentes den la misma cadena.
    val dispositivoId = guardada.dispositivoId
    val huella = sha256Hex((dispositivoId + "|" + token).encodeToByteArray())
    // The lock covers read, compare, send and save, so a second concurrent call with the same
    // token only sees the record after the first call has saved it.
    candadoPush.withLock {
      // The stored value has the form `<huella>|<epochMs>`. A missing record or a malformed part
      // gives null and counts as not registered.
      val registrado = servicios.preferencias.leer(KEY_PUSH_REGISTRADO)?.split('|')
      val ahora = servicios.reloj.ahoraEpochMs()
      val huellaRegistrada = registrado?.getOrNull(0)
      // A record counts as recent only if the hash matches and the elapsed time falls in [0,
      // 86,400,000). For example, a record saved at 1,000 is still recent at 86,400,999, because
      // the elapsed time is 86,399,999. A clock that has moved backwards gives a negative elapsed
      // time, which forces a new send.
      val ultimo = huellaRegistrada == huella && registrado?.getOrNull(1)?.toLongOrNull()
        ?.let { ahora - it in 0 until CADA_MILLIS_EN_UN_DIA } == true
      if (ultimo && !forzar) return true
      return try {
        api.registrarPush(SolicitudPush(token = token, plataforma = config.push.plataforma))
        // The record is written only after the backend accepts the request, so a failed send keeps
        // the old record and the next call tries again. The timestamp saved is the one taken
        // before the request.
        servicios.preferencias.guardar(KEY_PUSH_REGISTRADO, "$huella|$ahora")
        true
      } catch (c: CancellationException) {
        throw c
      } catch (_: Exception) {
        false
      }
    }
  }

  private companion object {
    /**
     * Preferences key that holds the `huella|timestamp` record of the last successful
     * registration.
     */
    const val KEY_PUSH_REGISTRADO = "push.registrado"

    // Margen de espera a que el SO devuelva su token.
    const val TIMEOUT_TOKEN_PUSH_MS = 10_000L

    // Ventana en la que no se vuelve a registrar el mismo token para el mismo dispositivo.
    const val CADA_MILLIS_EN_UN_DIA = 24 * 60 * 60 * 1000L
  }
}
