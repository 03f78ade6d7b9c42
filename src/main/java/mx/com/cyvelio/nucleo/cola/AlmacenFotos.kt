/*
 * Keeps one encrypted photo file per queue entry inside a directory. guardar encrypts and writes
 * the photo, then returns its path. leer takes that path and returns the plaintext, or null.
 * borrar removes the file at that path.
 */
package mx.com.cyvelio.nucleo.cola

import kotlinx.io.buffered
import kotlinx.io.readByteArray
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

import mx.com.cyvelio.nucleo.cripto.CifradorLocal
import mx.com.cyvelio.nucleo.cripto.DatosIlegibles

/**
 * Almacen de fotos cifradas en disco, una por checada, identificadas por el `id_cliente` de la
 * entrada a la que pertenezcan.
 *
 * Cifra con [cifrador] al escribir y descifra al leer. Una foto que ya no se puede descifrar se lee
 * como null.
 */
class AlmacenFotos(
    private val directorio: String,
    private val cifrador: CifradorLocal,
) {
    /**
     * Matches exactly 36 hex digits or hyphens without checking where the hyphens fall, so no
     * slash or dot can reach the file name.
     */
    private val UUID = Regex("^[0-9a-fA-F-]{36}$")

    /**
     * Cifra [jpeg] y lo guarda bajo el `id_cliente` dado. Se escribe a un temporal y se mueve de una
     * pieza para que un corte a media escritura no deje una foto cortada a nombre de uno completa.
     *
     * Devuelve la ruta del archivo guardado.
     *
     * @throws IllegalArgumentException si el `id_cliente` no es un UUID: la ruta se arma con el, y no
     *  se va a permitir que salga del directorio.
     */
    internal fun guardar(idCliente: String, jpeg: ByteArray): String {
        require(UUID.matches(idCliente)) { "id_cliente inválido" }
        val carpeta = Path(directorio)
        SystemFileSystem.createDirectories(carpeta)
        val foto = Path(carpeta, "$idCliente.foto")
        val temporal = Path(carpeta, "$idCliente.foto.tmp")
        // The photo is encrypted before writing, so the plaintext never reaches disk, and a
        // leftover .tmp from an interrupted call is overwritten.
        SystemFileSystem.sink(temporal).buffered().use { it.write(cifrador.cifrar(jpeg)) }
        SystemFileSystem.atomicMove(source = temporal, destination = foto)
        return foto.toString()
    }

    /** La foto en claro, o null si no hay, no abre o no se puede leer. */
    fun leer(ruta: String): ByteArray? {
        // Any failure to build the path or read the file yields null instead of throwing.
        val cifrado = try {
            val archivo = Path(ruta)
            if (!SystemFileSystem.exists(archivo)) return null
            SystemFileSystem.source(archivo).buffered().use { it.readByteArray() }
        } catch (e: Exception) {
            return null
        }
        return try {
            // Only DatosIlegibles becomes null, and any other exception from descifrar propagates.
            cifrador.descifrar(cifrado)
        } catch (e: DatosIlegibles) {
            null
        }
    }

    /** Borra la foto si existe. Un error al borrar se ignora. */
    fun borrar(ruta: String) {
        // With mustExist = false a missing file is not an error, and runCatching discards any
        // other failure.
        runCatching { SystemFileSystem.delete(Path(ruta), mustExist = false) }
    }
}
