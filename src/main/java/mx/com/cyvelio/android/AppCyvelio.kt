/*
 * Builds the process-wide Nucleo from Android adapters and keeps the objects the UI shares with
 * it: the link and notice inboxes, the network and kiosk controls, and the push client. onCreate
 * registers activity tracking, creates the notice channel and schedules both sync paths, which
 * also forces the lazy Nucleo to be built. The fingerprint provider reads the foreground activity
 * through a lambda each time it is asked, so it sees whatever activity is current at that moment.
 * A new push token is registered again in a scope that lives as long as the process.
 */
package mx.com.cyvelio.android

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import mx.com.cyvelio.android.huella.ProveedorHuellaAndroid
import mx.com.cyvelio.android.integridad.IntegridadPlay
import mx.com.cyvelio.android.kiosco.ControlKioscoAndroid
import mx.com.cyvelio.android.plataforma.PlataformaAndroid
import mx.com.cyvelio.android.plataforma.RedAndroid
import mx.com.cyvelio.android.push.Avisos
import mx.com.cyvelio.android.push.PushFcm
import mx.com.cyvelio.android.rostro.PlataformaRostrosAndroid
import mx.com.cyvelio.nucleo.ConfigNucleo
import mx.com.cyvelio.nucleo.ContextoPlataforma
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.IdentidadApp
import mx.com.cyvelio.nucleo.rostro.MotorRostrosComun
import mx.com.cyvelio.nucleo.sesion.EstadoSesion
import mx.com.cyvelio.nucleo.sincronizacion.ProgramadorWorkManager
import mx.com.cyvelio.nucleo.sincronizacion.SinIntegridad
import mx.com.cyvelio.nucleo.sincronizacion.TieneNucleo
import mx.com.cyvelio.nucleo.serviciosDePlataforma
import mx.com.cyvelio.nucleo.ui.plataforma.BuzonAvisos
import mx.com.cyvelio.nucleo.ui.plataforma.BuzonEnlaces
import mx.com.cyvelio.suplentes.AndroidKeyStoreSuplente
import java.lang.ref.WeakReference

/**
 * Proceso de la app Android. Arma el [Nucleo] con sus adaptadores de plataforma
 * y programa las tareas diferidas vía [ProgramadorWorkManager]; lleva además la
 * actividad en primer plano, los buzones de enlaces y avisos, y el registro del
 * token push.
 */
class AppCyvelio : Application(), TieneNucleo, Configuration.Provider {

    /** Referencia débil a la actividad en primer plano: el prompt biométrico se ancla ahí. */
    @Volatile
    private var actividadActual: WeakReference<FragmentActivity>? = null

    /** Solo existe con un número de proyecto positivo. */
    private val integridad: IntegridadPlay? by lazy {
        0L.takeIf { it > 0 }?.let { IntegridadPlay(this, it) }
    }

    /**
     * Lazy, so the push client is created only when Nucleo is built.
     */
    private val push: PushFcm by lazy { PushFcm(this) }

    /**
     * Built on first access, which happens at the latest in onCreate. Every later caller then gets
     * this same instance.
     */
    override val nucleo: Nucleo by lazy {
        Nucleo(
            config = ConfigNucleo(
                // La propiedad cyvelio.api apunta la app a otro servidor (p. ej. http://127.0.0.1:8080).
                urlApi = System.getProperty("cyvelio.api", "https://api.servicio.example"),
                integridad = integridad ?: SinIntegridad,
                rostros = MotorRostrosComun(PlataformaRostrosAndroid(this)),
                // El proveedor pide la huella en la actividad en primer plano.
                huella = ProveedorHuellaAndroid(this) { actividadActual?.get() },
                push = push,
                app = IdentidadApp.android(
                    versionName = BuildConfig.VERSION_NAME,
                    versionCode = BuildConfig.VERSION_CODE,
                ),
            ),
            servicios = serviciosDePlataforma(ContextoPlataforma(this)),
        )
    }

    /** Enlaces App Links recibidos. */
    val enlaces = BuzonEnlaces()

    /** Avisos recibidos. */
    val avisos = BuzonAvisos()

    /** Red y teléfono Android. */
    val red by lazy { RedAndroid(this) }

    /** Control del modo kiosco. */
    val kiosco by lazy { ControlKioscoAndroid(this) }

    /**
     * Reuses the same red and kiosco instances, so platform calls and direct uses of those fields
     * share state.
     */
    val plataforma by lazy { PlataformaAndroid(this, red, kiosco) }

    /** WorkManager se inicia a pedido con esta configuración (la de omisión). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /** Vivo todo el proceso: el token push nuevo se manda desde acá. */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Robolectric no tiene AndroidKeyStore: ahí las llaves van al suplente en memoria (stubs/).
        if (Build.FINGERPRINT == "robolectric") AndroidKeyStoreSuplente.instalar()
        // Registered first, so tracking begins before any activity starts and the fingerprint
        // prompt can find one.
        registerActivityLifecycleCallbacks(SeguirActividad())
        // Canal de los avisos.
        Avisos.crearCanal(this)
        // Uses two scheduling paths: the core's own sync and the periodic WorkManager job.
        nucleo.programarSincronizacion()
        ProgramadorWorkManager(this).programarPeriodica()
        // Con sesión activa o kiosco activo, la integridad se prepara desde el arranque.
        if (nucleo.estadoSesion.value is EstadoSesion.Activa || nucleo.kiosco.activo) {
            integridad?.precalentar()
        }
    }

    /** Registra de nuevo el token push cuando cambia. */
    fun tokenPushNuevo() {
        // The SupervisorJob keeps one failed registration from cancelling the scope, so later
        // token changes can still launch.
        alcance.launch { nucleo.registrarPush(forzar = true) }
    }

    /** Rastrea la actividad visible. */
    private inner class SeguirActividad : ActivityLifecycleCallbacks {
        /**
         * Both start and resume overwrite the reference, so the FragmentActivity most recently
         * started or resumed wins. Activities of other types leave the previous reference in
         * place.
         */
        override fun onActivityStarted(activity: Activity) {
            if (activity is FragmentActivity) actividadActual = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) = onActivityStarted(activity)

        override fun onActivityDestroyed(activity: Activity) {
            // Compares by identity so that destroying an older activity never clears a newer one.
            // Stopping an activity does not clear the reference either, so it can point to a
            // stopped activity until that activity is destroyed.
            if (actividadActual?.get() === activity) actividadActual = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityStopped(activity: Activity) {}
    }
}
