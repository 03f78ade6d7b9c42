/*
 * Hosts the core's Compose UI and routes incoming intents to the application's link and notice
 * inboxes. It does this when the activity is first created and again when a new intent reaches an
 * instance that already exists.
 */
package mx.com.cyvelio.android

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import mx.com.cyvelio.android.push.Avisos
import mx.com.cyvelio.nucleo.ui.App

/**
 * Actividad principal: monta la UI del núcleo.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Dibujar de borde a borde con barras claras; la de navegación lleva un
        // velo blanco semitransparente.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(
                Color.argb(230, 255, 255, 255),
                Color.argb(230, 255, 255, 255),
            ),
        )
        super.onCreate(savedInstanceState)
        val cyvelio = application as AppCyvelio
        // Solo al crearse por primera vez: al recrearse no se vuelve a procesar el intent.
        if (savedInstanceState == null) recibir(intent)
        // The UI gets the instances held by AppCyvelio, so their state outlives any recreation of
        // this activity.
        setContent { App(cyvelio.nucleo, cyvelio.plataforma, cyvelio.enlaces, cyvelio.avisos) }
    }

    // Un enlace o aviso recibido con la app abierta cae aquí en vez de en onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        recibir(intent)
    }

    /** Enlace App Link o aviso tocado: lo entrega a su buzón. */
    private fun recibir(intent: Intent?) {
        val cyvelio = application as AppCyvelio
        // Only ACTION_VIEW intents with a data string reach the link inbox. Every other intent,
        // including a plain launch, goes through Avisos.destino, and only a non-null result is
        // delivered as a notice.
        if (intent?.action == Intent.ACTION_VIEW) {
            intent?.dataString?.let { cyvelio.enlaces.recibir(it) }
        } else {
            Avisos.destino(intent)?.let { cyvelio.avisos.recibir(it) }
        }
    }
}
