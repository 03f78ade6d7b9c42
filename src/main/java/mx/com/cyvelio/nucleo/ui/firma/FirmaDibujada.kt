/*
 * Holds a hand-drawn signature as an immutable list of strokes in coordinates clamped to 0–1,
 * grows it through nuevoTrazo and agregar, measures it and rasterizes it to PNG bytes. Each edit
 * returns a new copy, so callers must keep the returned value. png maps points to pixels, stamps
 * every segment into a coverage array through segmento, turns coverage into gray levels and passes
 * them to Png.grises.
 */
package mx.com.cyvelio.nucleo.ui.firma

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Firma dibujada por el usuario.
 *
 * Guarda coordenadas normalizadas (valores entre 0 y 1).
 */
data class FirmaDibujada(
    val trazos: List<List<PuntoFirma>> = emptyList(),
) {
    /** Sin un solo trazo con puntos. */
    val vacia: Boolean
        get() = trazos.all { it.isEmpty() }

    /** Largo total de los trazos, corrigiendo la proporción del área de dibujo. */
    val largo: Float
        get() = trazos.sumOf { trazo ->
            trazo.zipWithNext { a, b ->
                hypot((b.x - a.x) * PROPORCION, b.y - a.y).toDouble()
            }.sum()
        }.toFloat() / PROPORCION

    /**
     * largo is measured in widths of the drawing area: a full horizontal stroke gives 1.0 and a
     * full vertical one 0.4, so the minimum means a quarter of the width.
     */
    val suficiente: Boolean
        get() = largo >= LARGO_MINIMO

    /**
     * Starts a new stroke holding only the clamped point and leaves earlier strokes untouched.
     */
    fun nuevoTrazo(p: PuntoFirma): FirmaDibujada =
        copy(trazos = trazos + listOf(listOf(limitado(p))))

    fun agregar(p: PuntoFirma): FirmaDibujada {
        if (trazos.isEmpty()) return nuevoTrazo(p)
        val punto01 = limitado(p)
        val actual = trazos.last()
        // Compares after clamping, so a repeated point or one pushed past an edge onto the last
        // point adds nothing.
        if (actual.lastOrNull() == punto01) return this
        return copy(trazos = trazos.dropLast(1) + listOf(actual + punto01))
    }

    private fun limitado(punto: PuntoFirma): PuntoFirma = PuntoFirma(
        x = punto.x.coerceIn(0f, 1f),
        y = punto.y.coerceIn(0f, 1f),
    )

    /** Renderiza al ancho indicado y alto derivado de la proporción de 2.5:1. */
    fun png(
        ancho: Int = ANCHO_PNG,
        grosor: Float = GROSOR_PNG,
    ): ByteArray {
        // With the default width of 600 this gives 240 rows. Widths below 3 give 0 rows, which
        // Png.grises rejects.
        val alto = (ancho / PROPORCION).toInt()
        // Ink coverage from 0 to 1 per pixel, row-major.
        val tinta = FloatArray(ancho * alto)
        val radio = grosor / 2f

        trazos.forEach { trazo ->
            val puntos = trazo.map { PuntoFirma(it.x * (ancho - 1), it.y * (alto - 1)) }
            // A one-point stroke becomes a dot by passing the same point as both ends.
            if (puntos.size == 1) {
                segmento(tinta, ancho, alto, puntos[0], puntos[0], radio)
                return@forEach
            }
            for (i in 1 until puntos.size) {
                segmento(tinta, ancho, alto, puntos[i - 1], puntos[i], radio)
            }
        }

        // Inverts coverage: no ink gives 255 (white), full coverage 0 (black).
        val grises = ByteArray(tinta.size) { indice ->
            val alfa = (tinta[indice].coerceIn(0f, 1f) * 255f).toInt()
            (255 - alfa).toByte()
        }
        return Png.grises(
            ancho = ancho,
            alto = alto,
            grises = grises,
        )
    }

    private fun segmento(
        tinta: FloatArray,
        ancho: Int,
        alto: Int,
        a: PuntoFirma,
        b: PuntoFirma,
        radio: Float,
    ) {
        // Scans only a box around the segment, padded by the radius plus one pixel and clipped to
        // the image.
        val xMin = maxOf(0, floor(minOf(a.x, b.x) - radio - 1f).toInt())
        val xMax = minOf(ancho - 1, ceil(maxOf(a.x, b.x) + radio + 1f).toInt())
        val yMin = maxOf(0, floor(minOf(a.y, b.y) - radio - 1f).toInt())
        val yMax = minOf(alto - 1, ceil(maxOf(a.y, b.y) + radio + 1f).toInt())
        val dx = b.x - a.x
        val dy = b.y - a.y
        val longitud2 = dx * dx + dy * dy

        for (y in yMin..yMax) {
            for (x in xMin..xMax) {
                // With zero length every pixel measures to a, which draws a round dot.
                val proyeccion = if (longitud2 == 0f) {
                    0f
                } else {
                    (((x - a.x) * dx + (y - a.y) * dy) / longitud2).coerceIn(0f, 1f)
                }
                val difX = a.x + proyeccion * dx - x
                val difY = a.y + proyeccion * dy - y
                val distancia = sqrt(difX * difX + difY * difY)
                // Gives a one-pixel soft edge: with radio 2, distances up to 1.5 get full ink, 2.0
                // gets 0.5 and 2.5 or more none.
                val alfa = (radio + 0.5f - distancia).coerceIn(0f, 1f)
                val indice = y * ancho + x
                // Keeps the maximum instead of summing, so overlapping segments and joints never
                // go past full ink.
                if (alfa > tinta[indice]) tinta[indice] = alfa
            }
        }
    }

    companion object {
        /**
         * Width-to-height ratio shared by largo and png.
         */
        const val PROPORCION = 2.5f

        const val ANCHO_PNG: Int = 600

        const val GROSOR_PNG: Float = 4f

        /** Largo mínimo para considerar la firma suficiente. */
        const val LARGO_MINIMO: Float = 0.25f
    }
}
