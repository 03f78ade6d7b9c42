/*
 * Acts as the single entry point to the attendance core, handing punches, queue observation,
 * retries and background sync to its collaborators. It also keeps a local copy of each employee's
 * punch history under one shared cache key. Server responses and newly registered punches are
 * merged into that copy only while the session still belongs to the employee captured earlier.
 * This keeps a logout or user switch during a network call from writing one employee's history
 * into another's copy. Sync runs in a fixed order: pending push deregistration, queue upload, then
 * face-enrollment work.
 */
package mx.com.cyvelio.nucleo

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import mx.com.cyvelio.nucleo.almacen.AlmacenPreferencias
import mx.com.cyvelio.nucleo.api.ChecadaServidor
import mx.com.cyvelio.nucleo.api.ClienteApi
import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.api.SucursalYo
import mx.com.cyvelio.nucleo.checadas.CopiaChecadas
import mx.com.cyvelio.nucleo.checadas.CopiaRegistros
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.checadas.SolicitudChecada
import mx.com.cyvelio.nucleo.cola.ChecadaIlegible
import mx.com.cyvelio.nucleo.cola.ElementoCola
import mx.com.cyvelio.nucleo.cripto.NivelSeguridad
import mx.com.cyvelio.nucleo.geo.EstadoGeocerca
import mx.com.cyvelio.nucleo.geo.Geocerca
import mx.com.cyvelio.nucleo.geo.Ubicacion
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.rostro.RostroEmpleado
import mx.com.cyvelio.nucleo.sesion.GestorSesion
import mx.com.cyvelio.nucleo.sincronizacion.ResumenSincronizacion

