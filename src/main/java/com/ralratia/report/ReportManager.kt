/*
 * Callers feed reports through enqueue, which validates them and upserts them into the DAO under a
 * mutex, while start runs one coroutine that alternates a flush with a delay. Each flush deletes
 * expired rows, then repeatedly picks a ready head row, gathers its batch, marks it in flight and
 * hands it to send. Send signs and uploads the batch and decides by HTTP status whether rows are
 * deleted, rescheduled or dropped. Rescheduling goes through requeue, which shares queueMutex with
 * enqueue so that a newer report from the same source wins. Atomic counters feed the stats flow
 * after each enqueue and flush.
 */
package com.ralratia.report

import android.location.Location
import android.util.Log
import androidx.core.location.LocationCompat
import com.ralratia.internal.api.ApiClient
import com.ralratia.internal.api.BatchReportRequest
import com.ralratia.internal.api.ReportItem
import com.ralratia.internal.api.RequestEvidence
import com.ralratia.internal.config.ServerConfigManager
import com.ralratia.internal.db.PendingReport
import com.ralratia.internal.db.PendingReportDao
import com.ralratia.model.ReportStats
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "ReportManager"

/**
 * Caps the number of queued rows; it is checked only when a source has no waiting report.
 */
private const val MAX_QUEUE_ITEMS = 50_000

/**
 * Byte cap on the queue, 50 × 2^20, compared with the DAO's size estimate.
 */
private const val MAX_QUEUE_BYTES = 50L shl 20

private const val BATCH_SIZE = 50

/**
 * Reports expire 300_000 ms (five minutes) after enqueue, measured on elapsedRealtimeNow.
 */
private const val RETENTION_MS = 300_000L

/**
 * Caps how many distinct EID prefixes one FlushResult carries.
 */
private const val MAX_ACCEPTED_SOURCES = 2_000

/**
 * Upper bound of one day on a server Retry-After delay.
 */
private const val MAX_RETRY_AFTER_SECONDS = 86_400L

/**
 * Backoff after the 1st to 5th failure is 1, 3, 7, 15 and 30 minutes; a 6th failure drops the
 * report.
 */
internal val RETRY_OFFSETS_MS: LongArray = longArrayOf(60_000, 180_000, 420_000, 900_000, 1_800_000)

/** The slot of a waiting report; see [PendingReport]. */
private const val SLOT_PENDING = "pending_latest"

/**
 * Queues one report per source (BLE address, else EID) in the database and drains the queue in
 * signed batches of up to [BATCH_SIZE] reports of one sealed value, one flush per the server
 * config's flush interval. Acknowledged reports are deleted and their EID prefixes emitted on
 * [flushResults]. A batch that fails is resent under the same batch id: after Retry-After (429/503,
 * capped at [MAX_RETRY_AFTER_SECONDS]) or after the next of [RETRY_OFFSETS_MS], and dropped when
 * those run out; a rejected batch (other 4xx) is dropped. Reports expire [RETENTION_MS] after
 * queueing, and those of another boot are purged at [start].
 */
