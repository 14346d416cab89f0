package com.ralratia.internal.api

import com.google.gson.annotations.SerializedName

/** The server's tunables; a missing value keeps the SDK's current one. */
internal data class ServerConfig(
    @SerializedName("dedup_window_ms") val dedupWindowMs: Long? = null,
    @SerializedName("flush_interval_ms") val flushIntervalMs: Long? = null,
)

internal data class ConfigResponse(
    @SerializedName("config") val config: ServerConfig? = null,
)

/** Registers the installation key (X.509 public key, base64) that the token is bound to. */
internal data class AnonymousTokenRequest(
    @SerializedName("key_id") val keyId: String,
    @SerializedName("public_key") val publicKey: String,
)

internal data class AnonymousTokenResponse(
    @SerializedName("token") val token: String? = null,
)

/** One scan report inside a [BatchReportRequest]. */
internal data class ReportItem(
    @SerializedName("observation_id") val observationId: String,
    @SerializedName("eid") val eidHex: String,
    @SerializedName("payload") val payloadBase64: String,
    @SerializedName("rssi") val rssi: Int,
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?,
    @SerializedName("accuracy_m") val accuracyMeters: Double?,
    @SerializedName("location_source") val locationSource: String,
    @SerializedName("location_is_mock") val locationIsMock: Boolean,
    @SerializedName("client_seen_at") val clientSeenAt: String,
)

/** A batch of reports of one sealed value; a retried batch keeps its batch id. */
internal data class BatchReportRequest(
    @SerializedName("batch_id") val batchId: String,
    @SerializedName("sealed") val sealed: Boolean,
    @SerializedName("reports") val reports: List<ReportItem>,
)

internal data class BatchReportResponse(
    @SerializedName("accepted_observation_ids") val acceptedObservationIds: List<String>? = null,
)

/**
 * Proof that the installation key signed a report batch: the signature (base64 DER ECDSA) covers
 * "batchId\nsignedAtMs\nsha256hex(JSON body)", which the server rebuilds from what it receives.
 */
internal data class RequestEvidence(
    val bearer: String,
    val keyId: String,
    val signedAtMs: Long,
    val signature: String,
)
