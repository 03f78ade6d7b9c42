package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/** Lote de rechazos de rostro. */
@Serializable
data class LoteRechazos(val rechazos: List<RechazoRostro>)
