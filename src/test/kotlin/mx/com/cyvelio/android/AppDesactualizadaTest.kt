package mx.com.cyvelio.android

import android.content.Intent
import android.net.Uri
import mx.com.cyvelio.servidor.ServidorPrueba
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runner.notification.RunNotifier
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/** J3: the server answers 426 to this app's version (14): every stage gives way to the update screen. */
@RunWith(AppDesactualizadaTest.CorredorDesactualizado::class)
class AppDesactualizadaTest {
    @Test
    fun un426BloqueaTodasLasEtapas() {
        val control = Robolectric.buildActivity(MainActivity::class.java,
            ver("https://app.ejemplo.example/activar?t=inv_" + "a".repeat(32))).setup()
        val pantalla = Pantalla(control.get()).esperar("Actualiza Cyvelio")
        // Otro enlace cambia la etapa (confirmar un registro), pero el bloqueo sigue.
        control.newIntent(ver("https://app.ejemplo.example/confirmar-registro?t=reg_" + "b".repeat(32)))
        pantalla.avanzar(500)
        pantalla.esperar("Actualizar Cyvelio")
        assertFalse(pantalla.contiene("Crea tu negocio"))
    }

    private fun ver(enlace: String) = Intent(Intent.ACTION_VIEW, Uri.parse(enlace))

    /**
     * Robolectric with a stand-in that asks for versionCode 15 or newer, set as `cyvelio.api` while
     * this class runs (the other classes keep CorredorApp's).
     */
    class CorredorDesactualizado(clase: Class<*>) : RobolectricTestRunner(clase) {
        override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("mx.com.cyvelio.servidor")
                .doNotAcquireClass(CorredorDesactualizado::class.java.name)
                .build()

        override fun run(notifier: RunNotifier) {
            val antes = System.getProperty("cyvelio.api")
            val servidor = ServidorPrueba.iniciar(versionMinima = 15)
            System.setProperty("cyvelio.api", servidor.url)
            try {
                super.run(notifier)
            } finally {
                if (antes == null) System.clearProperty("cyvelio.api") else System.setProperty("cyvelio.api", antes)
                servidor.detener()
            }
        }
    }
}
