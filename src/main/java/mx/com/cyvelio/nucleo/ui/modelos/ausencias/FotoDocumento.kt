package mx.com.cyvelio.nucleo.ui.modelos.ausencias

/** Una foto adjunta a una solicitud, en JPEG. */
class FotoDocumento(val jpeg: ByteArray) {
   /** Tamaño en KB, redondeado hacia arriba. */
   val kb: Int get()= (jpeg.size + 1023) / 1024
}
