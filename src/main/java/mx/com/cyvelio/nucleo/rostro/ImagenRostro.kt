package mx.com.cyvelio.nucleo.rostro

/** Imagen de rostro de [ancho] × [alto] píxeles. */
class ImagenRostro(
    val ancho: Int,
    val alto: Int,
    /** Un entero por píxel. */
    val pixeles: IntArray
)
