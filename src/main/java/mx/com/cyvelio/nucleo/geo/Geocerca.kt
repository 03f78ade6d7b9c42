/*
 * Holds pure geofence geometry. It computes haversine distance, classifies a location against a
 * business's branches into an EstadoGeocerca, and formats distances for messages. ubicar measures
 * the distance to every branch, keeps the nearest, and compares that distance minus the reported
 * accuracy with the branch radius.
 */
package mx.com.cyvelio.nucleo.geo

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

import mx.com.cyvelio.nucleo.api.SucursalYo

/**
 * La geocerca. Funciones puras, sin dependencias de plataforma.
 */
object Geocerca {
    /** Radio de la Tierra en metros. */
    const val RADIO_TIERRA_M = 6_371_008.8

    /**
     * Con una precisión peor (mayor) que esto, la señal de ubicación se considera débil.
     */
    const val PRECISION_BAJA_M = 100.0

    /** Distancia haversine en metros. */
    fun distanciaM(
        lat1: Double,
        lng1: Double,
        lat2: Double,
        lng2: Double,
    ): Double {
        // Inputs are in degrees, so the coordinate differences are converted to radians before any
        // trigonometry.
        val dLat = rad(lat2 - lat1)
        val dLng = rad(lng2 - lng1)
        val sinDLat = sin(dLat / 2)
        val sinDLng = sin(dLng / 2)
        val h =
            sinDLat * sinDLat +
                cos(rad(lat1)) * cos(rad(lat2)) * (sinDLng * sinDLng)
        // asin(sqrt(h)) gives half the central angle in radians. Multiplying by 2 and the Earth's
        // radius turns that into metres along the surface.
        return 2 * RADIO_TIERRA_M * asin(sqrt(h))
    }

    /**
     * Ubica al checador respecto a las sucursales. Adentro = la sucursal más cercana cubre su
     * distancia con su `radioM`, descontando la precisión de la ubicación.
     *
     * Ningún caso bloquea el checado.
     */
    fun ubicar(
        sucursales: List<SucursalYo>,
        ubicacion: Ubicacion?,
    ): EstadoGeocerca =
        when {
            // The branch check comes first, so a missing location with no branches still reports
            // SinSucursales.
            sucursales.isEmpty() -> EstadoGeocerca.SinSucursales
            ubicacion == null -> EstadoGeocerca.SinUbicacion
            // Coordenadas no finitas (NaN o infinitas) cuentan como sin ubicación.
            !ubicacion.lat.isFinite() || !ubicacion.lng.isFinite() -> EstadoGeocerca.SinUbicacion
            else ->
                sucursales.map { it to distanciaM(ubicacion.lat, ubicacion.lng, it.lat, it.lng) }
                    .minBy { it.second }
                    .let { (sucursal, distancia) ->
                        val peor = ubicacion.precisionM.takeIf { it.isFinite() } ?: Double.MAX_VALUE
                        // A non-finite precisionM becomes Double.MAX_VALUE, so it counts as weak.
                        // It also makes distance minus accuracy hugely negative, so the result is
                        // always Dentro.
                        val baja = peor > PRECISION_BAJA_M
                        // Accuracy is subtracted so the user gets the benefit of the doubt. For
                        // example, at 180 m from a 150 m radius with 50 m accuracy, 130 ≤ 150
                        // gives Dentro. Exactly equal also counts as inside.
                        if (distancia - peor > sucursal.radioM) {
                            EstadoGeocerca.Fuera(sucursal, distancia, baja)
                        } else {
                            EstadoGeocerca.Dentro(sucursal, distancia, baja)
                        }
                    }
        }

    /** "850 m" / "1.3 km" — la distancia que le dice al checador qué tan fuera está. */
    fun formatearDistancia(m: Double): String =
        if (m < 1000) {
            "${m.roundToLong()} m"
        } else {
            // The distance is rounded to tenths of a kilometre, then split into whole and tenth
            // digits. For example, 1,349 m → 13 → "1.3 km" and 12,345 m → 123 → "12.3 km". Values
            // just under 1000, such as 999.6, stay in metres and show "1000 m".
            val decimas = (m / 100).roundToLong()
            "${decimas / 10}.${decimas % 10} km"
        }

    /**
     * Converts degrees to radians.
     */
    private fun rad(g: Double): Double = g * PI / 180
}
