/*
 * Implements ProveedorPush with Firebase Messaging, fetching or deleting the device's FCM token
 * through esperar. Both calls are gated by disponible and turn any failure into an empty answer:
 * null from token(), false from borrar().
 */
package mx.com.cyvelio.android.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import mx.com.cyvelio.android.plataforma.esperar
import mx.com.cyvelio.nucleo.push.ProveedorPush

/**
 * Implementación Android del puerto de suscripción push. Su plataforma es
 * "android".
 */
class PushFcm(contexto: Context) : ProveedorPush {
    /**
     * Holds only the application context, so the provider never keeps an activity alive.
     */
    private val app: Context = contexto.applicationContext

    override val plataforma = "android"

    // Mientras sea falso, el puerto responde vacío sin tocar Firebase.
    val disponible: Boolean
        get() = false

    override suspend fun token(): String? {
        if (!disponible) return null
        return try {
            FirebaseMessaging.getInstance().token.esperar()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun borrar(): Boolean {
        if (!disponible) return false
        return try {
            FirebaseMessaging.getInstance().deleteToken().esperar()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }
}
