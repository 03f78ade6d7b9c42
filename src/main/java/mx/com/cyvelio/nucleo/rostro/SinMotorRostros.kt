/*
 * Provides a MotorRostros for platforms without face detection: it reports itself unavailable and
 * answers every analysis or reference crop with NoDisponible, never reading the JPEG bytes.
 */
package mx.com.cyvelio.nucleo.rostro

/**
 * Motor para cuando no hay detección de rostros en esta plataforma: no está
 * disponible y nunca analiza ni recorta.
 */
object SinMotorRostros : MotorRostros {
    override val disponible: Boolean = false

    override suspend fun analizar(jpeg: ByteArray, criterios: CriteriosRostro): AnalisisRostro.NoDisponible =
        AnalisisRostro.NoDisponible

    override suspend fun recortarReferencia(jpeg: ByteArray): RecorteReferencia.NoDisponible =
        RecorteReferencia.NoDisponible
}
