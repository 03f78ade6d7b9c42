/*
 * Builds the Android implementations of the platform services. serviciosDePlataforma creates one
 * PreferenciasAndroid and hands it both to ServiciosPlataforma and to the clock, so both work on
 * the same preferences. The two Keystore ciphers and the kiosk signer each receive a distinct name
 * string, while the device signer uses FirmadorAndroidKeystore's no-argument constructor.
 * crearDriver is a lambda, so the SQLite driver is created only when that factory is called,
 * not when the services are assembled.
 */
package mx.com.cyvelio.nucleo

import android.os.SystemClock
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import kotlinx.coroutines.Dispatchers
import mx.com.cyvelio.nucleo.almacen.AlmacenPreferencias
import mx.com.cyvelio.nucleo.almacen.AlmacenSeguroAndroid
import mx.com.cyvelio.nucleo.almacen.PreferenciasAndroid
import mx.com.cyvelio.nucleo.api.Plataforma
import mx.com.cyvelio.nucleo.cripto.CifradorAndroidKeystore
import mx.com.cyvelio.nucleo.cripto.FirmadorAndroidKeystore
import mx.com.cyvelio.nucleo.cripto.FirmadorDispositivo
import mx.com.cyvelio.nucleo.db.BaseLocal
import mx.com.cyvelio.nucleo.reloj.DetectorArranque
import mx.com.cyvelio.nucleo.reloj.RelojAndroid
import mx.com.cyvelio.nucleo.reloj.RelojPlataforma
import mx.com.cyvelio.nucleo.sincronizacion.ProgramadorWorkManager

/**
 * The context is ignored here; the device signer is always built with the no-argument constructor.
 */
internal fun crearFirmadorDispositivo(contexto: ContextoPlataforma): FirmadorDispositivo = FirmadorAndroidKeystore()

/**
 * elapsedRealtime counts from boot and keeps running in deep sleep, while currentTimeMillis is the
 * wall clock; both are passed as function references, so DetectorArranque reads them fresh
 * whenever it needs them.
 */
internal fun crearRelojPlataforma(contexto: ContextoPlataforma, preferencias: AlmacenPreferencias): RelojPlataforma =
  RelojAndroid(contexto.aplicacion, DetectorArranque(preferencias, SystemClock::elapsedRealtime, System::currentTimeMillis))

internal fun serviciosDePlataforma(contexto: ContextoPlataforma): ServiciosPlataforma {
  val app = contexto.aplicacion
  // Una sola instancia de preferencias, compartida por los ajustes y el reloj.
  val preferencias = PreferenciasAndroid(app)
  return ServiciosPlataforma(
    plataforma = Plataforma.ANDROID,
    // Identidad que firma los comprobantes, en el Android Keystore.
    firmador = crearFirmadorDispositivo(contexto),
    // Cifrador de la cola, con su propia llave del Keystore.
    cifrador = CifradorAndroidKeystore("cyvelio.cola"),
    // Almacen seguro de la sesion, con su propio cifrador.
    almacenSeguro = AlmacenSeguroAndroid(app, CifradorAndroidKeystore("cyvelio.sesion")),
    preferencias = preferencias,
    // Reloj con detector de arranque: SystemClock.elapsedRealtime + currentTimeMillis.
    reloj = crearRelojPlataforma(contexto, preferencias),
    crearDriver = { AndroidSqliteDriver(BaseLocal.Schema, app, "cyvelio.db") },
    directorioFotos = File(app.noBackupFilesDir, "fotos_cola").absolutePath,
    motorHttp = OkHttp.create(),
    // Siembra programada con WorkManager.
    programador = ProgramadorWorkManager(app),
    io = Dispatchers.IO,
    // Firma del kiosco: llave propia del Keystore, separada de la del dispositivo.
    firmadorKiosco = FirmadorAndroidKeystore("cyvelio.kiosco"),
  )
}
