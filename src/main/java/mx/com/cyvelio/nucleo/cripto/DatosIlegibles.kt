package mx.com.cyvelio.nucleo.cripto

/** Los datos guardados no se pueden leer: mal formados, alterados o cifrados con otra llave. */
class DatosIlegibles(mensaje: String, causa: Throwable? = null) : Exception(mensaje, causa)
