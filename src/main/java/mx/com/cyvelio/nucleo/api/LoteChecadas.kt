package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/** Lote de checadas: un sobre para varios eventos. */
@Serializable
data class LoteChecadas(val eventos: List<ChecadaCuerpo>)
