package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.Serializable

/**
 * Solicitud con el identificador de espera de un registro.
 */
@Serializable
data class SolicitudEsperaRegistro(val espera: String)
