/*
 * Collects the core settings in one immutable value: only urlApi is required. Every other
 * collaborator defaults to a ready object, such as SinIntegridad, SinPush, SinMotorRostros or
 * SinHuella, or to default-constructed settings.
 */
package mx.com.cyvelio.nucleo

import mx.com.cyvelio.nucleo.api.IdentidadApp
import mx.com.cyvelio.nucleo.api.TiemposRed
import mx.com.cyvelio.nucleo.patron.ProveedorHuella
import mx.com.cyvelio.nucleo.patron.SinHuella
import mx.com.cyvelio.nucleo.push.ProveedorPush
import mx.com.cyvelio.nucleo.push.SinPush
import mx.com.cyvelio.nucleo.rostro.MotorRostros
import mx.com.cyvelio.nucleo.rostro.SinMotorRostros
import mx.com.cyvelio.nucleo.sincronizacion.PoliticaReintentos
import mx.com.cyvelio.nucleo.sincronizacion.ProveedorIntegridad
import mx.com.cyvelio.nucleo.sincronizacion.SinIntegridad

/**
 * Both waits are nullable milliseconds, defaulting to 5,000 and 15,000, and app defaults to null.
 * Use copy to change one setting and keep the rest.
 */
data class ConfigNucleo(
    val urlApi: String,
    val esperaEnLineaMs: Long? = 5_000,
    val integridad: ProveedorIntegridad = SinIntegridad,
    val politicaReintentos: PoliticaReintentos = PoliticaReintentos(),
    val tiemposRed: TiemposRed = TiemposRed(),
    val push: ProveedorPush = SinPush,
    val enlaces: ConfigEnlaces = ConfigEnlaces(),
    val esperaAlCerrarSesionMs: Long? = 15_000,
    val rostros: MotorRostros = SinMotorRostros,
    val huella: ProveedorHuella = SinHuella,
    val app: IdentidadApp? = null,
)
