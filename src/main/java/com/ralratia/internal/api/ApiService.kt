/*
 * Declares the Retrofit endpoints that ApiClient builds its service from, each relative to the
 * base URL held in prefs. Config and token calls go out without a bearer, the report upload brings
 * its own Authorization header, and the two logging posts get the interceptor's token.
 */
package com.ralratia.internal.api

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

internal interface ApiService {
    /**
     * ApiClient's interceptor strips this marker header and then adds no bearer.
     */
    @Headers(ApiClient.NO_AUTH_HEADER)
    @GET("v1/config")
    suspend fun getConfig(): ConfigResponse

    /**
     * This call is how a token is obtained, so it cannot carry one.
     */
    @Headers(ApiClient.NO_AUTH_HEADER)
    @POST("v1/auth/anonymous")
    suspend fun anonymousToken(@Body request: AnonymousTokenRequest): AnonymousTokenResponse

    /** The bearer and the evidence come from the request's signature, not from the token holder. */
    @POST("v1/reports/batch")
    suspend fun uploadReportBatch(
        @Header("Authorization") authorization: String,
        @Header("X-Installation-Key-Id") keyId: String,
        @Header("X-Signed-At") signedAtMs: Long,
        @Header("X-Signature") signature: String,
        @Body request: BatchReportRequest,
    ): Response<BatchReportResponse>

    /**
     * The caller reads the status from Response<Void>, since no body comes back.
     */
    @POST("v1/logging/batch")
    suspend fun dataLoggingBatch(@Body body: RequestBody): Response<Void>

    @POST("v1/logging/sealed-batch")
    suspend fun sealedDataLoggingBatch(@Body body: RequestBody): Response<Void>
}
