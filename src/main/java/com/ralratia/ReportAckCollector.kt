/*
 * For every emitted flush result, marks its eid prefixes as reported on the client.
 */
package com.ralratia

import com.ralratia.report.FlushResult
import kotlinx.coroutines.flow.FlowCollector

internal object ReportAckCollector : FlowCollector<FlushResult> {
    override suspend fun emit(result: FlushResult) {
        PassportClient.markReported(result.eidPrefixes)
    }
}
