package mx.com.cyvelio.nucleo.ui.textos

/** Severidad de una alerta, de la más grave a la solo informativa (ver [TextosPatron.gravedad]). */
enum class Gravedad { FRAUDE, REVISAR, INFORMATIVA }
