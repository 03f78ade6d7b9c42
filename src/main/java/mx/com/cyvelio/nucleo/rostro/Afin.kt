/*
 * Holds a 2D affine map as six coefficients, applies it to points and builds its inverse, so a
 * forward mapping can also be run from destination back to source.
 */
package mx.com.cyvelio.nucleo.rostro

/**
 * Transformación afín 2D: x' = ax + by + c, y' = dx + ey + f.
 */
data class Afin(
    val a: Float,
    val b: Float,
    val c: Float,
    val d: Float,
    val e: Float,
    val f: Float
) {
    fun aplicar(p: Punto): Punto {
        return Punto(
            a * p.x + b * p.y + c,
            d * p.x + e * p.y + f
        )
    }

    /** Inversa afín, para muestrear el origen desde el destino ([AlineadorRostro.alinear]) */
    fun inversa(): Afin {
        // A zero determinant means the map collapses the plane and has no inverse, so require
        // throws IllegalArgumentException.
        val det = a * e - b * d
        require(det != 0f) { "Transformación sin inversa" }
        val a2 = e / det
        val b2 = -b / det
        val d2 = -d / det
        val e2 = a / det
        // t' = -A⁻¹ · t
        val c2 = -(a2 * c + b2 * f)
        val f2 = -(d2 * c + e2 * f)
        return Afin(a2, b2, c2, d2, e2, f2)
    }
}