internal class ReportManager(
    private val dao: PendingReportDao,
    private val api: ApiClient,
    private val serverConfig: ServerConfigManager,
    private val scope: CoroutineScope,
    private val bootAnchor: () -> String,
    private val elapsedRealtimeNow: () -> Long,
    private val signRequest: suspend (BatchReportRequest) -> RequestEvidence,
) {
    /**
     * Snapshot rebuilt by updateStats from the DAO count and the counters below.
     */
    private val _stats = MutableStateFlow(ReportStats())
    val stats: StateFlow<ReportStats> = _stats.asStateFlow()

    /**
     * The 64 extra buffer slots let emit run ahead of slow collectors; with no collectors a result
     * is simply not delivered.
     */
    private val _flushResults = MutableSharedFlow<FlushResult>(extraBufferCapacity = 64)
    val flushResults: SharedFlow<FlushResult> = _flushResults.asSharedFlow()

    /**
     * Cumulative counters for this instance, updated both from caller coroutines and from the
     * flush loop, hence atomic.
     */
    private val uploadedReports = AtomicInteger(0)
    private val droppedReports = AtomicInteger(0)
    private val expiredReports = AtomicInteger(0)
    private val uploadErrors = AtomicInteger(0)
    /**
     * Serialises the check-then-write on a source's waiting report between enqueue and requeue.
     */
    private val queueMutex = Mutex()
    /**
     * The flush loop; null when stopped.
     */
    private var loopJob: Job? = null

    /** Queues a report, replacing the source's waiting one. */
    suspend fun enqueue(
        eidHex: String,
        payloadHex: String,
        rssi: Int,
        timestamp: String,
        location: Location?,
        bleAddress: String?,
        sealed: Boolean,
    ): EnqueueResult {
        val payload = hexToBytes(payloadHex)
        // The payload must be non-empty, even-length hex; a blank EID or timestamp is also
        // refused.
        if (eidHex.isBlank() || payload == null || payload.isEmpty() || timestamp.isBlank()) {
            return EnqueueResult.Invalid
        }
        // A blank or missing BLE address falls back to the EID, so bleAddress "" keys the report
        // by eidHex.
        val sourceKey = bleAddress?.takeIf { it.isNotBlank() } ?: eidHex
        val now = elapsedRealtimeNow()
        val result = queueMutex.withLock {
            // Replacing a waiting report does not grow the queue.
            if (dao.findPending(sourceKey) == null &&
                (dao.count() >= MAX_QUEUE_ITEMS || dao.estimatedBytes() >= MAX_QUEUE_BYTES)
            ) {
                droppedReports.incrementAndGet()
                return@withLock EnqueueResult.QueueFull
            }
            // Each call gets a fresh observation id, and the row starts unbatched with its next
            // attempt at now, so the next flush can send it.
            dao.upsertLatest(
                PendingReport(
                    observationId = UUID.randomUUID().toString(),
                    sourceKey = sourceKey,
                    slot = SLOT_PENDING,
                    eidHex = eidHex,
                    payloadBase64 = Base64.getEncoder().encodeToString(payload),
                    sealed = sealed,
                    rssi = rssi,
                    latitude = location?.latitude,
                    longitude = location?.longitude,
                    locationAccuracyMeters = location?.takeIf { it.hasAccuracy() }?.accuracy?.toDouble(),
                    locationSource = location?.provider ?: "none",
                    locationIsMock = location?.let { LocationCompat.isMock(it) } ?: false,
                    clientSeenAt = timestamp,
                    createdElapsedRealtimeMs = now,
                    createdWallTimeMs = System.currentTimeMillis(),
                    bootAnchor = bootAnchor(),
                    expiresElapsedRealtimeMs = now + RETENTION_MS,
                    nextAttemptElapsedRealtimeMs = now,
                )
            )
            EnqueueResult.Queued
        }
        // This runs outside the lock, and also after QueueFull so that the dropped count is
        // published.
        updateStats()
        return result
    }

    /** Recovers reports left in flight, purges other boots' reports, then flushes until [stop]. */
    fun start() {
        // A second start while the loop is active is ignored.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            // Reports a previous process left in flight go back to waiting under their batch id.
            val now = elapsedRealtimeNow()
            // The failure count is kept and the next attempt is now, so recovery costs no retry; a
            // row whose source already has a waiting report is deleted instead.
            dao.fetchAllInFlight().forEach { requeue(it, it.batchId, it.failedAttempts, now) }
            // Rows with a different boot anchor are deleted and counted as dropped, not expired.
            val otherBoots = dao.fetchFromOtherBoots(bootAnchor())
            if (otherBoots.isNotEmpty()) {
                droppedReports.addAndGet(dao.deleteByIds(otherBoots.map { it.id }))
            }
            updateStats()
            // The loop ends when stop cancels the job.
            while (isActive) {
                try {
                    flush()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Report flush failed: ${e.javaClass.simpleName}", e)
                }
                // The interval is read every cycle, so a config change applies from the next wait.
                delay(serverConfig.flushIntervalMs)
            }
        }
    }

    fun stop() {
        loopJob?.cancel()
        loopJob = null
    }

    private suspend fun flush() {
        // Expired rows are removed first so that rows already past expiry are not uploaded.
        val expired = dao.fetchExpired(elapsedRealtimeNow())
        if (expired.isNotEmpty()) {
            expiredReports.addAndGet(dao.deleteByIds(expired.map { it.id }))
            // What is left of a retried batch is no longer that batch: it goes out under a new id.
            dao.clearPendingBatchIds(expired.mapNotNull { it.batchId }.distinct())
        }
        // Ordered, de-duplicated prefixes of acknowledged reports across all batches of this
        // flush.
        val accepted = LinkedHashSet<String>()
        while (true) {
            val now = elapsedRealtimeNow()
            // One ready row decides the next batch; when none is ready the flush ends.
            val head = dao.fetchReady(now, 1).firstOrNull() ?: break
            // A head with a batch id resends that batch under the same id; otherwise a new id
            // groups unbatched ready rows with the head's sealed flag, so each batch carries one
            // sealed value.
            val batchId = head.batchId ?: UUID.randomUUID().toString()
            val rows = if (head.batchId != null) {
                dao.fetchReadyBatch(batchId, now, BATCH_SIZE)
            } else {
                // The filter keeps rows that belong to a retried batch out of the new batch.
                dao.fetchReadyBySealed(now, head.sealed, BATCH_SIZE).filter { it.batchId == null }
            }
            // Marking rows in flight before sending lets start recover the batch if the process
            // dies during the upload.
            dao.markInFlight(rows.map { it.id }, batchId)
            // A false result leaves the remaining rows for the next cycle.
            if (!send(batchId, accepted)) break
        }
        if (accepted.isNotEmpty()) {
            // At most 2_000 prefixes are sent, in acknowledgement order.
            _flushResults.emit(FlushResult(accepted.take(MAX_ACCEPTED_SOURCES)))
        }
        updateStats()
    }

    /** Uploads the in-flight batch; false when the flush should stop until later. */
    private suspend fun send(batchId: String, accepted: MutableSet<String>): Boolean {
        // Reads back only the rows marked in flight under this id.
        val rows = dao.fetchInFlightBatch(batchId)
        if (rows.isEmpty()) return true
        val request = BatchReportRequest(batchId, rows.first().sealed, rows.map { it.toItem() })
        // Taken before the upload, so retry delays count from the start of the attempt.
        val now = elapsedRealtimeNow()
        val response = try {
            val evidence = signRequest(request)
            api.service.uploadReportBatch(
                "Bearer ${evidence.bearer}", evidence.keyId, evidence.signedAtMs, evidence.signature, request
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Report upload failed: ${e.javaClass.simpleName}", e)
            uploadErrors.incrementAndGet()
            // Signing or transport failures follow the backoff schedule and stop this flush.
            retryLater(rows, batchId, now)
            return false
        }
        val code = response.code()
        when {
            response.isSuccessful -> {
                // Only ids the server lists count as uploaded; a null body counts the whole batch
                // as dropped.
                val acknowledged = response.body()?.acceptedObservationIds.orEmpty().toSet()
                val acked = rows.filter { it.observationId in acknowledged }
                // Every row of the batch is deleted, acknowledged or not, and the difference is
                // counted as dropped.
                dao.deleteByIds(rows.map { it.id })
                uploadedReports.addAndGet(acked.size)
                droppedReports.addAndGet(rows.size - acked.size)
                // The prefix is the first 8 hex characters of the EID.
                acked.forEach { accepted += it.eidHex.take(8) }
                return true
            }
            code == 429 || code == 503 -> {
                uploadErrors.incrementAndGet()
                // Only a delay in whole seconds parses; any other form falls back to the backoff
                // schedule.
                val retryAfterSeconds = response.headers()["Retry-After"]?.trim()?.toLongOrNull()
                if (retryAfterSeconds == null) {
                    retryLater(rows, batchId, now)
                } else {
                    // For example, Retry-After 120 gives now + 120_000, 200000 is capped to 86_400
                    // s and a negative value becomes 0; the failure count stays unchanged.
                    val nextAt = now + retryAfterSeconds.coerceIn(0L, MAX_RETRY_AFTER_SECONDS) * 1_000L
                    rows.forEach { requeue(it, batchId, it.failedAttempts, nextAt) }
                }
                return false
            }
            // Other client errors, except 408, are dropped without retry, and the flush moves on
            // to the next batch.
            code in 400..499 && code != 408 -> {
                Log.w(TAG, "Report batch rejected with HTTP $code; dropped ${rows.size} reports")
                uploadErrors.incrementAndGet()
                droppedReports.addAndGet(dao.deleteByIds(rows.map { it.id }))
                return true
            }
            else -> {
                uploadErrors.incrementAndGet()
                retryLater(rows, batchId, now)
                return false
            }
        }
    }

    /** Schedules the batch's next try by [RETRY_OFFSETS_MS], dropping reports that used them all. */
    private suspend fun retryLater(rows: List<PendingReport>, batchId: String, now: Long) {
        for (row in rows) {
            // With failedAttempts 0 the row retries after 60_000 ms; with failedAttempts 5,
            // attempts becomes 6 and the row is deleted.
            val attempts = row.failedAttempts + 1
            if (attempts > RETRY_OFFSETS_MS.size) {
                droppedReports.addAndGet(dao.deleteByIds(listOf(row.id)))
            } else {
                requeue(row, batchId, attempts, now + RETRY_OFFSETS_MS[attempts - 1])
            }
        }
    }

    /** Returns an in-flight report to waiting, unless a newer report of its source replaced it. */
    private suspend fun requeue(row: PendingReport, batchId: String?, failedAttempts: Int, nextAttemptAt: Long) {
        queueMutex.withLock {
            // Deleting here leaves the source's newer waiting report as its only queued one.
            if (dao.hasPending(row.sourceKey) > 0) {
                dao.deleteByIds(listOf(row.id))
            } else {
                dao.requeue(row.id, batchId, failedAttempts, nextAttemptAt)
            }
        }
    }

    private suspend fun updateStats() {
        // The pending count comes from the DAO on each call; the other figures are this instance's
        // counters.
        _stats.value = ReportStats(
            pendingCount = dao.count(),
            uploadedReportCount = uploadedReports.get(),
            droppedReportCount = droppedReports.get(),
            expiredReportCount = expiredReports.get(),
            uploadErrorCount = uploadErrors.get()
        )
    }

    /**
     * Carries only the fields sent to the server; batch, retry and timing bookkeeping stay local.
     */
    private fun PendingReport.toItem() = ReportItem(
        observationId, eidHex, payloadBase64, rssi, latitude, longitude, locationAccuracyMeters,
        locationSource, locationIsMock, clientSeenAt
    )

    /**
     * For example, "0aff" gives the bytes 0x0a and 0xff; an odd length or a non-hex pair returns
     * null through a return from the inline initializer.
     */
    private fun hexToBytes(hex: String): ByteArray? {
        if (hex.length % 2 != 0) return null
        return ByteArray(hex.length / 2) { i ->
            hex.substring(2 * i, 2 * i + 2).toIntOrNull(16)?.toByte() ?: return null
        }
    }
}
