/*
 * Keeps one user session: a short-lived access token with its expiry time, and a refresh token
 * persisted as JSON in AlmacenSeguro under CLAVE. The constructor restores any stored session and
 * seeds a StateFlow from it. Every write goes through guardar, which persists the session,
 * replaces the in-memory field and republishes the derived state, so the three always change
 * together. Reads take no lock, while writes run under one Mutex so refresh-token rotation happens
 * one caller at a time; a caller that gets a 401 passes the rejected token to renovar.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mx.com.cyvelio.nucleo.almacen.AlmacenSeguro
import mx.com.cyvelio.nucleo.almacen.leerOpcional
import mx.com.cyvelio.nucleo.api.jsonNucleo

/**
 * Sesión del Aut para **cualquier app del patrón**: el acceso en memoria con
 * margen, y el **refresh persistido** (`sesion.patron`) con rotación.
 *
 * La renovación va **serializada**: la rotación termina en `NonCancellable`,
 * porque una cancelación a mitad de la rotación dejaría una sesión zombi
 * (guardada con un refresh ya revocado).
 *
 * @param almacen persistencia segura del refresh (`AlmacenSeguro`).
 * @param ahoraMs reloj en milisegundos; inyectable para probar la caducidad.
 */
class GestorSesionPatron(
    private val almacen: AlmacenSeguro,
    private val ahoraMs: () -> Long,
) {
    /**
     * Kotlin's Mutex is not reentrant, so the private helpers never lock; they are called only
     * from inside withLock blocks or during construction.
     */
    private val candado = Mutex()

    /**
     * Volatile so the lock-free readers see the latest session assigned by writers holding the
     * mutex.
     */
    @Volatile
    private var sesion: SesionPatronGuardada? = cargar()

    /**
     * Declared after sesion because initializers run in order, so estadoDe sees the session
     * already loaded.
     */
    private val _estado = MutableStateFlow(estadoDe(sesion))

    /** Estado observable para la UI ([EstadoSesionPatron]). */
    val estado: StateFlow<EstadoSesionPatron> = _estado.asStateFlow()

    /** Sesión instalada restaurada/guardada, o `null` si no hay. */
    fun actual(): SesionPatronGuardada? = sesion

    /**
     * Acceso en memoria si sigue vigente (no caducado y con margen); si no, `null`
     * para forzar renovación. Rápido y sin bloqueo: el camino caliente.
     */
    fun accesoVigente(): String? = sesion?.let { s ->
        s.refreshToken ?: return null
        // With accesoExpiraMs = 1_000_000, the token is returned only while the clock reads below
        // 940_000; after that this returns null and the caller must renew.
        s.acceso?.takeIf { ahoraMs() < s.accesoExpiraMs - MARGEN_MS }
    }

    /**
     * Persiste una sesión recién iniciada (login o re-auth), reemplazando la anterior.
     *
     * @param email email para mostrar.
     * @param nombre nombre para mostrar.
     */
    suspend fun guardarInicio(
        r: RespuestaSesionUsuario,
        email: String,
        nombre: String?,
    ) = candado.withLock {
        // If the refresh token is missing, this throws inside withLock, the mutex is released and
        // nothing is saved.
        val refresh = requireNotNull(r.refreshToken) {
            "La API no devolvió el refresh: falta X-Cliente: app"
        }
        // expiraEnS is in seconds: a response with 900 gives an expiry 900_000 ms after now.
        guardar(
            SesionPatronGuardada(
                acceso = r.acceso,
                accesoExpiraMs = ahoraMs() + r.expiraEnS * 1000,
                refreshToken = refresh,
                email = email,
                nombre = nombre,
                empresaId = r.empresaId,
                rol = r.rol,
                empresas = r.empresas,
            ),
        )
    }

    /**
     * Renueva el acceso. **Serializado con Mutex**: si otro caso ya renovó
     * mientras se esperaba el candado, devuelve el acceso fresco recién rotado sin
     * volver a llamar al servidor.
     *
     * El `refrescar` y la rotación/persistencia corren en [NonCancellable]: una
     * cancelación no debe dejar la sesión a medio guardar.
     *
     * @param rechazado el acceso que el caso identificó como vencido (un 401). Si
     *   el acceso actual ya es otro token fresco, no se renueva.
     * @param refrescar `suspend (refreshToken) -> RespuestaSesionUsuario?` (null si
     *   el refresh también se rechazó).
     * @return el acceso vigente, o `null` si no se pudo renovar (sesión vencida).
     */
    suspend fun renovar(
        rechazado: String?,
        refrescar: suspend (refreshToken: String) -> RespuestaSesionUsuario?,
    ): String? = candado.withLock {
        val guardada = sesion ?: return@withLock null
        // A session without a refresh token has expired, so no server call is attempted.
        val refreshActual = guardada.refreshToken ?: return@withLock null
        // Double-check after waiting for the lock: if another caller already rotated the tokens,
        // the access token differs from rechazado and is returned. If it equals rechazado, it is
        // renewed even when the clock says it is still valid.
        val vigente = guardada.acceso?.takeIf {
            it != rechazado && ahoraMs() < guardada.accesoExpiraMs - MARGEN_MS
        }
        if (vigente != null) return@withLock vigente
        // The server may rotate the refresh token during refrescar, so cancelling before the save
        // would leave a revoked token stored.
        withContext(NonCancellable) {
            val r = refrescar(refreshActual)
            // A response without a refresh token counts as a failure. Email and name are kept, so
            // the state becomes Vencida rather than SinSesion.
            if (r == null || r.refreshToken == null) {
                guardar(guardada.copy(acceso = null, refreshToken = null))
                null
            } else {
                // rol and empresas are replaced together, and only when empresas is non-empty, so
                // they never come from different responses.
                guardar(
                    guardada.copy(
                        acceso = r.acceso,
                        accesoExpiraMs = ahoraMs() + r.expiraEnS * 1000,
                        refreshToken = r.refreshToken,
                        empresaId = r.empresaId ?: guardada.empresaId,
                        rol = if (r.empresas.isNotEmpty()) r.rol else guardada.rol,
                        empresas = if (r.empresas.isNotEmpty()) r.empresas else guardada.empresas,
                    ),
                )
                r.acceso
            }
        }
    }

    /** El refresh actual para un logout servidor, o `null`. */
    fun refreshActual(): String? = sesion?.refreshToken

    /** Borra el refresh guardado y todo el estado en memoria. Corre tras cerrar sesión. */
    suspend fun olvidar() = candado.withLock {
        sesion = null
        almacen.guardar(CLAVE, null)
        _estado.value = EstadoSesionPatron.SinSesion
    }

    private fun guardar(nueva: SesionPatronGuardada) {
        // Persisting comes first: if the store throws, the in-memory session and the published
        // state stay unchanged.
        almacen.guardar(CLAVE, jsonNucleo.encodeToString(SesionPatronGuardada.serializer(), nueva))
        sesion = nueva
        _estado.value = estadoDe(nueva)
    }

    private fun cargar(): SesionPatronGuardada? {
        val crudo = almacen.leerOpcional(CLAVE) ?: return null
        // Corrupt or incompatible JSON is treated as having no session instead of failing
        // construction.
        return runCatching { jsonNucleo.decodeFromString(SesionPatronGuardada.serializer(), crudo) }.getOrNull()
    }

    /** Deriva el [EstadoSesionPatron] de una sesión instalada. Separa [SinSesion] de [Vencida]. */
    private fun estadoDe(s: SesionPatronGuardada?): EstadoSesionPatron = when {
        s == null -> EstadoSesionPatron.SinSesion
        // Vencida keeps the email and company name, so a re-login prompt can show who was signed
        // in.
        s.refreshToken == null -> EstadoSesionPatron.Vencida(s.email, s.empresa?.nombre)
        else -> EstadoSesionPatron.Activa(s.email, s.nombre, s.empresa, s.rol, s.empresas)
    }

    companion object {
        /** Clave del refresh en el almacén seguro. */
        const val CLAVE = "sesion.patron"

        /** Margen antes del vencimiento para renovar y no caer justo en la frontera. */
        const val MARGEN_MS = 60_000L
    }
}
