/*
 * Ensures an anonymous token exists ahead of use, discarding the outcome.
 */
package com.ralratia

internal class AnonymousTokenPrefetch {
    suspend operator fun invoke() { PassportClient.anonymousTokenManager.ensureAnonymousToken() }
}
