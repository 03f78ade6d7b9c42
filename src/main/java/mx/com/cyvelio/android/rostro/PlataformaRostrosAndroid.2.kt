/*
 * Lets coroutine code await Google Play services Task results directly, with success, failure and
 * cancellation each mapped to a coroutine outcome.
 */
package mx.com.cyvelio.android.rostro

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Suspende hasta que la tarea termina: devuelve su resultado, lanza su error o cancela la corrutina.
internal suspend fun <T> Task<T>.esperar(): T = suspendCancellableCoroutine { continuar ->
    addOnSuccessListener { continuar.resume(it) }
    addOnFailureListener { continuar.resumeWithException(it) }
    // A cancelled task makes the awaiting caller receive CancellationException instead of a value.
    addOnCanceledListener { continuar.cancel() }
}
