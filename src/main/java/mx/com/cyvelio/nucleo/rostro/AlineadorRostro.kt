/*
 * Aligns a face to a 112x112 frame by ordering five face points, fitting a least-squares
 * similarity that maps them onto the template, then using its inverse to bilinearly sample the
 * source for every output pixel. The result is planar RGB floats in the 0-255 range.
 */
package mx.com.cyvelio.nucleo.rostro

import kotlin.math.floor

/**
 * Alineación de rostro.
 *
 * Similitud (rotación, escala uniforme y traslación) por mínimos cuadrados
 * entre los cinco puntos del rostro y [PLANTILLA], y remuestreo bilineal de
 * la imagen a [LADO]x[LADO].
 *
 * Los puntos colapsados se rechazan: degenerarían a NaNs.
 */
object AlineadorRostro {
    /** Lado de la imagen alineada */
    const val LADO = 112

    /** Plantilla de cinco puntos en la imagen alineada */
    val PLANTILLA: List<Punto> = listOf(
        Punto(38.2946f, 51.6963f),
        Punto(73.5318f, 51.5014f),
        Punto(56.0252f, 71.7366f),
        Punto(41.5493f, 92.3655f),
        Punto(70.7299f, 92.2041f)
    )

    /** (ojo izquierdo, ojo derecho, nariz, boca izquierda, boca derecha) */
    fun ordenados(p: PuntosRostro): List<Punto> {
        // Each pair is ordered by x, so the leftmost eye and mouth corner match the template's
        // left points whatever labels they came with; on equal x, the A point counts as left.
        val (ojoIzq, ojoDer) = if (p.ojoA.x <= p.ojoB.x) p.ojoA to p.ojoB else p.ojoB to p.ojoA
        val (bocaIzq, bocaDer) = if (p.bocaA.x <= p.bocaB.x) p.bocaA to p.bocaB else p.bocaB to p.bocaA
        return listOf(ojoIzq, ojoDer, p.nariz, bocaIzq, bocaDer)
    }

    /**
     * Afín similitud 2D que lleva [origen] a [destino] por mínimos cuadrados
     */
    fun similitud(origen: List<Punto>, destino: List<Punto>): Afin {
        require(origen.size == destino.size && origen.size >= 2) {
            "Se necesitan al menos 2 pares de puntos"
        }
        val n = origen.size
        val mediaOX = origen.sumOf { it.x.toDouble() } / n
        val mediaOY = origen.sumOf { it.y.toDouble() } / n
        val mediaDX = destino.sumOf { it.x.toDouble() } / n
        val mediaDY = destino.sumOf { it.y.toDouble() } / n

        var producto = 0.0 // Σ destino·origen
        var vectorial = 0.0 // Σ origen×destino
        var varianza = 0.0 // Σ origen²
        // Centred coordinates remove translation, so the sums capture only rotation and scale.
        for (i in 0 until n) {
            val ox = origen[i].x - mediaOX
            val oy = origen[i].y - mediaOY
            val dx = destino[i].x - mediaDX
            val dy = destino[i].y - mediaDY
            producto += ox * dx + oy * dy
            vectorial += ox * dy - oy * dx
            varianza += ox * ox + oy * oy
        }
        require(varianza > 0.0) { "Los puntos coinciden: no hay cara" }
        // Rotación + escala = escala compleja a + bi
        val a = producto / varianza
        val b = vectorial / varianza
        // The translation sends the rotated and scaled origin centroid onto the destination
        // centroid.
        val trasladoX = mediaDX - (a * mediaOX - b * mediaOY)
        val trasladoY = mediaDY - (a * mediaOY + b * mediaOX)
        return Afin(
            a = a.toFloat(), b = (-b).toFloat(), c = trasladoX.toFloat(),
            d = b.toFloat(), e = a.toFloat(), f = trasladoY.toFloat()
        )
    }

    /** Transformación a plantilla desde los puntos reales */
    fun transformacion(p: PuntosRostro): Afin = similitud(ordenados(p), PLANTILLA)

    /**
     * Imagen alineada [LADO]x[LADO], planar RGB escala 0-255 (layout CHW).
     *
     * @param pixeles ARGB de la captura
     * @param reflejar espejo horizontal del rostro alineado, en el muestreo:
     * con los mismos puntos da la vista espejo
     */
    fun alinear(
        pixeles: IntArray,
        ancho: Int,
        alto: Int,
        puntos: PuntosRostro,
        reflejar: Boolean = false
    ): FloatArray {
        require(pixeles.size >= ancho * alto) { "Faltan píxeles" }
        // The inverse maps each output pixel back to a source position, so every output pixel gets
        // exactly one sample.
        val inversa = transformacion(puntos).inversa()
        val plano = LADO * LADO
        val destino = FloatArray(3 * plano)
        for (y in 0 until LADO) {
            for (x in 0 until LADO) {
                // With reflejar set, column x reads the source point of column LADO-1-x, so x = 0
                // reads column 111, which mirrors the result without touching the points.
                val xf = if (reflejar) LADO - 1 - x else x
                val o = inversa.aplicar(Punto(xf.toFloat(), y.toFloat()))
                muestrear(pixeles, ancho, alto, o.x, o.y) { r, g, b ->
                    val i = y * LADO + x
                    destino[i] = r
                    destino[plano + i] = g
                    destino[2 * plano + i] = b
                }
            }
        }
        return destino
    }

    /** Muestreo bilineal; coordenadas fuera de la imagen cuentan como negro */
    private inline fun muestrear(
        pixeles: IntArray,
        ancho: Int,
        alto: Int,
        x: Float,
        y: Float,
        poner: (r: Float, g: Float, b: Float) -> Unit
    ) {
        // floor keeps x0 left of x even for negative coordinates, so x = -0.5 gives x0 = -1 and fx
        // = 0.5.
        val x0 = floor(x).toInt()
        val y0 = floor(y).toInt()
        val fx = x - x0
        val fy = y - y0
        var r = 0f
        var g = 0f
        var b = 0f
        for (esquina in 0 until 4) {
            val dx = esquina and 1
            val dy = esquina shr 1
            val peso = (if (dx == 0) 1f - fx else fx) * (if (dy == 0) 1f - fy else fy)
            val px = x0 + dx
            val py = y0 + dy
            // Corners with zero weight are skipped, so a sample exactly on the last row or column
            // never indexes past the image. Corners out of bounds add nothing, which darkens the
            // edges.
            if (peso == 0f || px < 0 || py < 0 || px >= ancho || py >= alto) continue
            val argb = pixeles[py * ancho + px]
            // Alpha is ignored, and only the 8-bit red, green and blue channels are weighted.
            r += peso * (argb shr 16 and 0xFF)
            g += peso * (argb shr 8 and 0xFF)
            b += peso * (argb and 0xFF)
        }
        poner(r, g, b)
    }
}
