/*
 * Runs Google sign-in through Credential Manager. pedirIdToken asks for a Sign in with Google
 * credential bound to clientId and extracts the id token. It maps every credential outcome to a
 * ResultadoGoogle, so callers never see a credential exception.
 */
package mx.com.cyvelio.nucleo.ui.plataforma

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.util.concurrent.CancellationException

/** Proveedor de Google sobre Credential Manager. */
internal class ProveedorGoogleAndroid(
    private val contexto: Context,
    /** Web client ID de Google: audiencia del token. */
    private val clientId: String,
) : ProveedorGoogle {

    override suspend fun pedirIdToken(): ResultadoGoogle = try {
        val solicitud = GetCredentialRequest.Builder()
            .addCredentialOption(
                GetSignInWithGoogleOption.Builder(clientId).build()
            )
            .build()
        // A fresh manager is created on each call, and the same contexto hosts the account picker.
        val respuesta = CredentialManager.create(contexto).getCredential(contexto, solicitud)
        val credencial = respuesta.credential
        // Any other credential type is treated as a generic failure.
        if (credencial is CustomCredential &&
            credencial.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            ResultadoGoogle.Token(
                GoogleIdTokenCredential.createFrom(credencial.data).idToken
            )
        } else {
            ResultadoGoogle.Fallo(FALLO)
        }
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown so the caller's scope still cancels instead of
        // getting a result.
        throw e
    } catch (e: GetCredentialCancellationException) {
        // The user dismissed the picker. This catch and the NoCredentialException catch must stay
        // above the general GetCredentialException catch, which would otherwise absorb them.
        ResultadoGoogle.Cancelado
    } catch (e: NoCredentialException) {
        ResultadoGoogle.SinCuentas
    } catch (e: GoogleIdTokenParsingException) {
        // createFrom can throw this on malformed token data.
        ResultadoGoogle.Fallo(FALLO)
    } catch (e: GetCredentialException) {
        ResultadoGoogle.Fallo(FALLO)
    }

    private companion object {
        const val FALLO =
            "No se pudo abrir tu cuenta de Google en este teléfono. Inténtalo de nuevo " +
                "o entra con tu correo y contraseña."
    }
}
