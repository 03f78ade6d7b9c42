/*
 * Lets coroutine code suspend until a Google Play services Task completes, resuming from the
 * task's completion listener.
 */
package mx.com.cyvelio.android.plataforma

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Espera de forma cooperativa el resultado de [Task]: falla con su excepción,
 * cancela si la tarea se canceló y si no devuelve su resultado.
 */
internal suspend fun <T> Task<T>.esperar(): T = suspendCancellableCoroutine { cont ->
    addOnCompleteListener {
        val error = it.exception
        // The exception is checked before isCanceled, so a failed task rethrows its own error. The
        // result is read only when the task succeeded.
        when {
            error != null -> cont.resumeWithException(error)
            it.isCanceled -> cont.cancel()
            else -> cont.resume(it.result)
        }
    }
}
