/*
 * Turns the manifest's device reference into a cached EntradaReferencia by reusing it, or by
 * downloading it, checking its hash and running face analysis into base64 vectors. The caller
 * passes back the previous entry, so a usable one survives a corrupted download. The downloaded
 * bytes are zeroed once the work ends.
 */
package mx.com.cyvelio.nucleo.rostro

import java.util.Locale

import mx.com.cyvelio.nucleo.api.ReferenciaDispositivo
import mx.com.cyvelio.nucleo.cripto.sha256Hex

/**
 * Prepara [EntradaReferencia] para autorizar con el último manifiesto.
 *  - ref nula → SIN (explícito).
 *  - cache válida (misma id+sha+modelo, con referencia) → se REUSA, sin descargar ni re-analizar.
 *  - si no → descargar; si el sha NO cuadra → se conserva la entrada "lista" previa o null.
 *  - el JPEG se deriva UNA vez a vector y reflejo base64.
 * Devuelve null si el motor no está disponible, si el sha no cuadra sin entrada lista previa,
 * o si el análisis no está disponible.
 */
suspend fun prepararEntrada(
    previa: EntradaReferencia?,
    ref: ReferenciaDispositivo?,
    modelo: String?,
    motor: MotorRostros,
    descargar: suspend (url: String) -> ByteArray?,
): EntradaReferencia? {
    if (ref == null) return EntradaReferencia.SIN

    // Reutiliza la cache si sigue válida (misma id + sha + modelo) y tiene referencia.
    if (previa != null && previa.referenciaId == ref.id && previa.sha256 == ref.sha256 &&
        previa.modelo == modelo && previa.estado != "sin_referencia"
    ) return previa

    // This runs only after the cache test, so a still-valid entry is returned even when the engine
    // is off.
    if (!motor.disponible) return null
    // Declared outside the try so the finally block can wipe the bytes however the try ends,
    // including when analizar throws.
    var jpeg: ByteArray? = null
    return try {
        jpeg = descargar(ref.url)
        // The manifest hash is lowercased before the comparison, so an uppercase hex value in the
        // manifest still matches.
        if (jpeg == null || sha256Hex(jpeg) != ref.sha256.lowercase(Locale.ROOT)) {
            // integridad corrupta: conserva lo válido si lo hay; si no, null
            if (previa != null && previa.referenciaId == ref.id && previa.estado == "lista")
                // Only an earlier "lista" entry for the same id is kept; an "invalida" entry or
                // one for another id gives null.
                previa else null
        } else {
            when (val r = motor.analizar(jpeg, CriteriosRostro.REFERENCIA)) {
                is AnalisisRostro.Valido -> EntradaReferencia(
                    estado = "lista",
                    referenciaId = ref.id,
                    version = ref.version,
                    sha256 = ref.sha256,
                    modelo = modelo,
                    vector = Vectores.aBase64(r.vector),
                    reflejo = r.reflejo?.let { Vectores.aBase64(it) },
                )
                is AnalisisRostro.Invalido -> EntradaReferencia(
                    estado = "invalida",
                    referenciaId = ref.id,
                    version = ref.version,
                    sha256 = ref.sha256,
                    modelo = modelo,
                    motivo = r.motivo.clave,
                )
                // Returns null rather than an "invalida" entry, so no rejection reason is
                // recorded.
                AnalisisRostro.NoDisponible -> null
            }
        }
    } finally {
        // Overwrites the downloaded image in place, whether the branch returned or threw.
        jpeg?.fill(0)
    }
}
