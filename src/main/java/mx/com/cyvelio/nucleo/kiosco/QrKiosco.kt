package mx.com.cyvelio.nucleo.kiosco

/** Texto del QR del kiosco, su paso y en cuántos ms cambia. */
data class QrKiosco(
    val texto: String,
    val paso: Long,
    val cambiaEnMs: Long,
)
