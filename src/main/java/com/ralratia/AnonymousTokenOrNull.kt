/*
 * Ensures an anonymous token exists, returning null instead of a failure.
 */
package com.ralratia

internal class AnonymousTokenOrNull {
    suspend operator fun invoke(): String? =
        PassportClient.anonymousTokenManager.ensureAnonymousToken().getOrNull()
}
