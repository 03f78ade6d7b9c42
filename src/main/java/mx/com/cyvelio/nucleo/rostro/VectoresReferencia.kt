package mx.com.cyvelio.nucleo.rostro

/** Vectores de una referencia facial: el del rostro y, si hay, el de su espejo. */
class VectoresReferencia(
    val referenciaId: String,
    val version: Int,
    val vector: FloatArray,
    val reflejo: FloatArray?,
) {
    /** Mejor similitud coseno de [captura] contra el vector o su reflejo. */
    fun similitud(captura: FloatArray): Float {
        val directa = coseno(vector, captura)
        return reflejo?.let { maxOf(directa, coseno(it, captura)) } ?: directa
    }

    private fun coseno(a: FloatArray, b: FloatArray): Float {
        var producto = 0.0
        var normaA = 0.0
        var normaB = 0.0
        for (i in a.indices) {
            producto += a[i] * b[i]
            normaA += a[i] * a[i]
            normaB += b[i] * b[i]
        }
        return (producto / kotlin.math.sqrt(normaA * normaB)).toFloat()
    }
}
