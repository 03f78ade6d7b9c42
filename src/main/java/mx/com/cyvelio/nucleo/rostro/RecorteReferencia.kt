/*
 * Reports the outcome of cropping the reference face: the JPEG bytes when ready, a face-rejection
 * reason, or no crop at all.
 */
package mx.com.cyvelio.nucleo.rostro

/** Resultado del recorte de referencia. */
sealed interface RecorteReferencia {
    class Listo(val jpeg: ByteArray) : RecorteReferencia
    data class Invalido(val motivo: MotivoRostroInvalido) : RecorteReferencia

    /** No se pudo obtener el recorte; a diferencia de Invalido, no indica un rostro inválido. */
    data object NoDisponible : RecorteReferencia
}
