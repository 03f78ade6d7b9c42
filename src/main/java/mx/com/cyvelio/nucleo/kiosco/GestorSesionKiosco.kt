/*
 * Keeps a kiosk device's saved session in a secure store and publishes a derived state through
 * estado. The session is read lazily: construction tries one load, and while porLeer stays true
 * every call to actual() tries again. The suspend mutators run under the mutex and write through
 * the private guardar, which persists JSON, updates the in-memory copy, clears porLeer and
 * recomputes estado. renovar reuses a still-valid access token or calls the caller's refresh
 * function, and a failed refresh turns the binding into a revoked one.
 */
package mx.com.cyvelio.nucleo.kiosco

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import mx.com.cyvelio.nucleo.almacen.AlmacenSeguro
import mx.com.cyvelio.nucleo.api.RespuestaSesion
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.cripto.DatosIlegibles

/**
 * Persistencia y ciclo de vida de la sesión de un dispositivo vinculado
 * como kiosco: la guarda en el [AlmacenSeguro], renueva el acceso con el
 * refresh y publica el [estado] resultante.
 *
 * Las transiciones se serializan con un candado. La llamada remota de
 * [renovar] corre en un bloque no cancelable.
 *
 * [ahoraMs] existe para inyectar un reloj simulado en las pruebas.
 */
