/*
 * Passes every item of the report manager's flushResults to ReportAckCollector.
 */
package com.ralratia

internal class ReportAckCollection {
    /**
     * Suspends the caller until collection ends.
     */
    suspend operator fun invoke() { PassportClient.reportManager.flushResults.collect(ReportAckCollector) }
}
