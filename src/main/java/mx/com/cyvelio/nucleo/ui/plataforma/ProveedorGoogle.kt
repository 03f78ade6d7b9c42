package mx.com.cyvelio.nucleo.ui.plataforma

/**
 * "Continuar con Google": obtiene el id token de Google de la cuenta que
 * elija el usuario.
 */
interface ProveedorGoogle {

    /**
     * Abre la cuenta de Google y devuelve su id token, o el motivo de
     * que no lo haya, como [ResultadoGoogle].
     */
    suspend fun pedirIdToken(): ResultadoGoogle
}
