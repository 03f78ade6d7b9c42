/*
 * Source of device integrity attestations, either over signed bytes or an activation request hash;
 * activation support may be omitted.
 */
package mx.com.cyvelio.nucleo.sincronizacion

import mx.com.cyvelio.nucleo.api.AtestacionActivacion
import mx.com.cyvelio.nucleo.api.Integridad

/** Fuente de atestación de integridad del dispositivo. */
interface ProveedorIntegridad {
  /** Atestación para la activación; por omisión no hay ninguna. */
  suspend fun atestacionActivacion(hashSolicitud: ByteArray): AtestacionActivacion? = null

  /**
   * Null means no attestation is available for these bytes.
   */
  suspend fun obtener(bytesFirmados: ByteArray): Integridad?
}
