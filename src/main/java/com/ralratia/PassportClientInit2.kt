package com.ralratia

internal class PassportClientInit2 {
    /**
     * A failed token fetch becomes null here instead of throwing.
     */
    suspend operator fun invoke(): String? =
        PassportClient.anonymousTokenManager.ensureAnonymousToken().getOrNull()
}
