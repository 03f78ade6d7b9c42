package mx.com.cyvelio.nucleo.ui.firma

/** Un punto de un trazo de la firma, en coordenadas del área de dibujo. */
data class PuntoFirma(val x: Float, val y: Float)
