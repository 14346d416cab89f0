/*
 * Tests the installation key and token pairing. A token is reused until the key rotates, and a key
 * that can no longer sign is replaced. The batch is then signed with a new token and key, and the
 * signature is checked against the registered public key.
 */
package com.ralratia

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.ralratia.internal.api.BatchReportRequest
import com.ralratia.internal.security.AndroidInstallationIdentity
import com.ralratia.stubs.keystore.AndroidKeyStoreStub
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    @After fun tearDown() = Sdk.reset()

    /**
     * Reads the body of the latest token request, which holds the key_id and public_key registered
     * for it.
     */
    private fun registeredKey(backend: FakeBackend) =
        JsonParser.parseString(backend.seen("/v1/auth/anonymous").last().text).asJsonObject

    @Test
    fun tokenIsReusedUntilTheKeyRotates() = runBlocking {
        val backend = Sdk.start()
        val tokens = PassportClient.anonymousTokenManager
        // A second call returns the cached token, so only one is issued.
        assertEquals("tok-1", tokens.ensureAnonymousToken().getOrThrow())
        assertEquals("tok-1", tokens.getToken())
        assertEquals(1, backend.tokensIssued.get())
        val oldKeyId = registeredKey(backend).get("key_id").asString
        // After rotation the key id no longer matches the token's, and the test expects a second
        // token registered under the new id.
        AndroidInstallationIdentity().rotate()
        assertEquals("tok-2", tokens.ensureAnonymousToken().getOrThrow())
        assertNotEquals(oldKeyId, registeredKey(backend).get("key_id").asString)
    }

    @Test
    fun brokenKeyIsRotatedAndTheBatchSignedWithAFreshToken() = runBlocking {
        val backend = Sdk.start()
        // Getting a token creates the key, which the keystore lookup below needs.
        assertEquals("tok-1", PassportClient.anonymousTokenManager.getToken()) // the key now exists
        val identity = AndroidInstallationIdentity()
        val oldKeyId = identity.keyId
        // Keep the public key but put an RSA private key beside it: signing now fails.
        val current = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getCertificate("ralratia_installation_key").publicKey
        // Pairing an RSA private key with the EC public key makes SHA256withECDSA signing fail.
        val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        AndroidKeyStoreStub.replace("ralratia_installation_key", KeyPair(current, rsa.private))

        val request = BatchReportRequest("batch-1", false, emptyList())
        // The test expects the signer to recover from the failure by rotating the key, fetching a
        // new token and signing again.
        val evidence = ReportRequestSigner(identity)(request)

        // tok-2 proves that a second token was issued, for the rotated key.
        assertEquals("tok-2", evidence.bearer)
        assertNotEquals(oldKeyId, evidence.keyId)
        assertEquals(evidence.keyId, PassportClient.prefs.getAnonymousTokenInstallationKeyId())
        val registered = registeredKey(backend)
        assertEquals(evidence.keyId, registered.get("key_id").asString)
        // Rebuilds the registered public key from its X.509 base64 form.
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(registered.get("public_key").asString)))
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(Gson().toJson(request).toByteArray())
            .joinToString("") { "%02x".format(it) }
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey)
            // Rebuilds the signed string the same way signReport does: batchId, signedAtMs and the
            // body's SHA-256 hex, separated by newlines.
            update("batch-1\n${evidence.signedAtMs}\n$bodyHash".toByteArray())
        }
        assertTrue(verifier.verify(Base64.getDecoder().decode(evidence.signature)))
    }
}
