/*
 * Models the geofence result that Geocerca.ubicar produces for the user. Each case supplies a
 * ready-made Spanish message through mensaje. Dentro and Fuera also carry the nearest branch, its
 * distance in metres and whether the location accuracy was weak.
 */
package mx.com.cyvelio.nucleo.geo

import mx.com.cyvelio.nucleo.api.SucursalYo

/**
 * El estado de la geocerca del checador.
 *
 * Ninguno BLOQUEA el checado: solo lo etiqueta y lo muestra.
 */
sealed interface EstadoGeocerca {
    val mensaje: String

    data class Dentro(
        val sucursal: SucursalYo,
        val distanciaM: Double,
        val precisionBaja: Boolean,
    ) : EstadoGeocerca {
        /**
         * The weak-signal note is appended only here. Fuera ignores precisionBaja in its message
         * even though it stores the flag.
         */
        override val mensaje: String
            get() = "Estás en ${sucursal.nombre}" +
                if (precisionBaja) ". La señal de ubicación es débil." else ""
    }

    data class Fuera(
        val sucursal: SucursalYo,
        val distanciaM: Double,
        val precisionBaja: Boolean,
    ) : EstadoGeocerca {
        // La distancia le dice al checador QUÉ tan fuera está, no solo que lo está.
        override val mensaje: String
            get() =
                "Estás fuera de ${sucursal.nombre} (a ${Geocerca.formatearDistancia(distanciaM)}). " +
                    "Puedes checar, pero la checada quedará para revisión."
    }

    /**
     * ubicar returns this both when no location was captured and when its coordinates are NaN or
     * infinite.
     */
    data object SinUbicacion : EstadoGeocerca {
        override val mensaje: String =
            "No pudimos obtener tu ubicación. Puedes checar, pero la checada quedará para revisión."
    }

    data object SinSucursales : EstadoGeocerca {
        override val mensaje: String = "Tu negocio aún no tiene sucursales registradas."
    }
}
