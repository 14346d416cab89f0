package com.ralratia.auth

import com.ralratia.internal.api.AnonymousTokenRequest
import com.ralratia.internal.api.ApiClient
import com.ralratia.internal.prefs.PassportPrefs
import com.ralratia.internal.security.AndroidInstallationIdentity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The anonymous bearer token, bound to the installation key it was issued for. */
internal class AnonymousTokenManager(
    private val identity: AndroidInstallationIdentity,
    private val prefs: PassportPrefs,
    private val apiClient: ApiClient,
) {
    private val fetchMutex = Mutex()

    /**
     * The stored token while it was issued for the current key id, else a new one from the server,
     * stored with that key id. One fetch runs at a time; failures come back as a failed Result.
     */
    suspend fun ensureAnonymousToken(): Result<String> = fetchMutex.withLock {
        runCatching {
            val keyId = identity.keyId
            val stored = prefs.getAnonymousToken()
            if (stored.isNotEmpty() && prefs.getAnonymousTokenInstallationKeyId() == keyId) {
                return@runCatching stored
            }
            val token = apiClient.service
                .anonymousToken(AnonymousTokenRequest(keyId, identity.publicKeyBase64))
                .token
            check(!token.isNullOrEmpty()) { "The server issued no token" }
            prefs.setAnonymousToken(token)
            prefs.setAnonymousTokenInstallationKeyId(keyId)
            token
        }
    }

    /** The token for authenticated calls; throws when none can be had. */
    suspend fun getToken(): String = ensureAnonymousToken().getOrThrow()
}
