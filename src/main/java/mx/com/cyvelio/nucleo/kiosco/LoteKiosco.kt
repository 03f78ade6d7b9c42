package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.Serializable

/** Lote de checadas del kiosco. */
@Serializable
data class LoteKiosco(val eventos: List<ChecadaKioscoCuerpo>)
