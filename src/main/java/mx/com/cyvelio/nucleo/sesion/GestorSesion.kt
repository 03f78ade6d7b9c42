/*
 * Keeps the device credential in memory, mirrors it as JSON in a secure store under one key, and
 * publishes a state derived from it through a StateFlow. Reads go through a lazy load that keeps
 * retrying until the store answers. Every write goes through the private save helper, which
 * persists first and then updates memory and state together. Operations that change the credential
 * hold a mutex, so concurrent renewals end up sharing one refresh.
 */
package mx.com.cyvelio.nucleo.sesion

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import mx.com.cyvelio.nucleo.almacen.AlmacenSeguro
import mx.com.cyvelio.nucleo.api.RespuestaActivacion
import mx.com.cyvelio.nucleo.api.RespuestaSesion
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.cripto.DatosIlegibles

/** Gestiona la credencial del dispositivo: guarda, renueva de forma segura y expone "¿está activo?". */
class GestorSesion(
    private val almacen: AlmacenSeguro,
    private val clave: String = CLAVE,
    private val ahoraMs: () -> Long,
) {
    companion object {
        const val CLAVE = "sesion.dispositivo"
        const val ACCESO_POR_DEFECTO_S = 15L * 60
        /**
         * With accesoExpiraMs = 1,000,000, an access token counts as valid only while the clock
         * reads below 940,000.
         */
        const val MARGEN_MS = 60_000L           // considera caduco un acceso a 1 min de vencer
    }

    @Volatile
    private var sesion: SesionGuardada? = null
    private val candado = Mutex()

    /** Mientras sea true, la sesión en memoria aún no refleja lo guardado en el almacén. */
    @Volatile
    private var porLeer = true
    /**
     * Stays NoDisponible until the store has been read successfully once.
     */
    private val _estado = MutableStateFlow<EstadoSesion>(EstadoSesion.NoDisponible)
    val estado: StateFlow<EstadoSesion> = _estado.asStateFlow()

    init {
        recargar()
    }

    /** La credencial vigente, o null si no hay. Se consulta al almacén mientras no se haya podido leer. */
    fun actual(): SesionGuardada? {
        // porLeer stays true after a failed read, so every call retries the store until one
        // succeeds.
        if (porLeer) {
            recargar()
        }
        return sesion
    }

    /**
     * Lee la credencial del almacén si aún no se ha leído. Devuelve false si el almacén no está
     * disponible; en ese caso el estado pasa a "no disponible" y se reintentará más tarde.
     */
    fun recargar(): Boolean {
        if (!porLeer) {
            return true
        }
        var guardada: SesionGuardada? = null
        try {
            val s = almacen.leer(clave)
            if (s != null) {
                // Malformed JSON becomes null, which is treated exactly like having no stored
                // session.
                guardada = runCatching {
                    jsonNucleo.decodeFromString(SesionGuardada.serializer(), s)
                }.getOrNull()
            }
        } catch (e: DatosIlegibles) {
            // Datos que no se pueden descifrar: se tratan como si no hubiera sesión.
        } catch (e: Exception) {
            // Only failures other than DatosIlegibles land here: porLeer is left true and the
            // caller gets false.
            _estado.value = EstadoSesion.NoDisponible
            return false
        }
        // Checked again so that a value read here does not overwrite a credential saved or cleared
        // while the read was in progress.
        if (porLeer) {
            sesion = guardada
            porLeer = false
            _estado.value = estadoDe(guardada)
        }
        return true
    }

    /** El acceso guardado si sigue vigente y hay refresh token, o null. */
    fun accesoVigente(): String? {
        val guardada = actual() ?: return null
        // A session without a refresh token is Vencida, so any leftover access token is never
        // handed out.
        if (guardada.refreshToken == null) {
            return null
        }
        val acceso = guardada.acceso
        // A null here can also mean the token is expired or close to expiry, so callers can still
        // use renovar to obtain a fresh one.
        return if (acceso != null && ahoraMs() < guardada.accesoExpiraMs - MARGEN_MS) acceso else null
    }

    /** Guarda lo otorgado al activar, incluido el refresh token ROTANTE. */
    suspend fun guardarActivacion(r: RespuestaActivacion) = candado.withLock {
        // Expiry is now plus 15 minutes, for example a clock of 0 gives 900,000 ms.
        guardar(
            SesionGuardada(
                acceso = r.acceso,
                accesoExpiraMs = ACCESO_POR_DEFECTO_S * 1000 + ahoraMs(),
                refreshToken = r.refreshToken,
                dispositivoId = r.dispositivoId,
                empleado = r.empleado,
                empresa = r.empresa,
            ),
        )
    }

    /** Adopta una credencial ya completa guardándola y publicándola. */
    suspend fun adoptar(s: SesionGuardada) = candado.withLock { guardar(s) }

    /**
     * Devuelve un acceso vigente. Si el guardado vale, lo da ya. Si está caduco, refresca **UNA** vez con
     * rotación y lo guarda (todo bajo el mutex, así N llamadas concurrentes disparan 1 solo refresh). Si el
     * refresh se niega, guarda la sesión sin acceso ni refresh (queda "vencida") y devuelve null.
     */
    suspend fun renovar(
        rechazado: String?,
        refrescar: suspend (refreshToken: String) -> RespuestaSesion?,
    ): String? = candado.withLock {
        val guardada = actual() ?: return@withLock null
        val refresh = guardada.refreshToken ?: return@withLock null
        // The stored access token is reused unless it is the one just refused (rechazado) or it
        // falls inside the one-minute margin.
        guardada.acceso
            ?.takeIf { it != rechazado && ahoraMs() < guardada.accesoExpiraMs - MARGEN_MS }
            ?.let { return@withLock it }

        // El refresh ROTA el token. Si se cancelara a mitad y el servidor ya hubiera rotado, perderíamos el
        // refresh vigente y la credencial quedaría inservible. Con NonCancellable corre hasta completarse y
        // el token nuevo queda guardado.
        withContext(NonCancellable) {
            val r = refrescar(refresh)
            if (r == null) {
                // The saved session keeps the employee and company but leaves state as Vencida, so
                // later calls return null without refreshing.
                guardar(guardada.copy(acceso = null, refreshToken = null)) // persiste sin el refresh usado
                null
            } else {
                guardar(
                    guardada.copy(
                        acceso = r.acceso,
                        accesoExpiraMs = ahoraMs() + r.expiraEnS * 1000,
                        refreshToken = r.refreshToken,
                    ),
                )
                r.acceso
            }
        }
    }

    /** El refresh token vigente, o null si no hay sesión. */
    fun refreshActual(): String? = actual()?.refreshToken

    /** Borra la sesión y vuelve a "sin activar". */
    suspend fun olvidar() = candado.withLock {
        sesion = null
        // Marking it as read stops actual() from loading the old value back from the store.
        porLeer = false
        almacen.guardar(clave, null)
        _estado.value = EstadoSesion.SinActivar
    }

    private fun guardar(s: SesionGuardada) {
        // The store is written before memory, so if it throws, the in-memory session and the state
        // stay unchanged.
        almacen.guardar(clave, jsonNucleo.encodeToString(SesionGuardada.serializer(), s))
        sesion = s
        porLeer = false
        _estado.value = estadoDe(s)
    }

    private fun estadoDe(s: SesionGuardada?): EstadoSesion = when {
        s == null -> EstadoSesion.SinActivar
        // A session that has no refresh token but keeps its identity is shown as expired, not as
        // never activated.
        s.refreshToken == null -> EstadoSesion.Vencida(s.empleado, s.empresa)
        else -> EstadoSesion.Activa(s.empleado, s.empresa, s.dispositivoId)
    }
}
