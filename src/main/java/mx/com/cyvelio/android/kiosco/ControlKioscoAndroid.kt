/*
 * Pins the hosting activity into Android lock task mode while a composable screen is shown, and
 * unpins it on request. PantallaFija records the activity, keeps the screen awake and hides the
 * system bars, then on every resume calls fijar and passes the resulting FijacionKiosco to the
 * newest callback. When the app is device owner, fijar adds its own package to the allowed list
 * before calling startLockTask, so that call gives the full locked mode. liberar sets the shared
 * liberada flag first so a later resume does not pin again, then stops lock task and empties the
 * allowed list.
 */
package mx.com.cyvelio.android.kiosco

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import mx.com.cyvelio.nucleo.ui.plataforma.ControlKiosco
import mx.com.cyvelio.nucleo.ui.plataforma.FijacionKiosco
import java.lang.ref.WeakReference

/**
 * Control de kiosco de Android.
 *
 * Para decidir si hay que pedir la fijación de pantalla, el control consulta
 * `ActivityManager.getLockTaskModeState()` y sólo llama a `startLockTask()`
 * cuando no hay una sesión activa.
 *
 * La fijación se vuelve a pedir cada vez que la actividad se reanuda
 * (`LifecycleResumeEffect`), hasta que [liberar] sale del modo kiosco.
 */
class ControlKioscoAndroid(contexto: Context) : ControlKiosco {

    // Sólo el contexto de aplicación: la conversación con el sistema
    // (DevicePolicyManager, ActivityManager) pasa por aquí.
    // La actividad se recibe por la composición y se conserva débilmente para
    // poder liberarla después.
    private val app = contexto.applicationContext
    /**
     * Stays null until PantallaFija runs its effect; in that case liberar skips stopLockTask.
     */
    private var actividad: WeakReference<Activity>? = null

    // Levantado por liberar(): indica que la pantalla pide salir del modo
    // kiosco y la escucha de reanudación ya no debe volver a fijar.
    @Volatile
    private var liberada = false

    @Composable
    override fun PantallaFija(alCambiar: (FijacionKiosco) -> Unit) {
        // Without a hosting activity the composable returns early, and nothing is hidden or
        // pinned.
        val activity = LocalActivity.current ?: return
        val vista = LocalView.current
        // The resume effect is keyed only on activity, so this lets it call the newest callback
        // without restarting.
        val alCambiarActual by rememberUpdatedState(alCambiar)

        // Mantener la pantalla encendida y despejar las barras del sistema
        // mientras la pantalla esté activa; al salir se restaura todo.
        DisposableEffect(activity) {
            // A new activity clears any earlier release, so pinning resumes for it.
            liberada = false
            actividad = WeakReference(activity)
            vista.keepScreenOn = true
            val controlador = WindowCompat.getInsetsController(activity.window, vista)
            controlador.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controlador.hide(WindowInsetsCompat.Type.systemBars())
            onDispose {
                vista.keepScreenOn = false
                controlador.show(WindowInsetsCompat.Type.systemBars())
            }
        }

        // Fijar al llegar al primer plano y reintentar cada vez que la
        // actividad se reanuda.
        LifecycleResumeEffect(activity) {
            if (!liberada) {
                alCambiarActual(fijar(activity))
            }
            // Nothing is undone on pause: lock task stays until liberar.
            onPauseOrDispose {}
        }
    }

    /**
     * Intenta fijar la pantalla y reporta cuál de los tres caminos quedó
     * activo.
     */
    private fun fijar(activity: Activity): FijacionKiosco {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // Without device owner the allow-list step is skipped, and startLockTask falls back to
        // ordinary screen pinning.
        val soyDueno = dpm != null && dpm.isDeviceOwnerApp(app.packageName)

        // Como propietario del dispositivo se permite la propia app y se
        // desactivan las funciones del modo de bloqueo.
        if (soyDueno) {
            // Policy errors are swallowed; the reported result then rests on isLockTaskPermitted
            // below.
            runCatching {
                val admin = ComponentName(app, AdminKiosco::class.java)
                dpm.setLockTaskPackages(admin, arrayOf(app.packageName))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // setLockTaskFeatures exists only from API 28; FEATURE_NONE leaves no system
                    // UI such as home or notifications available.
                    dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
                }
            }
        }

        // Iniciar el modo de bloqueo sólo si el sistema reporta que no hay
        // una sesión activa.
        val activityManager = app.getSystemService(ActivityManager::class.java)
        // If a session is already active, pinned or locked, the start is skipped and only the mode
        // is reported; for example, a resume after a first success returns the same value again.
        if (activityManager != null &&
            activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE
        ) {
            try {
                activity.startLockTask()
            } catch (e: Exception) {
                // No se reintenta aquí; al volver a primer plano esta misma
                // función se invoca de nuevo.
                return FijacionKiosco.SIN_FIJAR
            }
        }

        // Propietario con la app permitida: modo de bloqueo completo; si no,
        // fijación de pantalla común.
        return when {
            // For example, an owner whose allowed list was set gets DISPOSITIVO_DUENO, and a
            // non-owner gets FIJACION_PANTALLA.
            soyDueno && dpm.isLockTaskPermitted(app.packageName) ->
                FijacionKiosco.DISPOSITIVO_DUENO
            else -> FijacionKiosco.FIJACION_PANTALLA
        }
    }

    override fun liberar() {
        liberada = true
        // Errors from stopLockTask are ignored, for example when the activity is not in lock task.
        actividad?.get()?.let { a -> runCatching { a.stopLockTask() } }
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        if (dpm != null && dpm.isDeviceOwnerApp(app.packageName)) {
            runCatching {
                // An empty array removes the package from the allowed list until fijar adds it
                // again.
                dpm.setLockTaskPackages(ComponentName(app, AdminKiosco::class.java), emptyArray())
            }
        }
    }
}
