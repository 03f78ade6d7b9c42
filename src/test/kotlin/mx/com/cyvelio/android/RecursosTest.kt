/*
 * Runs under a plain Application instead of the app's own. It checks that R ids resolve to the
 * compiled string and color, and that fresh PreferenciasAndroid instances read a saved value and
 * see it removed once null is saved.
 */
package mx.com.cyvelio.android

import android.app.Application
import android.content.Context
import mx.com.cyvelio.nucleo.almacen.PreferenciasAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecursosTest {
    private val contexto: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun losIdsDeRJavaLeenLosRecursosCompilados() {
        assertEquals("Cyvelio", contexto.getString(R.string.app_name))
        // toInt() turns the Long literal into the signed ARGB int that getColor returns.
        assertEquals(0xFF1D4ED8.toInt(), contexto.getColor(R.color.azul_marca))
    }

    @Test
    fun lasPreferenciasGuardanYBorranConNulo() {
        PreferenciasAndroid(contexto).guardar("clave", "valor")
        val otra = PreferenciasAndroid(contexto)
        assertEquals("valor", otra.leer("clave"))
        otra.guardar("clave", null)
        assertNull(PreferenciasAndroid(contexto).leer("clave"))
    }
}
