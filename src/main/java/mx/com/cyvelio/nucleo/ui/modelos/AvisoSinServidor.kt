package mx.com.cyvelio.nucleo.ui.modelos

/** Aviso con título opcional y texto. */
data class AvisoSinServidor(val titulo: String?, val texto: String)
