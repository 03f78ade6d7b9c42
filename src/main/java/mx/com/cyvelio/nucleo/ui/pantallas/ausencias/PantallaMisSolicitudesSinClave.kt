package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

// Default content type: every item reports the same (null) type.
internal val PantallaMisSolicitudesSinClave: (Any?) -> Any? = { null }
