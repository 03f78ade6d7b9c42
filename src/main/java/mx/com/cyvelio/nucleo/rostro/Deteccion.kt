package mx.com.cyvelio.nucleo.rostro

/** Imagen analizada junto con los rostros detectados en ella. */
class Deteccion(
    val imagen: ImagenRostro,
    val rostros: List<RostroDetectado>,
)
