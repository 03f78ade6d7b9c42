package mx.com.cyvelio.nucleo.ui.vida

/**
 * Un instante del análisis: el tiempo y los rostros detectados en ese cuadro.
 * La máquina de estado no sabe de cámaras ni de frames: recibe esto ya resuelto.
 */
data class Fotograma(val rostros: List<Rostro>, val tiempoMs: Long)
