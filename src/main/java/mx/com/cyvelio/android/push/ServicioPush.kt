/*
 * Firebase service that reports token refreshes to the app and passes every received message to
 * Avisos.mostrar.
 */
package mx.com.cyvelio.android.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import mx.com.cyvelio.android.AppCyvelio

/**
 * Vida de los tokens FCM: avisa a la app cuando llega un token nuevo y
 * muestra los mensajes recibidos con nuestro canal (Avisos).
 */
class ServicioPush : FirebaseMessagingService() {

    /**
     * AppCyvelio is only told that a token exists, not given its value.
     */
    override fun onNewToken(token: String) {
        (application as? AppCyvelio)?.tokenPushNuevo()
    }

    override fun onMessageReceived(mensaje: RemoteMessage) {
        // Data-only messages have no notification part, so title, body and tag arrive as null.
        val notificacion = mensaje.notification
        Avisos.mostrar(
            this,
            notificacion?.title,
            notificacion?.body,
            mensaje.data,
            notificacion?.tag,
        )
    }
}
