/*
 * Outcomes of queueing one report: accepted, refused for capacity, or rejected as malformed.
 */
package com.ralratia.report

internal enum class EnqueueResult { Queued, QueueFull, Invalid }
