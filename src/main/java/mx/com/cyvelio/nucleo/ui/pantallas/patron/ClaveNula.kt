package mx.com.cyvelio.nucleo.ui.pantallas.patron

/** contentType por omisión: ningún tipo para el elemento. */
private val claveNula: (Any?) -> Any? = { null }
