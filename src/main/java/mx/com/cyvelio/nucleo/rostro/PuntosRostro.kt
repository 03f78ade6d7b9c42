package mx.com.cyvelio.nucleo.rostro

/** Puntos clave del rostro. */
data class PuntosRostro(
    val ojoA: Punto,
    val ojoB: Punto,
    val nariz: Punto,
    val bocaA: Punto,
    val bocaB: Punto,
)
