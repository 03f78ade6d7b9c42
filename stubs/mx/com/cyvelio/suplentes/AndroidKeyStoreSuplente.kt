/*
 * Stand-in for the Android Keystore, for Robolectric only (Robolectric has no AndroidKeyStore):
 * a JCA provider registered under the name "AndroidKeyStore" and backed by the JDK. Its KeyStore
 * keeps the keys in memory for the life of the process; its KeyPairGenerator (EC) and KeyGenerator
 * (AES) take the app's KeyGenParameterSpec, make the key with the JDK and store it under the
 * spec's alias, as the real one does. Nothing is in secure hardware: StrongBox is refused as on a
 * phone without it, and a spec's user-authentication settings are not enforced. AppCyvelio installs
 * it when it runs under Robolectric.
 */
package mx.com.cyvelio.suplentes

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** Suplente del AndroidKeyStore: las llaves viven en memoria mientras dure el proceso. */
object AndroidKeyStoreSuplente {
    const val NOMBRE = "AndroidKeyStore"

    /** Las llaves por alias, compartidas por todas las instancias del almacén. */
    private val entradas = ConcurrentHashMap<String, Entrada>()

    private class Entrada(val llave: Key, val certificado: Certificate?, val creada: Date = Date())

    /**
     * Registra el proveedor si no está. Uno de otro cargador de clases (otra caja de Robolectric)
     * se reemplaza, porque sus clases de Android no son las de esta.
     */
    fun instalar() {
        if (Security.getProvider(NOMBRE)?.javaClass == Proveedor::class.java) return
        Security.removeProvider(NOMBRE)
        Security.addProvider(Proveedor())
    }

    private class Proveedor : Provider(NOMBRE, "1.0", "Suplente del AndroidKeyStore en memoria") {
        init {
            putService(Servicio(this, "KeyStore", NOMBRE) { Almacen() })
            putService(Servicio(this, "KeyPairGenerator", "EC") { GeneradorPar() })
            putService(Servicio(this, "KeyGenerator", "AES") { GeneradorSecreta() })
        }
    }

    private class Servicio(proveedor: Provider, tipo: String, algoritmo: String, private val crear: () -> Any) :
        Provider.Service(proveedor, tipo, algoritmo, "${Servicio::class.java.name}.$tipo.$algoritmo", null, null) {
        override fun newInstance(parametro: Any?): Any = crear()
    }

    /** El alias del spec, que es lo único que el almacén necesita además de la llave. */
    private fun spec(parametros: AlgorithmParameterSpec?): KeyGenParameterSpec {
        if (parametros !is KeyGenParameterSpec) throw InvalidAlgorithmParameterException("Se espera KeyGenParameterSpec")
        // Como en un teléfono sin StrongBox.
        if (parametros.isStrongBoxBacked) throw StrongBoxUnavailableException()
        return parametros
    }

    /** Par EC; la pública va en un certificado, como en el almacén real. */
    private class GeneradorPar : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {
            throw InvalidAlgorithmParameterException("Se espera KeyGenParameterSpec")
        }

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = spec(params)
        }

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("Falta initialize")
            val par = KeyPairGenerator.getInstance("EC")
                .apply { initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            entradas[s.keystoreAlias] = Entrada(par.private, Certificado(par.public))
            return par
        }
    }

    /** Llave AES; sin tamaño en el spec, 128 bits como en Android. */
    private class GeneradorSecreta : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) {
            throw IllegalStateException("Se espera KeyGenParameterSpec")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = spec(params)
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw IllegalStateException("Se espera KeyGenParameterSpec")
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("Falta init")
            val llave = KeyGenerator.getInstance("AES")
                .apply { init(s.keySize.takeIf { it > 0 } ?: 128) }
                .generateKey()
            entradas[s.keystoreAlias] = Entrada(llave, null)
            return llave
        }
    }

    /** Certificado mínimo que solo lleva la llave pública. */
    private class Certificado(private val publica: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = publica
        override fun getEncoded(): ByteArray = throw CertificateEncodingException("El suplente no codifica certificados")
        override fun verify(key: PublicKey?) { throw UnsupportedOperationException() }
        override fun verify(key: PublicKey?, sigProvider: String?) { throw UnsupportedOperationException() }
        override fun toString(): String = "Certificado suplente de $publica"
    }

    /** El almacén: se carga con load(null) y guarda en [entradas]. */
    private class Almacen : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException()
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entradas[alias]?.llave

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val entrada = entradas[alias] ?: return null
            return when (val llave = entrada.llave) {
                is PrivateKey -> entrada.certificado?.let { KeyStore.PrivateKeyEntry(llave, arrayOf(it)) }
                is SecretKey -> KeyStore.SecretKeyEntry(llave)
                else -> null
            }
        }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entradas[alias]?.certificado?.let { arrayOf(it) }

        override fun engineGetCertificate(alias: String): Certificate? = entradas[alias]?.certificado

        override fun engineGetCreationDate(alias: String): Date? = entradas[alias]?.creada

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entradas[alias] = Entrada(key, chain?.firstOrNull())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) {
            throw KeyStoreException("El suplente no importa llaves codificadas")
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) {
            throw KeyStoreException("El suplente no guarda certificados sueltos")
        }

        override fun engineDeleteEntry(alias: String) {
            entradas.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entradas.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = entradas.containsKey(alias)

        override fun engineSize(): Int = entradas.size

        override fun engineIsKeyEntry(alias: String): Boolean = entradas.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate?): String? =
            entradas.entries.firstOrNull { it.value.certificado == cert }?.key
    }
}
