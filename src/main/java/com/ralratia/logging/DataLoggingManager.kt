/*
 * Buffers fixed-size logging payloads in a local store and uploads them in encoded batches from a
 * loop that ticks once a second. capture validates each packet and queues it under queueMutex,
 * evicting the oldest unbatched packet when the queue is full. runOnce is serialized by
 * flushMutex: it first purges rows from other boots and stale rows, then either retries a stored
 * batch that is due or builds a new one from unbatched rows. handleResponse maps the HTTP status
 * to deleting or deferring the batch, and the counters feed the stats flow. A location rides on a
 * batch at most once a minute, tracked separately for real and mock fixes.
 */
package com.ralratia.logging

import android.util.Log
import com.ralratia.internal.api.ApiClient
import com.ralratia.internal.db.PendingLoggingBatch
import com.ralratia.internal.db.PendingLoggingDao
import com.ralratia.internal.db.PendingLoggingPacket
import com.ralratia.model.DataLoggingStats
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Caps unbatched packets only, because countUnbatched ignores rows already assigned to a batch.
 */
private const val MAX_QUEUE_PACKETS = 5000
private const val TICK_MS = 1_000L
private const val MIN_UPLOAD_INTERVAL_MS = 2_000L
private const val LOCATION_ACQUISITION_TIMEOUT_MS = 1_000L
private const val LOCATION_BATCH_INTERVAL_MS = 60_000L
/**
 * One hour on the elapsed clock; discardStale compares stored times against now minus this.
 */
private const val MAX_QUEUE_AGE_MS = 3_600_000L
private const val DEFAULT_RETRY_MS = 60_000L
/**
 * The uint32 maximum, the same upper bound encode accepts for batch_seq.
 */
private const val MAX_BATCH_SEQ = 4_294_967_295L

internal val OCTET_STREAM = "application/octet-stream".toMediaType()

