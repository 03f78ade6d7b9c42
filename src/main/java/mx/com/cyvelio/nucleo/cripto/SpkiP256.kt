/*
 * Converts between a raw uncompressed P-256 point and its SPKI DER encoding by prepending or
 * stripping one fixed header, so desdePunto and puntoDesdeSpki are exact inverses for any accepted
 * 65-byte point.
 */
package mx.com.cyvelio.nucleo.cripto

/**
 * Llave pública ECDSA P-256 en formato SPKI (X.509 `SubjectPublicKeyInfo`,
 * DER).
 *
 * Se emite DER a partir del punto sin comprimir de 65 bytes, y del DER se
 * recupera el punto de 65 bytes.
 *
 * La cabecera está fija para P-256: OID `id-ecPublicKey` y curva
 * `prime256v1`, idénticas en toda llave SPKI P-256.
 */
object SpkiP256 {

    /** SEQUENCE / SEQUENCE(algoritmo) / OID id-ecPublicKey / OID prime256v1 / BIT STRING len */
    private val PREFIJO: ByteArray = (
        "3059301306072a8648ce3d020106082a8648ce3d030107034200"
        ).hexABytes()

    /** Empaqueta un punto P-256 sin comprimir (65 bytes, empieza con `0x04`) como SPKI DER. */
    fun desdePunto(punto: ByteArray): ByteArray {
        // Rejects compressed or truncated points, because the fixed header's length field assumes
        // exactly 65 payload bytes follow.
        require(punto.size == 65 && punto[0] == 0x04.toByte()) {
            "Se esperaba un punto P-256 sin comprimir (65 bytes)"
        }
        return PREFIJO + punto
    }

    /** Recupera el punto P-256 sin comprimir (65 bytes) desde un SPKI DER. */
    fun puntoDesdeSpki(spki: ByteArray): ByteArray {
        // Demands the exact total length and a byte-for-byte header match, so another key type,
        // another curve or trailing bytes all fail with IllegalArgumentException.
        require(
            spki.size == PREFIJO.size + 65 && spki
                .copyOfRange(0, PREFIJO.size)
                .contentEquals(PREFIJO),
        ) { "La llave no es ECDSA P-256 en SPKI DER" }
        return spki.copyOfRange(PREFIJO.size, spki.size)
    }
}
