// Stand-in for the device's keystore (the "AndroidKeyStore" JCA provider), for tests under
// Robolectric, where EncryptedSharedPreferences (androidx.security:security-crypto with Tink) fails
// with "KeyStoreException: AndroidKeyStore not found". Keys are plain JDK AES keys held in memory for
// the life of the JVM; nothing is hardware-backed or persisted.
package com.prilalio.stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * A JCA provider named "AndroidKeyStore" with two services, which is what MasterKey and Tink's
 * AndroidKeystoreKmsClient use:
 *  - `KeyStore.AndroidKeyStore`: an in-memory alias → secret key map;
 *  - `KeyGenerator.AES`: init(KeyGenParameterSpec) takes the alias and key size from
 *    android.security.keystore.KeyGenParameterSpec, and generateKey() makes a JDK AES key and stores
 *    it under that alias.
 * The keys are ordinary SecretKeySpec("AES") keys, so Tink's Cipher "AES/GCM/NoPadding" runs on the
 * JDK's own provider. Call [install] once before the code under test touches the keystore.
 */
class FakeAndroidKeyStore : Provider(NAME, "1.0", "Stand-in for the device's AndroidKeyStore (in-memory, for tests)") {

    init {
        putService(object : Service(this, "KeyStore", NAME, Spi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Spi()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesGenerator()
        })
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Alias → key, shared by every KeyStore instance of the provider, as on a device. */
        private val keys = ConcurrentHashMap<String, Entry>()

        private class Entry(val key: SecretKey, val created: Date)

        /**
         * Registers the provider with [Security.addProvider] unless a provider named
         * "AndroidKeyStore" is already registered (also one registered by another class loader,
         * e.g. another Robolectric sandbox). Returns true when this call added it.
         */
        @JvmStatic
        @Synchronized
        fun install(): Boolean {
            if (Security.getProvider(NAME) != null) return false
            return Security.addProvider(FakeAndroidKeyStore()) != -1
        }

        /** Forgets every stored key (e.g. between tests), as if the app's keys were wiped. */
        @JvmStatic
        fun clearKeys() = keys.clear()

        /** The aliases currently held, for tests. */
        @JvmStatic
        fun storedAliases(): Set<String> = keys.keys.toSet()
    }

    /** `KeyStore.getInstance("AndroidKeyStore")`: secret-key entries only, no password needed. */
    class Spi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize(): Int = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created?.let { Date(it.time) }
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            val secret = key as? SecretKey ?: throw java.security.KeyStoreException("only secret keys are supported")
            keys[alias] = Entry(secret, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw java.security.KeyStoreException("encoded key entries are not supported")
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) {
            throw java.security.KeyStoreException("certificate entries are not supported")
        }

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it.key) }

        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            val secret = (entry as? KeyStore.SecretKeyEntry)?.secretKey
                ?: throw java.security.KeyStoreException("only secret key entries are supported")
            keys[alias] = Entry(secret, Date())
        }

        override fun engineEntryInstanceOf(alias: String, entryClass: Class<out KeyStore.Entry>): Boolean =
            keys.containsKey(alias) && entryClass.isAssignableFrom(KeyStore.SecretKeyEntry::class.java)
    }

    /**
     * `KeyGenerator.getInstance("AES", "AndroidKeyStore")`. The spec is read by reflection
     * (getKeystoreAlias(), getKeySize()) rather than cast, so a provider registered from one
     * Robolectric sandbox still accepts the KeyGenParameterSpec class of another.
     */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySize = DEFAULT_KEY_SIZE
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) {
            throw IllegalStateException("AndroidKeyStore AES needs init(KeyGenParameterSpec)")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params == null || params.javaClass.name != SPEC_CLASS) {
                throw InvalidAlgorithmParameterException("expected $SPEC_CLASS, got ${params?.javaClass?.name}")
            }
            val a = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as? String
            if (a.isNullOrEmpty()) throw InvalidAlgorithmParameterException("KeyGenParameterSpec has no keystore alias")
            val size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).let { if (it < 0) DEFAULT_KEY_SIZE else it }
            if (size != 128 && size != 192 && size != 256) throw InvalidAlgorithmParameterException("unsupported AES key size $size")
            alias = a
            keySize = size
            this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw IllegalStateException("AndroidKeyStore AES needs init(KeyGenParameterSpec)")
        }

        override fun engineGenerateKey(): SecretKey {
            val a = alias ?: throw IllegalStateException("AndroidKeyStore AES generator not initialised")
            val bytes = ByteArray(keySize / 8)
            (random ?: SecureRandom()).nextBytes(bytes)
            val key = SecretKeySpec(bytes, "AES")
            keys[a] = Entry(key, Date())
            return key
        }

        private companion object {
            const val SPEC_CLASS = "android.security.keystore.KeyGenParameterSpec"
            // What the device's keystore uses when the spec gives no size.
            const val DEFAULT_KEY_SIZE = 128
        }
    }
}
