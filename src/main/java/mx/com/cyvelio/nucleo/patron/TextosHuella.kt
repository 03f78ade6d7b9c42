package mx.com.cyvelio.nucleo.patron

/** Textos de un aviso biométrico. */
data class TextosHuella(val titulo: String, val subtitulo: String?, val cancelar: String)