internal class DataLoggingManager(
    private val dao: PendingLoggingDao,
    private val apiClient: ApiClient,
    private val scope: CoroutineScope,
    private val elapsedClockMs: () -> Long,
    private val bootAnchor: () -> String,
    sessionNonce: ByteArray? = null
) {
    private val _stats = MutableStateFlow(DataLoggingStats())
    val stats: StateFlow<DataLoggingStats> = _stats.asStateFlow()

    // Written into every batch header; it must be 16 bytes, since encode rejects any other size.
    private val sessionNonce = sessionNonce ?: ByteArray(16).also { SecureRandom().nextBytes(it) }
    private val nextBatchSeq = AtomicLong(0L)
    // Once set, buildNextBatch returns null for the rest of this instance's life, but stored
    // batches can still be resent through fetchDueBatch.
    private var batchSeqExhausted = false
    private val flushMutex = Mutex()
    private val queueMutex = Mutex()
    // Set only when a batch is actually sent, so idle ticks don't push back the next upload.
    private var lastUploadAttemptMs = 0L
    // Null means no location batch has been made yet for that kind, so its quota counts as due.
    @Volatile private var lastRealLocationBatchMs: Long? = null
    @Volatile private var lastMockLocationBatchMs: Long? = null
    // Read and written only under queueMutex inside runOnce.
    private var bootChecked = false

    private val uploadedPackets = AtomicInteger(0)
    private val droppedPackets = AtomicInteger(0)
    private val discardedStalePackets = AtomicInteger(0)
    private val uploadErrors = AtomicInteger(0)
    private var tickJob: Job? = null

    // The delay comes before each runOnce, so the first flush happens one tick after start.
    fun start() {
        tickJob = scope.launch {
            while (isActive) {
                delay(TICK_MS)
                runOnce()
            }
        }
    }

    fun stop() {
        tickJob?.cancel()
    }

    suspend fun capture(
        payload: ByteArray,
        sealed: Boolean,
        capturedElapsedRealtimeMs: Long = elapsedClockMs(),
        location: LoggingBatchLocation? = null,
        rssiDbm: Int = RSSI_ABSENT
    ) {
        // A payload of any other size is dropped without touching counters or stats.
        if (payload.size != LoggingWireCodec.PAYLOAD_SIZE) {
            return
        }
        val queuedAtElapsedRealtimeMs = elapsedClockMs()
        // An invalid location is discarded rather than failing the capture, and the packet is
        // still queued without it.
        val validatedLocation = location?.let { candidate ->
            runCatching {
                candidate.validate()
                candidate
            }.getOrNull()
        }
        queueMutex.withLock {
            val unbatchedCount = dao.countUnbatched()
            // Queue full: evict the oldest unbatched packet before storing a new one.
            if (unbatchedCount >= MAX_QUEUE_PACKETS) {
                // If the queue is at the cap but no oldest id comes back, the lambda returns early
                // and the new packet is not stored.
                val oldest = dao.oldestUnbatchedId() ?: return@withLock
                dao.deletePacketsByIds(listOf(oldest))
                droppedPackets.incrementAndGet()
            }
            // A value outside -128..127 is stored as 127, the marker the codec also uses. For
            // example, -200 becomes 127.
            val clampedRssi = if (rssiDbm in Byte.MIN_VALUE..Byte.MAX_VALUE) {
                rssiDbm
            } else {
                RSSI_ABSENT
            }
            val packet = PendingLoggingPacket(
                capturedElapsedRealtimeMs = capturedElapsedRealtimeMs,
                payloadBase64 = Base64.getEncoder().encodeToString(payload),
                rssiDbm = clampedRssi,
                sealed = sealed,
                bootAnchor = bootAnchor(),
                queuedAtElapsedRealtimeMs = queuedAtElapsedRealtimeMs,
                locationLatitude = validatedLocation?.latitude,
                locationLongitude = validatedLocation?.longitude,
                locationAccuracyMeters = validatedLocation?.accuracyMeters,
                locationSource = validatedLocation?.source?.name,
                locationIsMock = validatedLocation?.isMock
            )
            dao.insertPacket(packet)
        }
        updateStats()
    }

    /**
     * Looks up a location only while a real or mock location quota is due,
     * waiting at most one second for it, then stores the packet.
     */
    suspend fun capture(
        payload: ByteArray,
        sealed: Boolean,
        capturedElapsedRealtimeMs: Long = elapsedClockMs(),
        rssiDbm: Int = RSSI_ABSENT,
        locationProvider: suspend () -> LoggingBatchLocation?
    ) {
        // The lookup is skipped while neither quota is due, so the provider is not called for
        // packets that could not carry a location anyway.
        val decisionMs = elapsedClockMs()
        val location = if (locationLookupRequired(decisionMs)) {
            try {
                // A slow provider yields null after one second. Cancellation is rethrown so the
                // caller's cancellation still propagates, while any other provider failure just
                // means no location.
                withTimeoutOrNull(LOCATION_ACQUISITION_TIMEOUT_MS) { locationProvider() }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (ignored: Exception) {
                null
            }
        } else {
            null
        }
        capture(
            payload = payload,
            sealed = sealed,
            capturedElapsedRealtimeMs = capturedElapsedRealtimeMs,
            location = location,
            rssiDbm = rssiDbm
        )
    }

    // flushMutex is always taken before queueMutex, and capture takes only queueMutex, so the two
    // never wait on each other in opposite order.
    internal suspend fun runOnce() = flushMutex.withLock {
        val now = elapsedClockMs()
        queueMutex.withLock {
            if (!bootChecked) {
                discardOtherBoots()
                // A new instance numbers its batches on after the highest one still stored.
                dao.maxBatchSeq()?.let { nextBatchSeq.set(it + 1) }
                bootChecked = true
            }
            discardStale(now)
        }

        // With the last attempt at 10_000, a tick at 11_000 skips the upload and one at 12_000
        // proceeds.
        if (now - lastUploadAttemptMs < MIN_UPLOAD_INTERVAL_MS) {
            updateStats()
            return@withLock
        }

        // A stored batch whose retry time has come goes ahead of building a new one, so failed
        // batches are resent before fresh packets are batched.
        val nextBatch = dao.fetchDueBatch(now) ?: queueMutex.withLock {
            buildNextBatch(now)
        }
        if (nextBatch != null) {
            lastUploadAttemptMs = now
            val bodyBytes = Base64.getDecoder().decode(nextBatch.bodyBase64)
            try {
                val response = if (nextBatch.sealed) {
                    apiClient.service.sealedDataLoggingBatch(bodyBytes.toRequestBody(OCTET_STREAM))
                } else {
                    apiClient.service.dataLoggingBatch(bodyBytes.toRequestBody(OCTET_STREAM))
                }
                handleResponse(response, nextBatch, now)
            } catch (error: Exception) {
                // Transport failures retry after 2 s, sooner than the 60 s used for unexpected
                // HTTP codes.
                dao.deferBatch(nextBatch.batchSeq, now + MIN_UPLOAD_INTERVAL_MS)
                uploadErrors.incrementAndGet()
                Log.w(TAG, "Data logging upload transport failed: ${error.javaClass.simpleName}")
            }
        }
        updateStats()
    }

    private suspend fun handleResponse(
        response: Response<Void>,
        batch: PendingLoggingBatch,
        now: Long
    ) {
        when (response.code()) {
            202 -> {
                dao.deleteBatchAndPackets(batch.batchSeq)
                uploadedPackets.addAndGet(batch.packetCount)
            }
            // These statuses reject the body itself, so the batch is dropped instead of retried.
            400, 409, 413, 415 -> {
                dao.deleteBatchAndPackets(batch.batchSeq)
                uploadErrors.incrementAndGet()
                Log.w(TAG, "Data logging batch rejected with HTTP ${response.code()}, dropped ${batch.packetCount} packets")
            }
            429, 503 -> {
                // Retry-After is read as whole seconds with a floor of 1, and a missing or
                // non-numeric header means 60 s. For example, "30" defers to now + 30_000, and "0"
                // defers by 1 s.
                val retryAfterSeconds = response.headers()[RETRY_AFTER_HEADER]
                    ?.toLongOrNull()
                    ?.coerceAtLeast(1L)
                dao.deferBatch(
                    batch.batchSeq,
                    now + (retryAfterSeconds ?: 60L) * 1_000L
                )
                uploadErrors.incrementAndGet()
            }
            else -> {
                dao.deferBatch(batch.batchSeq, now + DEFAULT_RETRY_MS)
                uploadErrors.incrementAndGet()
            }
        }
    }

    private suspend fun buildNextBatch(now: Long): PendingLoggingBatch? {
        // Rows are taken only with the oldest unbatched packet's sealed flag, because sealed and
        // unsealed batches are sent to different endpoints.
        val sealed = dao.oldestUnbatchedSealed() ?: return null
        val rows = dao.fetchUnbatched(sealed, LoggingWireCodec.MAX_BATCH_PACKETS)
        if (rows.isEmpty() || batchSeqExhausted) {
            return null
        }

        // Finds the first row that has a valid location whose kind still has a due quota.
        val eligibleLocationIndex = rows.indexOfFirst { row ->
            row.loggingLocation()
                ?.let { locationQuotaDue(it.isMock, now) }
                ?: false
        }
        // If that row is not first, the batch stops just before it, so the row can lead the next
        // batch and carry its location. For example, if row 4 of rows 0–9 is eligible, this batch
        // takes rows 0–3.
        val quotaRows = if (eligibleLocationIndex > 0) rows.take(eligibleLocationIndex) else rows
        val firstQuotaLocation = if (eligibleLocationIndex == 0) rows.first().loggingLocation() else null
        // End the batch before a row whose location of the other kind also has a due quota.
        val selectedRows = firstQuotaLocation?.let { attached ->
            val conflictingIndex = quotaRows.drop(1).indexOfFirst { row ->
                row.loggingLocation()?.let { other ->
                    other.isMock != attached.isMock && locationQuotaDue(other.isMock, now)
                } ?: false
            }
            // The index counts from the second row, so take(conflictingIndex + 1) keeps the rows
            // before the conflicting one. For example, a conflict at dropped index 2 (row 3) keeps
            // rows 0–2.
            if (conflictingIndex >= 0) {
                quotaRows.take(conflictingIndex + 1)
            } else {
                quotaRows
            }
        } ?: quotaRows
        // Deltas are measured from the first row, and encode rejects any decrease, so the rows
        // must arrive in capture order.
        val firstCapturedMs = selectedRows.first().capturedElapsedRealtimeMs
        val wirePackets = selectedRows.map { row ->
            LoggingWirePacket(
                deltaMs = row.capturedElapsedRealtimeMs - firstCapturedMs,
                payload = Base64.getDecoder().decode(row.payloadBase64),
                rssiDbm = row.rssiDbm
            )
        }
        val lastCapturedMs = firstCapturedMs + wirePackets.last().deltaMs
        // encode requires the upload time to be no earlier than the newest capture. A
        // caller-supplied capture time can be later than now, so the larger of the two is used.
        val uploadMs = maxOf(now, lastCapturedMs)
        // The sequence number is consumed before the check, and once it passes the uint32 maximum
        // the flag stops all further batches.
        val batchSeq = nextBatchSeq.getAndIncrement()
        if (batchSeq > MAX_BATCH_SEQ) {
            batchSeqExhausted = true
            Log.w(TAG, "batch_seq exhausted; no further data-logging batches this session")
            return null
        }
        val bodyBytes = LoggingWireCodec.encode(
            sessionNonce = sessionNonce,
            batchSeq = batchSeq,
            anchorElapsedMs = firstCapturedMs,
            uploadElapsedMs = uploadMs,
            packets = wirePackets,
            location = firstQuotaLocation
        )
        val pendingBatch = PendingLoggingBatch(
            batchSeq = batchSeq,
            bodyBase64 = Base64.getEncoder().encodeToString(bodyBytes),
            packetCount = selectedRows.size,
            sealed = sealed,
            bootAnchor = bootAnchor(),
            createdElapsedRealtimeMs = now,
            nextAttemptElapsedRealtimeMs = now
        )
        // The batch row and the packet marks are written under queueMutex, so capture cannot evict
        // these rows midway.
        dao.insertBatch(pendingBatch)
        dao.markBatched(selectedRows.map { row -> row.id }, batchSeq)
        // The quota clock advances only when a location actually rides on the batch.
        firstQuotaLocation?.let { location -> markLocationBatchCreated(location.isMock, now) }
        return pendingBatch
    }

    // A missing column, unknown source name or invalid value yields null, so the row is treated as
    // having no location.
    private fun PendingLoggingPacket.loggingLocation(): LoggingBatchLocation? {
        val latitude = locationLatitude ?: return null
        val longitude = locationLongitude ?: return null
        val accuracy = locationAccuracyMeters ?: return null
        val sourceName = locationSource ?: return null
        val isMock = locationIsMock ?: return null
        return runCatching {
            LoggingBatchLocation(
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracy,
                source = LoggingLocationSource.valueOf(sourceName),
                isMock = isMock
            ).also { location -> location.validate() }
        }.getOrNull()
    }

    private fun locationQuotaDue(isMock: Boolean, now: Long): Boolean {
        val last = if (isMock) lastMockLocationBatchMs else lastRealLocationBatchMs
        // With the last batch at 5_000, now = 64_999 is not due and now = 65_000 is.
        return last == null || now - last >= LOCATION_BATCH_INTERVAL_MS
    }

    private fun locationLookupRequired(now: Long): Boolean {
        return locationQuotaDue(false, now) || locationQuotaDue(true, now)
    }

    private fun markLocationBatchCreated(isMock: Boolean, now: Long) {
        if (isMock) {
            lastMockLocationBatchMs = now
        } else {
            lastRealLocationBatchMs = now
        }
    }

    // Elapsed-clock times restart with each boot, so rows stamped with another boot anchor cannot
    // be ordered against this boot and are deleted.
    private suspend fun discardOtherBoots() {
        val anchor = bootAnchor()
        dao.batchSeqsFromOtherBoots(anchor).forEach { batchSeq ->
            dao.deleteBatchAndPackets(batchSeq)
        }
        val packetIds = dao.packetIdsFromOtherBoots(anchor)
        if (packetIds.isNotEmpty()) {
            dao.deletePacketsByIds(packetIds)
        }
    }

    private suspend fun discardStale(now: Long) {
        val cutoff = now - MAX_QUEUE_AGE_MS
        // Until the clock passes one hour the cutoff is not positive, so nothing is treated as
        // stale.
        if (cutoff <= 0) return
        var discarded = 0
        dao.staleBatchSeqs(cutoff).forEach { batchSeq ->
            discarded += dao.deleteBatchAndPackets(batchSeq)
        }
        val packetIds = dao.staleUnbatchedIds(cutoff)
        if (packetIds.isNotEmpty()) {
            discarded += dao.deletePacketsByIds(packetIds)
        }
        if (discarded > 0) {
            discardedStalePackets.addAndGet(discarded)
        }
    }

    // The stats are rebuilt whole, and pendingCount counts only unbatched packets, not those
    // waiting inside batches.
    private suspend fun updateStats() {
        val unbatched = dao.countUnbatched()
        _stats.value = DataLoggingStats(
            pendingCount = unbatched,
            uploadedPacketCount = uploadedPackets.get(),
            droppedPacketCount = droppedPackets.get(),
            discardedStalePacketCount = discardedStalePackets.get(),
            uploadErrorCount = uploadErrors.get()
        )
    }

    companion object {
        private const val TAG = "DataLoggingManager"
        private const val RETRY_AFTER_HEADER = "Retry-After"
        /**
         * Fits in a signed byte, so it travels as the int8 rssi value that means no reading.
         */
        private const val RSSI_ABSENT = 127

        /**
         * Asks [locationProvider] for a batch location, giving up with null after
         * [LOCATION_ACQUISITION_TIMEOUT_MS].
         */
        internal suspend fun acquireBatchLocation(
            locationProvider: suspend () -> LoggingBatchLocation?
        ): LoggingBatchLocation? {
            // Unlike the provider-taking capture overload, this lets exceptions from the provider
            // propagate.
            return withTimeoutOrNull(LOCATION_ACQUISITION_TIMEOUT_MS) { locationProvider() }
        }
    }
}
