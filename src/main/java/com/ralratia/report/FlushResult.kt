/*
 * Carries the EID prefixes whose reports one flush saw acknowledged.
 */
package com.ralratia.report

internal data class FlushResult(
    val eidPrefixes: List<String>,
)
