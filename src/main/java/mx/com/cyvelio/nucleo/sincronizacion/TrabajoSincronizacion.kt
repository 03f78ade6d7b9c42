/*
 * Runs one background sync pass for WorkManager and turns its outcome into success, retry or
 * failure. The worker finds the Nucleo through the application context and reloads the kiosk
 * session. It then syncs the kiosk if it is active, otherwise the core. Finally it weighs the
 * summary's stop reason together with the pending push unsubscribe flag.
 */
package mx.com.cyvelio.nucleo.sincronizacion

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import mx.com.cyvelio.nucleo.Nucleo

/**
 * Corre la sincronización del [Nucleo] en segundo plano (la del kiosco, si está activo) y traduce
 * el resumen obtenido a un resultado de WorkManager.
 */
class TrabajoSincronizacion(contexto: Context, parametros: WorkerParameters) :
    CoroutineWorker(contexto, parametros) {

    override suspend fun doWork(): ListenableWorker.Result {
        // Failure is returned only when the application does not implement TieneNucleo, and it is
        // final, so WorkManager will not rerun this work.
        val nucleo = (applicationContext as? TieneNucleo)?.nucleo
            ?: return ListenableWorker.Result.failure()
        // Si la sesión no se pudo recargar, se reintenta más adelante.
        if (!nucleo.kiosco.sesion.recargar()) return ListenableWorker.Result.retry()
        // Both branches pass true; any exception becomes retry.
        val resumen = try {
            if (nucleo.kiosco.activo) nucleo.kiosco.sincronizar(true) else nucleo.sincronizar(true)
        } catch (e: Exception) {
            // Fallo técnico → al backoff de WorkManager.
            return ListenableWorker.Result.retry()
        }
        // Read after the sync, so it reflects what this pass left pending.
        val bajaPushPendiente = nucleo.bajaPushPendiente
        return when (resumen.detenidaPor) {
            // A clean run succeeds only when nothing is left to resolve and no unsubscribe is
            // pending; for example, porResolver = 3 gives retry.
            null -> if (resumen.porResolver <= 0L && !bajaPushPendiente) ListenableWorker.Result.success()
                    else ListenableWorker.Result.retry()
            // Sin conexión, error del servidor o almacén no disponible → repetir cuando haya condiciones.
            MotivoDetencion.SIN_CONEXION, MotivoDetencion.ERROR_SERVIDOR, MotivoDetencion.ALMACEN_NO_DISPONIBLE ->
                ListenableWorker.Result.retry()
            // Sesión inválida: solo se reintenta si quedó una baja pendiente.
            MotivoDetencion.SESION_VENCIDA, MotivoDetencion.SIN_SESION ->
                if (bajaPushPendiente) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
            // Con la app desactualizada reintentar no sirve: se cierra con Success.
            MotivoDetencion.APP_DESACTUALIZADA -> ListenableWorker.Result.success()
        }
    }
}
