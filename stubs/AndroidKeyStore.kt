/*
 * Keys come from the JDK's SunJCE AES generator and sit in one shared map. Unlike the Android
 * Keystore, where the key material never leaves secure storage, these keys give their encoded
 * bytes. The purposes, block modes and paddings in the KeyGenParameterSpec are not enforced.
 */
package stubs

// Stand-in for the phone's Android Keystore, which Robolectric does not have: a JCA provider named
// "AndroidKeyStore" that makes AES keys and keeps them in memory, so that data/TokenStore's
// EncryptedSharedPreferences can keep the access token. install() before the session is made.

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStore {
    private val keys = Collections.synchronizedMap(LinkedHashMap<String, Key>())

    /** Once per Robolectric sandbox: a provider that another sandbox's class loader made is replaced. */
    fun install() {
        if (Security.getProvider("AndroidKeyStore")?.javaClass?.classLoader == javaClass.classLoader) return
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
            init {
                putService(object : Service(this, "KeyStore", "AndroidKeyStore", "stubs.AndroidKeyStore", null, null) {
                    override fun newInstance(p: Any?): Any = Store()
                })
                putService(object : Service(this, "KeyGenerator", "AES", "stubs.AndroidKeyStore", null, null) {
                    override fun newInstance(p: Any?): Any = AesGenerator()
                })
            }
        })
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of each call, not the moment the key was stored, which is what the
         * Android Keystore would return.
         */
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.let { Date() }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
    }

    /** Makes the key with the JDK's own AES generator and keeps it under the spec's alias. */
    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec")
            val gen = KeyGenerator.getInstance("AES", "SunJCE")
            gen.init(if (s.keySize > 0) s.keySize else 256)
            return gen.generateKey().also { keys[s.keystoreAlias] = it }
        }
    }
}
