package mx.com.cyvelio.nucleo.db

/**
 * Fila de la tabla `checada_kiosco`.
 */
public data class Checada_kiosco(
  public val orden: Long,
  public val id_cliente: String,
  public val kiosco_id: String,
  public val empleado_id: String,
  public val creada_ms: Long,
  public val contenido: ByteArray,
  /** Null si no hay foto. */
  public val foto_ruta: String?,
  public val foto_estado: String,
  public val estado: String,
  public val intentos: Long,
  public val proximo_intento_ms: Long,
  public val error_status: Long?,
  public val error_codigo: String?,
  public val error_detalle: String?,
  public val resultado: ByteArray?,
)
