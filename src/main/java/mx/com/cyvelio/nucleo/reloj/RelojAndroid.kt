/*
 * Gives RelojOficial its Android readings: time elapsed since boot for intervals, the wall clock
 * for display and offset, and a boot-cycle id. The id comes from the global boot counter setting.
 * The injected DetectorArranque is used only when that setting is absent.
 */
package mx.com.cyvelio.nucleo.reloj

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

/**
 * [RelojPlataforma] respaldado por `android.os.SystemClock.elapsedRealtime()`,
 * con el id de arranque tomado de `Settings.Global.BOOT_COUNT` o, si no existe,
 * de [respaldo].
 *
 * @param contexto contexto de aplicación (para resolver `Settings.Global`).
 * @param respaldo origen de id de arranque de respaldo si `BOOT_COUNT` no está
 *   disponible; solo se consulta en ese caso.
 */
internal class RelojAndroid(
    private val contexto: Context,
    private val respaldo: DetectorArranque,
) : RelojPlataforma {

    /**
     * elapsedRealtime keeps counting during deep sleep and does not change when the user sets the
     * wall clock.
     */
    override fun monotonicoMs(): Long = SystemClock.elapsedRealtime()

    /**
     * The counter is returned as decimal text, so ids from both sources share one String form that
     * RelojOficial compares for equality.
     */
    override fun idArranque(): String = try {
        Settings.Global.getInt(contexto.contentResolver, Settings.Global.BOOT_COUNT).toString()
    } catch (e: Settings.SettingNotFoundException) {
        respaldo.idArranque()
    }

    override fun ahoraEpochMs(): Long = System.currentTimeMillis()
}
