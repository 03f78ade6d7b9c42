package mx.com.cyvelio.nucleo.ui.modelos.patron

/** Una cifra: valor, etiqueta y tono. */
data class CifraHoy(val valor: String, val etiqueta: String, val tono: TonoCifra = TonoCifra.NORMAL)
