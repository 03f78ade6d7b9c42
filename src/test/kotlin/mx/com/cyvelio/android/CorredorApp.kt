package mx.com.cyvelio.android

import mx.com.cyvelio.servidor.ServidorEnMarcha
import mx.com.cyvelio.servidor.ServidorPrueba
import org.junit.runners.model.FrameworkMethod
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric with the backend stand-in (stubs/) running beside it on this machine's loopback, started
 * once per test JVM outside the Android sandbox. The setting `cyvelio.api` points the app at it before
 * Robolectric creates AppCyvelio, as the app reads it when it builds its Nucleo.
 */
class CorredorApp(clase: Class<*>) : RobolectricTestRunner(clase) {
    init {
        servidor
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("mx.com.cyvelio.servidor")
            .doNotAcquireClass(CorredorApp::class.java.name)
            .doNotAcquireClass(Servidor::class.java.name)
            .build()

    /** After each test's own @After, inside the sandbox: Pantalla.cerrarTodo. */
    override fun getHelperTestRunner(clase: Class<*>): HelperTestRunner = object : RobolectricTestRunner.HelperTestRunner(clase) {
        override fun withAfters(metodo: FrameworkMethod, prueba: Any, sentencia: Statement): Statement {
            val conAfters = super.withAfters(metodo, prueba, sentencia)
            return object : Statement() {
                override fun evaluate() = try { conAfters.evaluate() } finally {
                    prueba.javaClass.classLoader.loadClass("mx.com.cyvelio.android.Pantalla").getMethod("cerrarTodo").invoke(null)
                }
            }
        }
    }

    /** The one stand-in of this JVM, seen alike from the runner and from the tests in the sandbox. */
    object Servidor {
        val enMarcha: ServidorEnMarcha by lazy {
            ServidorPrueba.iniciar().also { System.setProperty("cyvelio.api", it.url) }
                .also { System.setProperty("cyvelio.teselas", it.url + "/teselas") }
        }
    }

    private val servidor get() = Servidor.enMarcha
}
