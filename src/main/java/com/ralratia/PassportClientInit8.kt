package com.ralratia

internal class PassportClientInit8 {
    /**
     * Suspends for as long as the flush results flow keeps emitting.
     */
    suspend operator fun invoke() { PassportClient.reportManager.flushResults.collect(PassportClientInit8Collector) }
}
