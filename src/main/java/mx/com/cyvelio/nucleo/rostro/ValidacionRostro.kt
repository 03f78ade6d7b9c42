/*
 * Checks one face detection against CriteriosRostro and computes brightness and crop values from
 * plain pixel data. validar runs its checks in a fixed order and returns the first failure reason,
 * calling luminancia for the last check. recorteConMargen turns a face box into a normalized
 * square crop. Nothing is kept between calls.
 */
package mx.com.cyvelio.nucleo.rostro

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Validación pura, AGNÓSTICA de plataforma, sobre una [Deteccion].
 */
object ValidacionRostro {

    /** Un rostro válido debe ser único, estar de frente, ser grande, no ojo-cerrado y con luminancia en rango. */
    fun validar(d: Deteccion, c: CriteriosRostro): ResultadoValidacion {
        val rostros = d.rostros
        if (rostros.isEmpty()) return ResultadoValidacion.Invalido(MotivoRostroInvalido.SIN_ROSTRO)
        // Multiple faces are rejected before any geometry check, so only a lone face reaches the
        // pose tests.
        if (rostros.size != 1) return ResultadoValidacion.Invalido(MotivoRostroInvalido.VARIOS_ROSTROS)

        val r = rostros.single()
        // Each rotation is compared by absolute value, so a limit of 20 accepts -20 through 20.
        if (abs(r.giroX) > c.maxGiroX ||
            abs(r.giroY) > c.maxGiroY ||
            abs(r.giroZ) > c.maxGiroZ
        ) return ResultadoValidacion.Invalido(MotivoRostroInvalido.NO_DE_FRENTE)

        if (r.ancho < c.anchoMinimoPx)
            return ResultadoValidacion.Invalido(MotivoRostroInvalido.CALIDAD_BAJA)

        // The eye check runs only when a minimum is configured, and an eye whose openness is null
        // is skipped rather than failed.
        c.ojosAbiertosMinimo?.let { min ->
            val izq = r.ojoIzquierdoAbierto
            val der = r.ojoDerechoAbierto
            if ((izq != null && izq < min) || (der != null && der < min))
                return ResultadoValidacion.Invalido(MotivoRostroInvalido.CALIDAD_BAJA)
        }

        // Luminancia dentro de rango en la región del rostro (barata, muestreada).
        val lum = luminancia(d.imagen, r)
        if (lum < c.luminanciaMinima || lum > c.luminanciaMaxima)
            return ResultadoValidacion.Invalido(MotivoRostroInvalido.CALIDAD_BAJA)

        return ResultadoValidacion.Valido(r)
    }

    /** Luminancia promedio (BT.601) de la caja del rostro, muestreada en una rejilla. */
    fun luminancia(img: ImagenRostro, r: RostroDetectado): Int {
        // Edges are rounded and clamped so x0 and y0 lie inside the image and x1 and y1 are at
        // least one pixel past them, keeping the sampling grid non-empty.
        val x0 = r.izquierda.roundToInt().coerceIn(0, img.ancho - 1)
        val y0 = r.arriba.roundToInt().coerceIn(0, img.alto - 1)
        val x1 = (r.izquierda + r.ancho).roundToInt().coerceIn(x0 + 1, img.ancho)
        val y1 = (r.arriba + r.alto).roundToInt().coerceIn(y0 + 1, img.alto)
        // A 200x100 box gives 100/32 = 3, so every third pixel is sampled in each direction; boxes
        // under 64 px on the short side use step 1.
        val paso = max(1, minOf(x1 - x0, y1 - y0) / 32)
        var total = 0L
        var n = 0
        var y = y0
        while (y < y1) {
            var x = x0
            while (x < x1) {
                // Pixels are read row-major as packed ints with red in bits 16-23, green in bits
                // 8-15 and blue in bits 0-7.
                val c = img.pixeles[y * img.ancho + x]
                val rr = (c shr 16) and 0xFF
                val gg = (c shr 8) and 0xFF
                val bb = c and 0xFF
                // Integer weights per thousand; white (255,255,255) gives 255, and each sample's
                // fraction is dropped.
                total += (rr * 299 + gg * 587 + bb * 114) / 1000
                n++
                x += paso
            }
            y += paso
        }
        return if (n == 0) 0 else (total / n).toInt()
    }

    /** Recorte CUADRADO centrado en el rostro, de 2.2 veces su lado mayor,
     *  clampado a la imagen y normalizado 0..1. */
    fun recorteConMargen(r: RostroDetectado, ancho: Int, alto: Int): Recorte {
        // The side is capped at the shorter image dimension so the square always fits inside the
        // image.
        val lado = minOf(max(r.ancho, r.alto) * 2.2f, minOf(ancho, alto).toFloat())
        val cx = r.izquierda + r.ancho / 2f
        val cy = r.arriba + r.alto / 2f
        // Clamping shifts the square inward at the borders instead of shrinking it; in a 1000x800
        // image with side 500, the left edge ranges over 0..500.
        val l = (cx - lado / 2f).coerceIn(0f, ancho.toFloat() - lado)
        val t = (cy - lado / 2f).coerceIn(0f, alto.toFloat() - lado)
        // Width and height fractions use different divisors, so on a non-square image the
        // normalized sides differ.
        return Recorte(l / ancho, t / alto, lado / ancho, lado / alto)
    }
}
