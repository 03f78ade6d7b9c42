package mx.com.cyvelio.nucleo.rostro

/** Punto 2D en píxeles de la imagen. */
data class Punto(val x: Float, val y: Float)
