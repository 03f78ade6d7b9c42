/*
 * Turns a one-off request for the device position into a ResultadoUbicacion, using Google Play
 * Services' fused provider when it is available and the system LocationManager otherwise. obtener
 * checks permission, then the LocationManager, then whether location is enabled, and only then
 * starts a read bounded by maximoMs. Both read paths are suspend functions that cancel their
 * platform request in a finally block, so a timeout or caller cancellation also stops the
 * underlying request. Any missing reading, timeout or read error becomes SinSenal.
 */
package mx.com.cyvelio.android.plataforma

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.util.Consumer
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import mx.com.cyvelio.nucleo.geo.Ubicacion
import mx.com.cyvelio.nucleo.ui.plataforma.ProveedorUbicacion
import mx.com.cyvelio.nucleo.ui.plataforma.ResultadoUbicacion

/**
 * Implementación de [ProveedorUbicacion] para Android.
 *
 * * Con Google Play Services se usa una solicitud de alta precisión de Fused
 *   Location Provider, que acepta una lectura reciente en caché.
 * * Sin Google Play Services se recurre al [LocationManager] del sistema
 *   ([getCurrentLocation][LocationManagerCompat.getCurrentLocation] con
 *   `GPS_PROVIDER` o `NETWORK_PROVIDER`, según los proveedores habilitados).
 *
 * Si no hay lectura antes de que expire el plazo de [obtener], el resultado es
 * [ResultadoUbicacion.SinSenal]. Sin permiso de ubicación fina devuelve
 * [ResultadoUbicacion.SinPermiso].
 */
class UbicacionAndroid(contexto: Context) : ProveedorUbicacion {

    /**
     * Only the application context is kept; it serves the permission check, the system service
     * lookup and the fused client.
     */
    private val app: Context = contexto.applicationContext

    override suspend fun obtener(maximoMs: Long): ResultadoUbicacion {
        // Sin permiso de ubicación fina no se intenta ninguna lectura.
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return ResultadoUbicacion.SinPermiso
        }
        // Without a LocationManager there is no way to read a position, so this counts as no
        // signal rather than disabled.
        val gestor = app.getSystemService(LocationManager::class.java)
            ?: return ResultadoUbicacion.SinSenal
        if (!LocationManagerCompat.isLocationEnabled(gestor)) {
            // Disabled is reported before any provider is chosen, so neither path is started when
            // location is switched off.
            return ResultadoUbicacion.Desactivada
        }
        // Acota la espera a maximoMs; cualquier error de lectura cuenta como sin señal.
        val loc = try {
            // A timeout yields null here. The fused path also receives maximoMs as its own
            // duration, so both limits match.
            withTimeoutOrNull(maximoMs) {
                if (hayPlayServices()) fusionada(maximoMs) else delSistema(gestor)
            }
        } catch (e: CancellationException) {
            // Caller cancellation is rethrown so it propagates instead of being reported as
            // SinSenal.
            throw e
        } catch (e: Exception) {
            null
        }
        return if (loc == null) {
            ResultadoUbicacion.SinSenal
        } else {
            // A reading without accuracy gets NaN as its precision instead of zero, which would
            // look like an exact fix.
            ResultadoUbicacion.Obtenida(
                Ubicacion(
                    lat = loc.latitude,
                    lng = loc.longitude,
                    precisionM = if (loc.hasAccuracy()) loc.accuracy.toDouble() else Double.NaN,
                    simulada = LocationCompat.isMock(loc),
                ),
            )
        }
    }

    /**
     * Any result other than SUCCESS, such as missing or outdated services, sends the read to the
     * system LocationManager.
     */
    private fun hayPlayServices(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app) ==
                ConnectionResult.SUCCESS

    /** Solicitud puntual de alta precisión con tolerancia de caché. */
    @SuppressLint("MissingPermission")
    private suspend fun fusionada(maximoMs: Long): Location? {
        val cts = CancellationTokenSource()
        try {
            val solicitud = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setDurationMillis(maximoMs)
                // Acepta una lectura en caché de hasta 15 s
                .setMaxUpdateAgeMillis(EDAD_MAXIMA_MS)
                .build()
            return LocationServices.getFusedLocationProviderClient(app)
                .getCurrentLocation(solicitud, cts.token)
                .esperar()
        } finally {
            // Cancelling the token on every exit, normal or by timeout, stops any fused request
            // still pending.
            cts.cancel()
        }
    }

    /** Lectura del sistema cuando no hay Google Play Services. */
    @SuppressLint("MissingPermission")
    private suspend fun delSistema(gestor: LocationManager): Location? {
        // GPS is preferred when both providers are enabled. With neither enabled the result is
        // null straight away, without waiting.
        val proveedor = when {
            gestor.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                LocationManager.GPS_PROVIDER
            gestor.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                LocationManager.NETWORK_PROVIDER
            else -> return null
        }
        val signal = CancellationSignal()
        try {
            // The callback resumes only while the continuation is active, so a reading delivered
            // after a timeout is ignored. A null reading resumes with null and ends as SinSenal.
            return suspendCancellableCoroutine { cont ->
                LocationManagerCompat.getCurrentLocation(
                    gestor,
                    proveedor,
                    signal,
                    ContextCompat.getMainExecutor(app),
                    Consumer { loc -> if (cont.isActive) cont.resume(loc) },
                )
            }
        } finally {
            // Cancelling the signal stops the system request if the coroutine was cancelled before
            // a reading arrived.
            signal.cancel()
        }
    }

    private companion object {
        /**
         * Maximum age of a cached fused reading. A fix 10 s old is accepted, while one 20 s old
         * requires a fresh reading.
         */
        const val EDAD_MAXIMA_MS = 15_000L
    }
}
