/*
 * Location lookup contract; the result comes back as a ResultadoUbicacion within maximoMs.
 */
package mx.com.cyvelio.nucleo.ui.plataforma

/**
 * Proveedor de ubicación del dispositivo.
 *
 * [maximoMs] acota cualquier espera.
 */
interface ProveedorUbicacion {
    suspend fun obtener(maximoMs: Long): ResultadoUbicacion
}
