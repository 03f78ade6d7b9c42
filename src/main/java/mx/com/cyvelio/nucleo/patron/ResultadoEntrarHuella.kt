/*
 * Sealed outcome of a fingerprint login, so an exhaustive when over it must handle all four cases.
 */
package mx.com.cyvelio.nucleo.patron

/** Resultado de entrar por huella. */
sealed interface ResultadoEntrarHuella {
    /**
     * Only this case carries the access response.
     */
    data class Entro(val respuesta: RespuestaAccesoHuella) : ResultadoEntrarHuella
    data object Cancelada : ResultadoEntrarHuella
    data class Fallo(val mensaje: String) : ResultadoEntrarHuella

    /** La huella quedo olvidada: lleva el [mensaje] a mostrar y el [email] de la cuenta. */
    data class Olvidada(val mensaje: String, val email: String) : ResultadoEntrarHuella
}
