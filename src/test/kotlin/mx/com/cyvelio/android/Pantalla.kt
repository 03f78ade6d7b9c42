package mx.com.cyvelio.android

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf

/**
 * Drives the Compose screen of an activity under Robolectric through its semantics tree, as a user
 * would: it reads the texts shown (dialogs too), presses what carries a text or a description, and types
 * into fields.
 * (The Compose test artifacts are not served here.)
 */
class Pantalla(private val actividad: Activity) {

    /** The Compose roots of every window, the activity's first, then its dialogs, topmost last. */
    private fun raices(): List<ViewRootForTest> {
        fun buscar(v: View): ViewRootForTest? = when {
            v is ViewRootForTest -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { buscar(v.getChildAt(it)) }
            else -> null
        }
        return WindowManagerGlobal.getInstance().windowViews.mapNotNull(::buscar)
    }

    /** Lets the main thread run its frames and tasks for about [ms] of its clock, and the background some real time. */
    fun avanzar(ms: Long = 100) {
        repeat((ms / 16).toInt().coerceAtLeast(1)) {
            correrHasta(SystemClock.uptimeMillis() + 16)
            Thread.sleep(2)
        }
        raices().forEach { it.measureAndLayoutForTest() }
        // What is due, as idle() would run it, but at most 100 tasks: an open popup asks frame after frame.
        val looper = shadowOf(Looper.getMainLooper())
        repeat(100) { if (looper.nextScheduledTaskTime.toMillis() in 1..SystemClock.uptimeMillis()) looper.runOneTask() }
    }

    /**
     * Runs the main thread's tasks due by [hasta] (its clock) one at a time, then sets the clock there. Not idle():
     * a window that asks frame after frame (a popup polling its position) moves the clock a frame each time, so
     * this ends where idle() would never return.
     */
    private fun correrHasta(hasta: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        while (looper.nextScheduledTaskTime.toMillis() in 1..hasta) looper.runOneTask()
        SystemClock.setCurrentTimeMillis(hasta)
    }

    fun nodos(): List<SemanticsNode> =
        raices().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun textosDe(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            n.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and description on the screen, in tree order. */
    fun textos(): List<String> = nodos().flatMap(::textosDe)

    fun contiene(texto: String) = textos().any { it.contains(texto) }

    /** What the screen shows, one line an element; what can be pressed goes in brackets. */
    fun describir(): String = nodos().filter { textosDe(it).isNotEmpty() }.joinToString("\n") { n ->
        val t = textosDe(n).joinToString(" · ")
        if (n.config.getOrNull(SemanticsActions.OnClick) != null) "[ $t ]" else t
    }

    /** Waits (advancing the clock) until [texto] shows, or fails listing what does show. */
    fun esperar(texto: String, maxMs: Long = 15_000): Pantalla {
        val fin = System.currentTimeMillis() + maxMs
        while (!contiene(texto)) {
            check(System.currentTimeMillis() < fin) { "No aparece «$texto». En pantalla: ${textos()}" }
            avanzar(50)
        }
        return this
    }

    private fun nodoCon(texto: String, accion: (SemanticsNode) -> Boolean): SemanticsNode {
        esperar(texto)
        return nodos().lastOrNull { n -> textosDe(n).any { it.contains(texto) } && accion(n) }
            ?: error("«$texto» no admite esa acción. En pantalla: ${textos()}")
    }

    /** Presses the element that shows [texto]; [luego] runs in the same main-thread task, before any reply can arrive. */
    fun pulsar(texto: String, luego: () -> Unit = {}): Pantalla {
        val n = nodoCon(texto) { it.config.getOrNull(SemanticsActions.OnClick) != null }
        actividad.runOnUiThread { n.config[SemanticsActions.OnClick].action!!.invoke(); luego() }
        avanzar()
        return this
    }

    /** A long press on the element that shows [texto], as a finger would do it. */
    fun mantener(texto: String): Pantalla {
        val c = nodoCon(texto) { true }.boundsInWindow.center
        val vista = actividad.window.decorView
        val inicio = SystemClock.uptimeMillis()
        vista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        // The press's time-out runs on real time (Compose's pointer input has no delay of its own clock).
        val fin = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < fin) avanzar(50)
        vista.dispatchTouchEvent(MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c.x, c.y, 0))
        avanzar()
        return this
    }

    /** Scrolls the screen's list down (or up, with a negative [dy]), as a thumb would, until [texto] shows. */
    fun desplazarHasta(texto: String, dy: Float = 300f): Pantalla {
        repeat(20) {
            if (contiene(texto)) return this
            nodos().last { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                .config[SemanticsActions.ScrollBy].action!!.invoke(0f, dy)
            avanzar()
        }
        return esperar(texto)
    }

    /** Types [valor] into the field that shows [etiqueta] (its label or its placeholder). */
    fun escribir(etiqueta: String, valor: String): Pantalla {
        val n = nodoCon(etiqueta) { it.config.getOrNull(SemanticsActions.SetText) != null }
        actividad.runOnUiThread { n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(valor)) }
        avanzar()
        return this
    }

    companion object {
        /**
         * Takes every window off the screen and runs what is then due, so that no frame stays pending into the next
         * test (Compose's frame dispatcher would wait for it forever). CorredorApp calls it after each test.
         */
        @JvmStatic
        fun cerrarTodo() {
            val ventanas = WindowManagerGlobal.getInstance()
            ventanas.windowViews.toList().forEach { if (it in ventanas.windowViews) ventanas.removeView(it, true) }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
