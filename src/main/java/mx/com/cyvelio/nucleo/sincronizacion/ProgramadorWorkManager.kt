/*
 * Schedules TrabajoSincronizacion through WorkManager, either once on demand or every hour, and
 * both run only while a network connection exists. Both paths share one network constraint and the
 * same 30-second exponential retry backoff. Each enqueues under its own unique name with KEEP, so
 * repeated calls while work is pending or scheduled leave the existing request in place.
 */
package mx.com.cyvelio.nucleo.sincronizacion

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Implementación [ProgramadorSincronizacion] sobre WorkManager: una ejecución única con
 * restricción de red y backoff exponencial. Idempotente por nombre único (una solicitud pendiente
 * no se duplica).
 */
class ProgramadorWorkManager(private val contexto: Context) : ProgramadorSincronizacion {
  /**
   * Built once and reused by both requests; work waits until a connected network is available.
   */
  private val conRed = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

  /** Ejecución inmediata única. */
  override fun programar() {
    val solicitud = OneTimeWorkRequest.Builder(TrabajoSincronizacion::class.java)
      .setConstraints(conRed)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
      .build()
    // With KEEP, a request still pending under NOMBRE wins and this new one is dropped.
    WorkManager.getInstance(contexto).enqueueUniqueWork(NOMBRE, ExistingWorkPolicy.KEEP, solicitud)
  }

  /** Ejecución periódica (cada [PERIODO_H] horas) con restricción de red. */
  fun programarPeriodica() {
    val solicitud = PeriodicWorkRequest.Builder(TrabajoSincronizacion::class.java, PERIODO_H, TimeUnit.HOURS)
      .setConstraints(conRed)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
      .build()
    // Uses a different name from NOMBRE, so the periodic job and a one-shot run can coexist.
    WorkManager.getInstance(contexto)
      .enqueueUniquePeriodicWork(NOMBRE_PERIODICO, ExistingPeriodicWorkPolicy.KEEP, solicitud)
  }

  private companion object {
    const val NOMBRE = "cyvelio.sincronizar"
    const val NOMBRE_PERIODICO = "cyvelio.sincronizar.periodica"
    const val PERIODO_H = 1L
  }
}
