/*
 * Adapts the shared UI platform contract to Android. It keeps the application context and builds
 * the location, Wi‑Fi and permission helpers from it. It hands camera, QR-scanning, photo-picking
 * and back-button composables to Android implementations. The caller injects network monitoring
 * and the optional kiosk control instead of having them built here. The store link is worked out
 * once, on first read, from the recorded installer package.
 */
package mx.com.cyvelio.android.plataforma

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import mx.com.cyvelio.android.BuildConfig
import mx.com.cyvelio.android.camara.CamaraFrontal
import mx.com.cyvelio.android.camara.EscanerCodigos
import mx.com.cyvelio.nucleo.ui.plataforma.ControlKiosco
import mx.com.cyvelio.nucleo.ui.plataforma.GestorPermisos
import mx.com.cyvelio.nucleo.ui.plataforma.LectorWifi
import mx.com.cyvelio.nucleo.ui.plataforma.MonitorRed
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.plataforma.ProveedorUbicacion
import mx.com.cyvelio.nucleo.ui.vida.ProcesadorPruebaVida

/**
 * Implementación Android de [PlataformaUi].
 */
class PlataformaAndroid(
    contexto: Context,
    override val red: MonitorRed,
    override val kiosco: ControlKiosco? = null,
) : PlataformaUi {

    /**
     * Everything below uses the application context, so this object and its helpers never keep an
     * activity that was passed in as contexto.
     */
    private val app = contexto.applicationContext

    override val nombreApp: String = "Ejemplo"
    override val versionApp: String = BuildConfig.VERSION_NAME

    override val ubicacion: ProveedorUbicacion = UbicacionAndroid(app)
    override val wifi: LectorWifi = WifiAndroid(app)
    override val permisos: GestorPermisos = PermisosAndroid(app)

    // Formato de la hora según la configuración del sistema (24 h o no).
    override fun formato24h(): Boolean = DateFormat.is24HourFormat(app)

    override fun abrirAjustesDeLaApp() {
        // Opens the system details screen for this package; FLAG_ACTIVITY_NEW_TASK is needed
        // because startActivity is called from a non-activity context.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", app.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only a missing settings activity is swallowed, so the button does nothing on such
        // devices; any other exception still propagates.
        try {
            app.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Sin pantalla de ajustes disponible; no se hace nada.
        }
    }

    // Enlace a la ficha en Google Play si la app se instaló desde ahí; null en otro caso.
    override val urlTienda: String? by lazy {
        // API 30 and later use getInstallSourceInfo, older releases the deprecated
        // getInstallerPackageName; runCatching turns any lookup exception into a null installer.
        val instalador = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                app.packageManager.getInstallSourceInfo(app.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                app.packageManager.getInstallerPackageName(app.packageName)
            }
        }.getOrNull()
        // Only the Play Store installer yields a link, built from the package name; for example,
        // package a.b gives ...details?id=a.b, while a sideloaded or other-store install gives
        // null.
        if (instalador == GOOGLE_PLAY) "https://play.google.com/store/apps/details?id=${app.packageName}" else null
    }

    @Composable
    override fun AlRegresar(habilitado: Boolean, alRegresar: () -> Unit) {
        // System back is intercepted only while habilitado is true; otherwise the press goes to
        // the next back handler.
        BackHandler(enabled = habilitado, onBack = alRegresar)
    }

    @Composable
    override fun CamaraPruebaVida(
        procesador: ProcesadorPruebaVida,
        modifier: Modifier,
    ) {
        CamaraFrontal(procesador, modifier)
    }

    @Composable
    override fun EscanerQr(
        alLeer: (String) -> Unit,
        alFallar: (String) -> Unit,
        modifier: Modifier,
    ) {
        EscanerCodigos(alLeer, alFallar, modifier)
    }

    @Composable
    override fun CamaraDocumento(
        alCapturar: (ByteArray) -> Unit,
        alFallar: (String) -> Unit,
        modifier: Modifier,
    ) {
        // The package is spelled out because an unqualified call here would resolve to this member
        // override and call itself.
        mx.com.cyvelio.android.camara.CamaraDocumento(alCapturar, alFallar, modifier)
    }

    @Composable
    override fun CamaraReferencia(
        alCapturar: (ByteArray) -> Unit,
        alFallar: (String) -> Unit,
        modifier: Modifier,
    ) {
        // Reference photos reuse the document capture composable, told apart only by the
        // positional true flag and three on-screen texts aimed at a face photo.
        mx.com.cyvelio.android.camara.CamaraDocumento(
            alCapturar,
            alFallar,
            modifier,
            true,
            "Que se vea solo su cara, de frente y con buena luz.",
            "Revisa que se vea bien su cara, de frente, sin sombras ni reflejos.",
            "Foto de referencia",
        )
    }

    /**
     * The caller invokes the returned function to open the picker; the chosen image arrives
     * through alElegir as bytes, and a failure arrives through alFallar as a message.
     */
    @Composable
    override fun recordarSelectorFoto(
        alElegir: (ByteArray) -> Unit,
        alFallar: (String) -> Unit,
    ): () -> Unit = recordarSelectorFotoAndroid(alElegir, alFallar)

    private companion object {
        const val GOOGLE_PLAY = "com.android.vending"
    }
}
