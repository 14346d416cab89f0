package com.ralratia.internal.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.google.gson.Gson
import com.ralratia.internal.api.BatchReportRequest
import com.ralratia.internal.api.RequestEvidence
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * The installation's EC P-256 key pair, kept in the Android Keystore under one alias and created
 * when missing. The key id is the first 16 bytes of SHA-256 over the public key, in hex.
 */
internal class AndroidInstallationIdentity {

    /** The key id of the current key. */
    val keyId: String
        get() = keyIdOf(publicKey())

    /** The current public key, X.509-encoded, in base64: what the token request registers. */
    val publicKeyBase64: String
        get() = Base64.getEncoder().encodeToString(publicKey().encoded)

    /**
     * Signs "batchId\nsignedAtMs\nsha256hex(body)", where body is the JSON that the API client
     * sends for [request] (both use Gson's default form).
     */
    fun signReport(request: BatchReportRequest, bearer: String): RequestEvidence = keyOperation {
        val signedAt = System.currentTimeMillis()
        val bodyHash = sha256(Gson().toJson(request).toByteArray()).joinToString("") { "%02x".format(it) }
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM).run {
            initSign(keyStore().getKey(ALIAS, null) as PrivateKey)
            update("${request.batchId}\n$signedAt\n$bodyHash".toByteArray())
            sign()
        }
        RequestEvidence(bearer, keyIdOf(publicKey()), signedAt, Base64.getEncoder().encodeToString(signature))
    }

    /** Replaces the key with a new one. */
    @Synchronized
    fun rotate() = keyOperation {
        keyStore().deleteEntry(ALIAS)
        generate()
    }

    @Synchronized
    private fun publicKey(): PublicKey = keyOperation {
        val store = keyStore()
        if (!store.containsAlias(ALIAS)) generate()
        store.getCertificate(ALIAS).publicKey
    }

    private fun generate() {
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER).apply {
            initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
        }.generateKeyPair()
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    private fun keyIdOf(key: PublicKey): String =
        sha256(key.encoded).take(16).joinToString("") { "%02x".format(it) }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /** Turns any failure of the key store or the key into [InstallationKeyException]. */
    private inline fun <T> keyOperation(block: () -> T): T =
        try {
            block()
        } catch (e: InstallationKeyException) {
            throw e
        } catch (e: Exception) {
            throw InstallationKeyException("Installation key unusable: ${e.javaClass.simpleName}", e)
        }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val ALIAS = "ralratia_installation_key"
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    }
}
