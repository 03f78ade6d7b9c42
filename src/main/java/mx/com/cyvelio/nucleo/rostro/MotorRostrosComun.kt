/*
 * Turns a JPEG into face results by chaining platform detection, shared validation, landmark
 * alignment and vector extraction. Every public method starts with the private detectar. It then
 * picks or validates a face and either builds normalized vectors or asks the platform for a
 * cropped JPEG. Cancellation is always rethrown. Other exceptions become Invalido, NoDisponible or
 * null results instead of escaping.
 */
package mx.com.cyvelio.nucleo.rostro

import java.util.concurrent.CancellationException

/**
 * Flujo común de análisis, recorte y vector: las operaciones propias de cada
 * plataforma ([PlataformaRostros]) sobre la lógica común ([ValidacionRostro],
 * [AlineadorRostro], [Vectores]).
 */
class MotorRostrosComun(
    private val plataforma: PlataformaRostros,
) : MotorRostros {

    override val disponible: Boolean = true

    override suspend fun analizar(jpeg: ByteArray, criterios: CriteriosRostro): AnalisisRostro {
        // A thrown exception or a null from platform detection both end here as ILEGIBLE, before
        // any validation runs.
        val deteccion = detectar(jpeg) ?: return AnalisisRostro.Invalido(
            MotivoRostroInvalido.ILEGIBLE,
        )

        val validado = ValidacionRostro.validar(deteccion, criterios)
        val rostro = when (validado) {
            is ResultadoValidacion.Valido -> validado.rostro
            is ResultadoValidacion.Invalido -> return AnalisisRostro.Invalido(validado.motivo)
        }
        // A face that passes validation but has no landmarks cannot be aligned, so it is reported
        // as not frontal.
        val puntos = rostro.puntos
            ?: return AnalisisRostro.Invalido(MotivoRostroInvalido.NO_DE_FRENTE)

        return try {
            val imagen = deteccion.imagen
            val vector = Vectores.normalizar(
                plataforma.vector(
                    AlineadorRostro.alinear(imagen.pixeles, imagen.ancho, imagen.alto, puntos),
                ),
            )
            // The mirrored vector reuses the same landmarks with reflejar = true and is only
            // computed when the criteria ask for it; otherwise vectorEspejo stays null.
            val vectorEspejo = if (criterios.conReflejo) {
                Vectores.normalizar(
                    plataforma.vector(
                        AlineadorRostro.alinear(
                            pixeles = imagen.pixeles,
                            ancho = imagen.ancho,
                            alto = imagen.alto,
                            puntos = puntos,
                            reflejar = true,
                        ),
                    ),
                )
            } else null
            AnalisisRostro.Valido(vector = vector, reflejo = vectorEspejo)
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being swallowed and misreported as
            // NoDisponible.
            throw e
        } catch (_: Exception) {
            // Un fallo al obtener los vectores no tumba el análisis.
            AnalisisRostro.NoDisponible
        }
    }

    override suspend fun recortarReferencia(jpeg: ByteArray): RecorteReferencia {
        val deteccion = detectar(jpeg) ?: return RecorteReferencia.Invalido(
            MotivoRostroInvalido.ILEGIBLE,
        )
        // Reference crops always use CriteriosRostro.REFERENCIA, so callers cannot loosen the
        // rules for them.
        val rostro = when (val validado = ValidacionRostro.validar(deteccion, CriteriosRostro.REFERENCIA)) {
            is ResultadoValidacion.Valido -> validado.rostro
            is ResultadoValidacion.Invalido -> return RecorteReferencia.Invalido(validado.motivo)
        }
        // Sin puntos faciales el rostro no se considera de frente.
        if (rostro.puntos == null) {
            return RecorteReferencia.Invalido(MotivoRostroInvalido.NO_DE_FRENTE)
        }
        val recorte = ValidacionRostro.recorteConMargen(
            rostro,
            deteccion.imagen.ancho,
            deteccion.imagen.alto,
        )
        // The platform may either throw or return null; both cases fall through the elvis below to
        // ILEGIBLE.
        val referencia = try {
            plataforma.recortar(jpeg, recorte, LADO_REFERENCIA)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } ?: return RecorteReferencia.Invalido(MotivoRostroInvalido.ILEGIBLE)
        return RecorteReferencia.Listo(referencia)
    }

    override suspend fun recortarParaMostrar(jpeg: ByteArray): ByteArray? {
        val deteccion = detectar(jpeg) ?: return null
        // Picks the largest face by area with no validation, for example 100x120 (12000) over
        // 150x60 (9000). On equal areas the first one found wins, and with no faces the result is
        // null.
        val mayor = deteccion.rostros.maxByOrNull { it.ancho * it.alto } ?: return null
        return try {
            val recorte = ValidacionRostro.recorteConMargen(
                mayor,
                deteccion.imagen.ancho,
                deteccion.imagen.alto,
            )
            plataforma.recortar(jpeg, recorte, LADO_REFERENCIA)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Detection always runs at LADO_ANALISIS, while crops use LADO_REFERENCIA. Any
     * non-cancellation failure becomes null, so callers only need a single null check.
     */
    private suspend fun detectar(jpeg: ByteArray): Deteccion? = try {
        plataforma.detectar(jpeg, LADO_ANALISIS)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    companion object {
        /** Lado máximo de la imagen para el análisis. */
        const val LADO_ANALISIS = 1024

        /** Lado máximo de los recortes. */
        const val LADO_REFERENCIA = 640
    }
}