class Nucleo private constructor(
    private val servicios: ServiciosPlataforma,
    private val sesion: GestorSesion,
    private val api: ClienteApi,
    private val rostro: RostroEmpleado,
) {
    /** Lee el nivel de seguridad de la llave del dispositivo. */
    suspend fun nivelSeguridadLlave(): NivelSeguridad = withContext(servicios.io) { servicios.firmador.nivelSeguridad() }

    /** Los ajustes locales del dispositivo. */
    val preferencias: AlmacenPreferencias
        get() = servicios.preferencias

    /**
     * Historial de checadas del rango, del servidor. Si hay empleado en
     * sesión, la respuesta se guarda también en la copia local.
     */
    suspend fun misChecadas(
        desdeMs: Long,
        hastaMs: Long,
    ): List<ChecadaServidor> {
        // The employee id is captured before the network call so it can be compared again once the
        // response arrives.
        val empleadoInicio = sesion.actual()?.empleado?.id
        val recientes = api.misChecadas(IsoUtc.formatear(desdeMs), IsoUtc.formatear(hastaMs))
        if (empleadoInicio != null) {
            enCache {
                // If the session ended or switched employee while the request was in flight, the
                // response is dropped instead of being stored under the wrong employee.
                if (sesion.actual()?.empleado?.id != empleadoInicio) return@enCache
                // When there is no stored copy, or the stored one belongs to someone else, an
                // empty copy for this employee is started; because the key is shared, saving it
                // replaces the other employee's copy.
                val registros = registrosGuardados(empleadoInicio) ?: CopiaRegistros(empleadoId = empleadoInicio)
                guardarCache(
                    "cache.mis_checadas",
                    CopiaRegistros.serializer(),
                    registros.conRespuesta(desdeMs, hastaMs, recientes, ahoraOficialMs()),
                )
            }
        }
        // The server list is returned whether or not it was cached, including when nobody is in
        // session.
        return recientes
    }

    /**
     * Historial del rango desde la copia local.
     *
     * Devuelve `null` si no hay sesión o no se guarda una copia de este
     * empleado.
     */
    suspend fun misChecadasGuardadas(
        desdeMs: Long,
        hastaMs: Long,
    ): CopiaChecadas? =
        enCache {
            // With no session there is nothing to read; with a session, only a copy whose owner
            // matches is used.
            val empleadoId = sesion.actual()?.empleado?.id ?: return@enCache null
            registrosGuardados(empleadoId)?.de(desdeMs, hastaMs)
        }

    /**
     * Agrega a la copia guardada las checadas registradas, solo si la sesión
     * sigue siendo de ese empleado.
     */
    internal suspend fun agregarARegistrosGuardados(
        empleadoId: String,
        registradas: List<ResultadoChecada>,
    ) {
        enCache {
            // The same ownership guard applies here, because the caller captured empleadoId before
            // registering the punches.
            if (sesion.actual()?.empleado?.id != empleadoId) return@enCache
            guardarCache(
                "cache.mis_checadas",
                CopiaRegistros.serializer(),
                (registrosGuardados(empleadoId) ?: CopiaRegistros(empleadoId)).conRegistradas(registradas, ahoraOficialMs()),
            )
        }
    }

    /**
     * Every employee shares one cache entry, so a copy whose owner differs counts as absent: a
     * copy saved for "A" and read for "B" yields null.
     */
    private fun registrosGuardados(empleadoId: String): CopiaRegistros? =
        this@Nucleo.leerCache("cache.mis_checadas", CopiaRegistros.serializer())?.takeIf {
            it.empleadoId == empleadoId
        }

    /**
     * Decide el estado de la geocerca del punto dado contra las sucursales
     * del empleado.
     */
    fun ubicar(
        sucursales: List<SucursalYo>,
        ubicacion: Ubicacion?,
    ): EstadoGeocerca = Geocerca.ubicar(sucursales, ubicacion)

    /** Registra la checada. */
    suspend fun checar(solicitud: SolicitudChecada): ResultadoChecar = checadas.checar(solicitud)

    /** Observa los elementos de la cola de checadas. */
    fun observarCola(): Flow<List<ElementoCola>> = cola.observar(servicios.io)

    /** Observa las checadas que no se pudieron leer del almacén local. */
    fun observarIlegibles(): Flow<List<ChecadaIlegible>> = cola.observarIlegibles(servicios.io)

    /**
     * Sube las checadas guardadas.
     *
     * Si quedó pendiente una baja de push, la completa primero. Con sesión
     * vigente, después envía los rechazos del rostro y lo prepara si hace
     * falta.
     */
    suspend fun sincronizar(forzar: Boolean = true): ResumenSincronizacion {
        // Deregistration is completed before the upload so it is never left behind by a sync that
        // stops early.
        if (bajaPushPendiente) completarBajaPush()
        val resumen = sincronizador.sincronizar(forzar)
        // A sync that was stopped returns its summary immediately and skips the face-enrollment
        // steps.
        if (resumen.detenidaPor != null) return resumen
        // Face steps need a refresh token; without one, the upload summary is still returned.
        if (sesion.actual()?.refreshToken == null) return resumen
        // Vigencia de seis horas para el registro facial.
        rostro.enviarRechazos()
        // 21_600_000 ms is 6 × 3_600_000 ms, which is six hours.
        rostro.prepararSiHaceFalta(21_600_000L)
        return resumen
    }

    /**
     * Prepara el registro facial sin tocar las checadas pendientes.
     * Devuelve `false` si no hay sesión vigente.
     */
    suspend fun prepararRostro(vigenciaMs: Long = 600_000L): Boolean {
        // The default of 600_000 ms is ten minutes; rejections are sent before preparing, and the
        // result of the preparation is what gets returned.
        if (sesion.actual()?.refreshToken == null) return false
        rostro.enviarRechazos()
        return rostro.prepararSiHaceFalta(vigenciaMs)
    }

    /** Programa la sincronización en segundo plano. */
    fun programarSincronizacion() = servicios.programador.programar()

    /**
     * Vuelve a poner en cola una checada rechazada y programa la
     * sincronización.
     */
    suspend fun reintentarRechazada(idCliente: String) {
        // The requeue finishes on the io dispatcher before the sync is scheduled, so the scheduled
        // run finds the checada already back in the queue.
        withContext(servicios.io) { cola.reintentarRechazada(idCliente) }
        servicios.programador.programar()
    }
}
