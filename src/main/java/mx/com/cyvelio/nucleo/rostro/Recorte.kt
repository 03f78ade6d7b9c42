package mx.com.cyvelio.nucleo.rostro

/** Rectángulo de recorte (posición y tamaño). */
data class Recorte(val x: Float, val y: Float, val ancho: Float, val alto: Float)