class GestorSesionKiosco(
    private val almacen: AlmacenSeguro,
    private val ahoraMs: () -> Long,
) {
    companion object {
        /**
         * Store key holding the session as JSON; olvidar writes null under it.
         */
        const val CLAVE = "sesion.kiosco"

        /** Margen previo al vencimiento en el que el acceso se renueva. */
        const val MARGEN_MS = 60_000L
    }

    @Volatile
    private var sesion: SesionKioscoGuardada? = null
    private val candado = Mutex()

    // `true` mientras la sesión no se haya leído del almacén (o la lectura
    // falló); [actual] vuelve a intentarlo.
    @Volatile
    private var porLeer = true

    /**
     * Starts as NoDisponible and stays so until a read of the store succeeds or a mutator stores a
     * session.
     */
    private val _estado = MutableStateFlow<EstadoKiosco>(EstadoKiosco.NoDisponible)
    val estado: StateFlow<EstadoKiosco> = _estado.asStateFlow()

    init {
        recargar()
    }

    /** Sesión guardada, leyéndola del almacén si aún no se leyó. */
    fun actual(): SesionKioscoGuardada? {
        if (porLeer) recargar()
        return sesion
    }

    /**
     * (Re)carga la sesión desde el almacén. Devuelve `false` cuando la
     * lectura falla por un motivo distinto a un dato ilegible; el estado
     * pasa entonces a [EstadoKiosco.NoDisponible]. Volver a llamarlo
     * reintenta la lectura.
     */
    fun recargar(): Boolean {
        // Once a read succeeded, or guardar or olvidar set the session, the store is not consulted
        // again.
        if (!porLeer) return true
        val leida = try {
            // A missing key and text that fails to decode both give null, which becomes
            // SinConfigurar.
            almacen.leer(CLAVE)?.let { texto ->
                // Dato ilegible o con formato ajeno: la vinculación no sirve,
                // pero la app abre en "sin configurar" en vez de caer.
                runCatching { jsonNucleo.decodeFromString(SesionKioscoGuardada.serializer(), texto) }.getOrNull()
            }
        } catch (_: DatosIlegibles) {
            // Unreadable data counts as no session and clears porLeer, so it is not retried.
            null
        } catch (_: Exception) {
            // porLeer stays true, so the next actual() retries the read.
            _estado.value = EstadoKiosco.NoDisponible
            return false
        }
        // recargar runs outside the mutex; writing the older read here would overwrite a session
        // that a concurrent guardar or olvidar already set.
        if (!porLeer) return true // lo resolvió un guardar/olvidar concurrente
        sesion = leida
        porLeer = false
        _estado.value = estadoDe(leida)
        return true
    }

    /** Acceso vigente en memoria, o `null` si hay que renovarlo. */
    fun accesoVigente(): String? {
        val s = actual() ?: return null
        // A missing refresh token is treated like revocation, just as estadoDe does.
        if (s.refreshToken == null || s.revocado) return null
        val acceso = s.acceso ?: return null
        // With accesoExpiraMs 1,000,000 and a margin of 60,000, the token is returned only while
        // now is below 940,000.
        return if (ahoraMs() < s.accesoExpiraMs - MARGEN_MS) acceso else null
    }

    /** Persiste la vinculación recién emparejada. */
    suspend fun guardarEmparejamiento(r: RespuestaEmparejar) = candado.withLock {
        guardar(
            SesionKioscoGuardada(
                acceso = r.acceso,
                accesoExpiraMs = ahoraMs() + r.expiraEnS * 1000,
                refreshToken = r.refreshToken,
                dispositivoId = r.dispositivoId,
                kiosco = r.kiosco,
                secretoQr = r.secretoQr,
                qr = r.qr,
                sucursal = r.sucursal,
                empresa = r.empresa,
            ),
        )
    }

    /**
     * Devuelve un acceso vigente. Reutiliza el guardado si todavía vale y no
     * es [rechazado]; si no, lo renueva con el refresh. Si el backend no
     * devuelve un refresh nuevo, la vinculación queda revocada y devuelve
     * `null`.
     */
    suspend fun renovar(rechazado: String?, refrescar: suspend (String) -> RespuestaSesion?): String? =
        candado.withLock {
            val s = actual() ?: return@withLock null
            val token = s.refreshToken?.takeIf { !s.revocado } ?: return@withLock null
            // A stored token equal to rechazado is renewed even when it has not yet expired.
            s.acceso?.takeIf { it != rechazado && ahoraMs() < s.accesoExpiraMs - MARGEN_MS }
                ?: withContext(NonCancellable) {
                    val nueva = refrescar(token)
                    if (nueva == null || nueva.refreshToken == null) {
                        // sesionTerminada is set only here, not in marcarRevocado; estadoDe passes
                        // it on to Revocado.
                        guardar(
                            s.copy(
                                acceso = null,
                                refreshToken = null,
                                revocado = true,
                                sesionTerminada = true,
                            ),
                        )
                        null
                    } else {
                        // Only the token fields change; the device, kiosk, QR and branch data are
                        // kept.
                        guardar(
                            s.copy(
                                acceso = nueva.acceso,
                                accesoExpiraMs = ahoraMs() + nueva.expiraEnS * 1000,
                                refreshToken = nueva.refreshToken,
                            ),
                        )
                        nueva.acceso
                    }
                }
        }

    /**
     * Borra el acceso y el refresh y deja la vinculación como revocada, si
     * no lo estaba ya.
     */
    suspend fun marcarRevocado() = candado.withLock {
        // No session or an already revoked one means no write and no change to estado.
        actual()?.takeIf { !it.revocado }?.let { s ->
            guardar(s.copy(acceso = null, refreshToken = null, revocado = true))
        }
    }

    /**
     * Actualiza el kiosco, la sucursal y la empresa guardados si la sesión
     * sigue activa y es del mismo kiosco.
     */
    suspend fun actualizar(info: InfoKiosco) = candado.withLock {
        val s = actual()
        // Information for a different kiosk id is ignored.
        if (s != null && !s.revocado && s.kiosco.id == info.kiosco.id) {
            guardar(s.copy(kiosco = info.kiosco, sucursal = info.sucursal, empresa = info.empresa))
        }
    }

    /** Desvincula y vuelve al estado "sin configurar". */
    suspend fun olvidar() = candado.withLock {
        sesion = null
        // Clearing porLeer makes a recargar still in progress discard its result.
        porLeer = false
        almacen.guardar(CLAVE, null)
        _estado.value = EstadoKiosco.SinConfigurar
    }

    /**
     * Always called with the mutex held. The store write comes first, so if it throws, the
     * in-memory session and estado stay unchanged.
     */
    private fun guardar(s: SesionKioscoGuardada) {
        almacen.guardar(CLAVE, jsonNucleo.encodeToString(SesionKioscoGuardada.serializer(), s))
        sesion = s
        porLeer = false
        _estado.value = estadoDe(s)
    }

    private fun estadoDe(s: SesionKioscoGuardada?): EstadoKiosco = when {
        s == null -> EstadoKiosco.SinConfigurar
        // A missing refresh token counts as revoked even when revocado is false.
        s.revocado || s.refreshToken == null ->
            EstadoKiosco.Revocado(s.kiosco.nombre, s.sucursal, s.empresa, s.sesionTerminada)
        else -> EstadoKiosco.Activo(s.kiosco.id, s.kiosco.nombre, s.sucursal, s.empresa, s.dispositivoId)
    }
}
