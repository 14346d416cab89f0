/*
 * Stand-in for the Android Keystore, a device facility that Robolectric lacks: a JCA provider
 * named "AndroidKeyStore" with an in-memory KeyStore and an EC KeyPairGenerator that takes a
 * KeyGenParameterSpec and stores the pair under its alias. Tests and the example call register();
 * main code never does.
 */
package com.ralratia.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    /** Holds only the public key, as the Keystore's self-signed certificate would. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * getEncoded gives the bare public key encoding, not a DER certificate as the Keystore's
         * X.509 certificate does, and verify throws instead of checking a signature.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        /**
         * The creation date is always null in this stub, while the Android Keystore reports when
         * the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "initialize with a KeyGenParameterSpec first" }
            // The pair is an ordinary software key, so its private key gives its encoding, unlike
            // Keystore private keys, whose getEncoded returns null.
            val pair = KeyPairGenerator.getInstance("EC", "BC").apply {
                initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            entries[spec.keystoreAlias] = pair
            return pair
        }
    }

    companion object {
        private val entries = ConcurrentHashMap<String, KeyPair>()

        /** Adds the provider once per JVM. */
        fun register() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        }

        /** Forgets every key, as a fresh install would. */
        fun clear() = entries.clear()

        /** Puts [pair] under [alias], e.g. one whose private key can't sign, to break the key. */
        fun replace(alias: String, pair: KeyPair) {
            entries[alias] = pair
        }
    }
}
