/*
 * Signs a batch report with the installation identity, using the anonymous token as bearer, and
 * retries once after a key failure.
 */
package com.ralratia

import com.ralratia.internal.api.BatchReportRequest
import com.ralratia.internal.api.RequestEvidence
import com.ralratia.internal.security.AndroidInstallationIdentity
import com.ralratia.internal.security.InstallationKeyException

internal class ReportRequestSigner(private val installationIdentity: AndroidInstallationIdentity) {
    suspend operator fun invoke(request: BatchReportRequest): RequestEvidence {
        // If no token can be ensured, getOrThrow throws here and nothing is signed.
        val bearer = PassportClient.anonymousTokenManager.ensureAnonymousToken().getOrThrow()
        return try {
            installationIdentity.signReport(request, bearer)
        } catch (e: InstallationKeyException) {
            // Rotate the key, drop the token bound to the old key and sign once more with a fresh token.
            installationIdentity.rotate()
            PassportClient.prefs.setAnonymousToken("")
            PassportClient.prefs.setAnonymousTokenInstallationKeyId("")
            val newBearer = PassportClient.anonymousTokenManager.ensureAnonymousToken().getOrThrow()
            // A second InstallationKeyException from this retry is not caught and reaches the
            // caller.
            installationIdentity.signReport(request, newBearer)
        }
    }
}
