/*
 * Android actual for the shared platform context, holding only the application Context.
 */
package mx.com.cyvelio.nucleo

import android.content.Context

class ContextoPlataforma(contexto: Context) {
    /**
     * Keeping applicationContext avoids holding an Activity past its lifetime.
     */
    val aplicacion: Context = contexto.applicationContext
}
