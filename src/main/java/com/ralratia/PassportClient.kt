/*
 * Runs the SDK as one process-wide singleton. init() builds prefs, the API client, the token
 * manager, the report drain, deduplication and location lookup, then launches background work on
 * one IO coroutine scope. Scan observations come either from BleScanService (LIBRARY_SCAN) or from
 * the host through submitScanResult()/submitServiceData() (HOST_SCAN). Both paths end in
 * internalOnScanResult(), which dedups, enqueues a report and logs a row; report acknowledgements
 * flow back to mark rows "Accepted". _context doubles as the initialized flag: it is written last
 * in init() and cleared last in shutdown(), so calls other than init() need init() first.
 */
package com.ralratia

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.ApplicationInfo
import android.location.Location
import android.util.Log

import com.ralratia.auth.AnonymousTokenManager
import com.ralratia.ble.AdvParser
import com.ralratia.ble.Deduplicator
import com.ralratia.internal.api.ApiClient
import com.ralratia.internal.config.ServerConfigManager
import com.ralratia.internal.db.PassportDatabase
import com.ralratia.internal.prefs.PassportPrefs
import com.ralratia.internal.security.AndroidInstallationIdentity
import com.ralratia.internal.service.BleScanService
import com.ralratia.internal.time.BootSessionClock
import com.ralratia.location.LocationHelper
import com.ralratia.logging.DataLoggingManager
import com.ralratia.logging.selectLoggingBatchLocation
import com.ralratia.model.DataLoggingStats
import com.ralratia.model.ReportStats
import com.ralratia.model.ScanEvent
import com.ralratia.model.ScanLogEntry
import com.ralratia.model.ScanState
import com.ralratia.report.EnqueueResult
import com.ralratia.report.ReportManager

import java.time.Instant
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@SuppressLint("StaticFieldLeak") // Only holds application context
object PassportClient {

    private const val TAG = "PassportClient"

    // Shared context holder for internal components
    @Volatile
    private var _context: Context? = null

    /**
     * Application context; throws if init() has not been called.
     */
    private val context: Context
        get() = _context ?: throw IllegalStateException("PassportClient not initialized. Call init() first.")

    // Managers
    internal lateinit var prefs: PassportPrefs
        /**
         * private set lets only this object assign the managers, and it reassigns all of them on
         * every init(). Reading one before the first init() throws
         * UninitializedPropertyAccessException.
         */
        private set
    internal lateinit var configManager: ServerConfigManager
        private set
    internal lateinit var apiClient: ApiClient
        private set
    internal lateinit var anonymousTokenManager: AnonymousTokenManager
        private set
    /**
     * Every init() builds a fresh scope because shutdown() cancels the old one, and a cancelled
     * scope launches nothing. SupervisorJob lets one failing child, such as the config refresh,
     * fail without cancelling its siblings.
     */
    private lateinit var sdkScope: CoroutineScope
    private fun newSdkScope() = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // `deduplicator` filters repeated scan observations; `locationHelper` supplies the
    // best-available location for a report.
    internal lateinit var deduplicator: Deduplicator
        private set

    internal lateinit var locationHelper: LocationHelper
        private set

    // The scan-report drain and the scan source. `scanSource` is captured at init(): startScan()
    // no-ops in HOST_SCAN.
    internal lateinit var reportManager: ReportManager
        private set
    // Raw-frame logging, on the same database, API client, scope and boot-session clock.
    internal lateinit var dataLoggingManager: DataLoggingManager
        private set
    private lateinit var bootSession: BootSessionClock
    /**
     * Stays LIBRARY_SCAN until init() copies config.scanSource. It keeps the last init()'s value
     * after shutdown().
     */
    private var scanSource: PassportConfig.ScanSource = PassportConfig.ScanSource.LIBRARY_SCAN

    // Timestamp format for scan-log rows
    private val logTimeFormat = DateTimeFormatter.ofPattern("HH:mm:ss")

    // Public scan state
    @Suppress("MemberVisibilityCanBePrivate")
    private val _scanState = MutableStateFlow(ScanState())
    val scanState: StateFlow<ScanState> = _scanState.asStateFlow()

    // Public scan events
    @Suppress("MemberVisibilityCanBePrivate")
    internal val _scanEvents = MutableSharedFlow<ScanEvent>(extraBufferCapacity = 64)
    /**
     * _scanEvents is internal so other SDK components can emit. The 64 extra buffer slots let
     * emitters get up to 64 events ahead of slow collectors before emit suspends or tryEmit fails.
     */
    public val scanEvents: SharedFlow<ScanEvent> = _scanEvents.asSharedFlow()

    // Public scan logs
    @Suppress("MemberVisibilityCanBePrivate")
    private val _scanLogs = MutableStateFlow<List<ScanLogEntry>>(emptyList())
    /**
     * Holds the newest entry first and at most 100 entries; addScanLog() and markReported() are
     * its only writers here.
     */
    val scanLogs: StateFlow<List<ScanLogEntry>> = _scanLogs.asStateFlow()

    /**
     * Returns the persisted scan mode.
     */
    internal fun internalScanMode(): PassportConfig.ScanMode = prefs.scanMode

    /**
     * Report statistics published by the report manager.
     */
    val reportStats: StateFlow<ReportStats>
        get() = reportManager.stats

    /**
     * Data logging statistics published by the data logging manager.
     */
    val dataLoggingStats: StateFlow<DataLoggingStats>
        get() = dataLoggingManager.stats

    /**
     * Initializes the SDK.
     *
     * @param context Application context
     */
    @JvmOverloads
    @Synchronized
    fun init(
        context: Context,
        config: PassportConfig = PassportConfig.Builder().build(),
    ) {
        // A second init() while already initialized is ignored. shutdown() clears _context, so
        // shutdown() -> init() proceeds. _context is written as the final step of init().
        if (_context != null) {
            // Together with @Synchronized, this makes repeated or concurrent init() calls no-ops
            // after the first completes. The config passed to an ignored call has no effect.
            Log.w(TAG, "init() ignored: PassportClient is already initialized")
            return
        }

        // The scope and scanSource are set first because later steps launch onto sdkScope.
        sdkScope = newSdkScope()
        scanSource = config.scanSource
        // Initialize prefs
        prefs = PassportPrefs(context.applicationContext)
        // The URL is settled in prefs before ApiClient is built from prefs. A debugServerUrl
        // survives only in a debuggable build.
        prefs.serverUrl = resolveServerUrl(context.applicationContext, config.debugServerUrl)
        prefs.restartOnBoot = config.restartOnBoot
        prefs.scanMode = config.scanMode

        // Initialize managers
        configManager = ServerConfigManager(prefs)

        val ctx = context.applicationContext

        // ApiClient needs a token source before the anonymous token manager exists, and the
        // manager itself needs the ApiClient; a mutable holder breaks that cycle.
        val anonymousHolder = AnonymousTokenHolder()
        // The token source handed to ApiClient reads fn when it is called. A token request made
        // before fn is assigned below therefore yields null.
        val tokenSource = AnonymousTokenSource(anonymousHolder)
        apiClient =
            ApiClient(
                prefs,
                { tokenSource() },
                config.logLevel == PassportConfig.LogLevel.DEBUG,
            )
        val identity = AndroidInstallationIdentity()
        // The same identity instance is also given to the report drain below, as its request
        // signer.
        anonymousTokenManager = AnonymousTokenManager(identity, prefs, apiClient)
        anonymousHolder.fn = { anonymousTokenManager.getToken() }

        // The report drain, wired to the encrypted queue DAO, the ApiClient, the server config,
        // the SDK scope, the boot-session clock and the installation identity's request signer.
        val passphrase = prefs.databasePassphrase
        val database = PassportDatabase.getInstance(ctx, passphrase)
        // The clocks are passed as functions, so the report manager reads the boot anchor and
        // elapsed realtime when it needs them, not once at construction.
        val bootSession = BootSessionClock(ctx)
        this.bootSession = bootSession
        val signer = ReportRequestSigner(identity)
        // A local val lets start() and the ack collector below refer to this exact instance.
        val reportManager =
            ReportManager(
                dao = database.pendingReportDao(),
                api = apiClient,
                serverConfig = configManager,
                scope = sdkScope,
                bootAnchor = ReportBootAnchor(bootSession),
                elapsedRealtimeNow = ReportElapsedRealtimeClock(bootSession),
                signRequest = { body -> signer(body) },
            )
        this.reportManager = reportManager
        reportManager.start()

        // Flip queued scan-log rows to "Accepted" as the report manager acknowledges them.
        // This collector runs until shutdown() cancels sdkScope. Each flush result's EID prefixes
        // go to markReported().
        sdkScope.launch { ReportAckCollection()() }

        dataLoggingManager =
            DataLoggingManager(
                dao = database.pendingLoggingDao(),
                apiClient = apiClient,
                scope = sdkScope,
                elapsedClockMs = LoggingElapsedClock(bootSession),
                bootAnchor = LoggingBootAnchor(bootSession),
            )
        dataLoggingManager.start()

        deduplicator = Deduplicator(configManager)
        locationHelper = LocationHelper(ctx)

        // Create notification channel for the scan foreground service
        createNotificationChannel(ctx)

        // Store context for future operations
        _context = context.applicationContext

        // Fetch the server configuration.
        sdkScope.launch { ServerConfigRefresh()() }

        // Obtain the anonymous token ahead of the first request.
        sdkScope.launch { AnonymousTokenPrefetch()() }
    }

    /**
     * Starts library scanning: checks scan permissions, publishes the result in [scanState],
     * persists enabled=true and starts [BleScanService]. Ignored in HOST_SCAN mode.
     */
    @Suppress("MissingPermission")
    fun startScan() {
        // Reading context first makes this throw IllegalStateException before init(), even in
        // HOST_SCAN mode.
        val ctx = context
        if (scanSource == PassportConfig.ScanSource.HOST_SCAN) {
            Log.w(TAG, "startScan() ignored: scanSource=HOST_SCAN. Feed results via submitScanResult().")
            return
        }
        val hasPermissions = PassportPermissions.checkScanPermissions(ctx)
        // The permission result is published before the early return, so observers see
        // hasPermissions=false when scanning is refused.
        internalUpdateScanState(hasPermissions = hasPermissions)
        if (!hasPermissions) {
            Log.e(TAG, "startScan() ignored: required BLE/location permissions are missing")
            return
        }
        // enabled=true is persisted before the service starts; stopScan() and shutdown() are the
        // calls here that write false.
        prefs.setScanEnabled(true)
        BleScanService.start(ctx)
    }

    /**
     * Stops library scanning and persists enabled=false. Ignored in HOST_SCAN mode.
     */
    fun stopScan() {
        // As in startScan(), an uninitialized client throws here before the HOST_SCAN check.
        val ctx = context
        if (scanSource == PassportConfig.ScanSource.HOST_SCAN) return
        prefs.setScanEnabled(false)
        BleScanService.stop(ctx)
    }

    /**
     * Brings the SDK up from persisted preferences if it is not already initialized
     * (LIBRARY_SCAN scan source).
     */
    @Synchronized
    internal fun ensureInitialized(context: Context) {
        // If already initialized, this returns without reading prefs. Otherwise the config is
        // rebuilt from values the previous init() persisted.
        if (_context != null) return
        // Rebuild the config from persisted preferences.
        val bootPrefs = PassportPrefs(context.applicationContext)
        val builder = PassportConfig.Builder()
        val persisted = bootPrefs.serverUrl
        // The persisted URL is re-applied only when it differs from the production endpoint.
        // init() passes it through resolveServerUrl() again, so a non-debuggable build falls back
        // to production.
        if (persisted.isNotEmpty() && persisted != "https://api.scanner-backend.example") {
            builder.debugServerUrl(persisted)
        }
        // The rebuilt config always uses LIBRARY_SCAN, the persisted scan mode and the persisted
        // restart-on-boot setting. Options not set here take the Builder's defaults.
        init(
            context.applicationContext,
            builder
                .scanMode(bootPrefs.scanMode)
                .restartOnBoot(bootPrefs.restartOnBoot)
                .scanSource(PassportConfig.ScanSource.LIBRARY_SCAN)
                .build(),
        )
    }

    /**
     * HOST_SCAN ingest of a scan result delivered by the host app. The service data for
     * [BleScanService.SERVICE_UUID] is extracted and passed to [submitServiceData]; results
     * without it are ignored. Ignored unless the scan source is HOST_SCAN.
     */
    fun submitScanResult(result: ScanResult) {
        // This checks _context directly and throws the same message as the context getter.
        if (_context == null) {
            throw IllegalStateException("PassportClient not initialized. Call init() first.")
        }
        // In LIBRARY_SCAN mode the host's result is dropped without logging.
        if (scanSource != PassportConfig.ScanSource.HOST_SCAN) return
        val serviceData =
            result.scanRecord?.getServiceData(BleScanService.SERVICE_UUID)
                ?: return
        // Location is passed as null, so internalOnScanResult falls back to locationHelper's
        // best-available location.
        submitServiceData(serviceData, result.rssi, null, result.device?.address)
    }

    /**
     * Raw service-data injection for hosts running their own scan. Data that AdvParser cannot
     * parse is dropped. Ignored unless the scan source is HOST_SCAN.
     */
    fun submitServiceData(
        serviceData: ByteArray,
        rssi: Int,
        location: Location? = null,
        bleAddress: String? = null,
    ) {
        if (_context == null) {
            throw IllegalStateException("PassportClient not initialized. Call init() first.")
        }
        if (scanSource != PassportConfig.ScanSource.HOST_SCAN) return
        internalOnServiceData(serviceData, rssi, location, bleAddress)
    }

    /**
     * Parses service data, from the host or from BleScanService, and hands the frame to
     * internalOnScanResult().
     */
    internal fun internalOnServiceData(
        serviceData: ByteArray,
        rssi: Int,
        location: Location?,
        bleAddress: String?,
    ) {
        // AdvParser.parse returns null for data it cannot parse, and that ends the call.
        val advData = AdvParser.parse(serviceData) ?: return
        // Each EID byte becomes two lowercase hex digits, and negative bytes format unsigned. For
        // example, bytes 0x0A and -1 give "0aff".
        val eidHex = advData.eid.joinToString("") { "%02x".format(it) }
        // The UTC timestamp is taken at submission, not at the radio observation.
        val ts = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
        internalOnScanResult(eidHex, advData.payload, rssi, ts, bleAddress, location, advData.sealed)
    }

    /**
     * Overrides the server URL. The URL is validated and normalized before the debuggability
     * gate, so an invalid URL throws on every build. In a non-debuggable build the call is
     * logged and ignored. The gate keys off FLAG_DEBUGGABLE.
     */
    fun setDebugServerUrl(url: String) {
        if (_context == null) {
            throw IllegalStateException("PassportClient not initialized. Call init() first.")
        }
        val normalized = PassportConfig.normalizeAndValidateServerUrl(url)
        if (!isDebuggable(context)) {
            Log.w(TAG, "setDebugServerUrl() ignored: only honored in a debuggable build")
            return
        }
        // After the URL is stored, ApiClient.invalidate() makes the client pick it up.
        prefs.serverUrl = normalized
        // The API client is rebuilt so the new base URL takes effect.
        apiClient.invalidate()
    }

    /**
     * Persists the scan mode.
     */
    fun setScanMode(mode: PassportConfig.ScanMode) {
        // Like setRestartOnBoot(), this throws until init() has run, then writes straight to
        // prefs.
        if (_context == null) {
            throw IllegalStateException("PassportClient not initialized. Call init() first.")
        }
        prefs.scanMode = mode
    }

    /**
     * Persists whether scanning should restart on boot.
     */
    fun setRestartOnBoot(enable: Boolean) {
        if (_context == null) {
            throw IllegalStateException("PassportClient not initialized. Call init() first.")
        }
        prefs.restartOnBoot = enable
    }

    /**
     * Shuts down the SDK: stops library scanning (enabled=false + stop the service), stops the
     * report manager, cancels the SDK scope and resets state. init() may be called again
     * afterward; a second shutdown() is a no-op.
     */
    @Synchronized
    fun shutdown() {
        // Returning when _context is null is what makes a repeated shutdown() a no-op.
        val ctx = _context ?: return
        // In HOST_SCAN the host owns scanning, so only library mode persists enabled=false and
        // stops the service.
        if (scanSource == PassportConfig.ScanSource.LIBRARY_SCAN) {
            prefs.setScanEnabled(false)
            BleScanService.stop(ctx)
        }
        reportManager.stop()
        dataLoggingManager.stop()
        // Cancelling the scope also ends the ack collector and any pending config refresh, token
        // fetch or scan handling launched on it.
        sdkScope.cancel()
        deduplicator.clear()
        // Reset state
        _scanState.value = ScanState()
        _scanLogs.value = emptyList()
        // Context is cleared last, mirroring init() writing it last.
        _context = null
    }

    /**
     * Handles one scan observation on the SDK scope: duplicates are skipped, the observation
     * is queued for reporting with the explicit or best-available location, and a scan-log
     * row is added.
     */
    @Suppress("MissingPermission")
    internal fun internalOnScanResult(
        eidHex: String,
        payloadHex: String,
        rssi: Int,
        timestamp: String,
        bleAddress: String? = null,
        explicitLocation: Location? = null,
        sealed: Boolean = false,
    ) {
        // The work moves onto the IO scope so that the service callback or host thread returns at
        // once.
        sdkScope.launch {
            // Log rows carry only the first 8 hex characters, e.g. "0a1b2c3d" from a longer EID;
            // markReported() matches on these prefixes.
            val eidPrefix = eidHex.take(8)
            // Every parsed frame is logged raw, repeats included, with a location when one is due.
            val capturedMs = bootSession.elapsedRealtimeMs()
            dataLoggingManager.capture(
                payload = hexToBytes(payloadHex),
                sealed = sealed,
                capturedElapsedRealtimeMs = capturedMs,
                rssiDbm = rssi,
            ) {
                selectLoggingBatchLocation(
                    explicitLocation,
                    locationHelper.getBestAvailableLocation(),
                    capturedMs,
                )
            }
            // A duplicate ends here with no log row at all, unlike a failed enqueue, which logs
            // "Dropped".
            if (!deduplicator.shouldReport(eidHex)) return@launch
            // An explicit location wins; only submitServiceData() callers can supply one.
            val location = explicitLocation ?: locationHelper.getBestAvailableLocation()
            val queued =
                reportManager.enqueue(
                    eidHex,
                    payloadHex,
                    rssi,
                    timestamp,
                    location,
                    bleAddress,
                    sealed,
                ) == EnqueueResult.Queued
            _scanEvents.tryEmit(ScanEvent(eidHex, rssi, System.currentTimeMillis(), queued))
            // The enqueue result picks the row status, and "Queued" rows may later become
            // "Accepted".
            addScanLog(eidPrefix, rssi, if (queued) "Queued" else "Dropped")
        }
    }

    /**
     * Updates the scan state. Only the non-null args are applied; the rest are left as-is.
     */
    internal fun internalUpdateScanState(
        isScanning: Boolean? = null,
        bleEnabled: Boolean? = null,
        gpsEnabled: Boolean? = null,
        hasPermissions: Boolean? = null,
    ) {
        // update retries the copy if another thread changed the state meanwhile, so concurrent
        // callers setting different fields keep each other's values. For example, passing only
        // hasPermissions=false leaves isScanning untouched.
        _scanState.update { current ->
            current.copy(
                isScanning = isScanning ?: current.isScanning,
                bleEnabled = bleEnabled ?: current.bleEnabled,
                gpsEnabled = gpsEnabled ?: current.gpsEnabled,
                hasPermissions = hasPermissions ?: current.hasPermissions,
            )
        }
    }

    /**
     * Prepends a scan-log entry, capped at the most recent 100 entries.
     */
    private fun addScanLog(
        eidPrefix: String,
        rssi: Int,
        status: String,
    ) {
        // The row uses the local wall-clock time at logging, formatted HH:mm:ss.
        val timestamp = logTimeFormat.format(LocalTime.now())
        val entry = ScanLogEntry(timestamp, eidPrefix, rssi, status)
        // The new entry goes first. With 100 entries already held, the oldest falls off, so the
        // size stays 100.
        _scanLogs.update { c -> (listOf(entry) + c).take(100) }
    }

    /**
     * Flips still-"Queued" log rows to "Accepted" for the given EID prefixes.
     */
    internal fun markReported(eidPrefixes: List<String>) {
        if (eidPrefixes.isEmpty()) return
        // A set gives constant-time membership checks per row. Duplicate prefixes in the batch
        // collapse into one entry.
        val toMark = eidPrefixes.toSet()
        _scanLogs.update { c ->
            c.map { e ->
                if (e.status == "Queued" && e.eidPrefix in toMark) {
                    e.copy(status = "Accepted")
                } else {
                    e
                }
            }
        }
    }

    private fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    /** Creates the BLE-scan foreground-service notification channel. */
    private fun createNotificationChannel(context: Context) {
        // Android ignores re-creating an existing channel apart from name and description updates,
        // so calling this on each init() adds nothing. IMPORTANCE_LOW shows the notification
        // without sound.
        val channel =
            NotificationChannel(
                BleScanService.CHANNEL_ID,
                "Live IoT Passport Scanning",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "BLE scanning service"
            }
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the app's flags. Both init-time URL resolution and
     * setDebugServerUrl() use it.
     */
    private fun isDebuggable(ctx: Context): Boolean =
        (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Returns the debug server URL in a debuggable build, otherwise the production endpoint.
     */
    private fun resolveServerUrl(
        ctx: Context,
        debugUrl: String?,
    ): String {
        // A null debug URL, or a debug URL in a non-debuggable build, both resolve to the
        // production endpoint. init() therefore never stores a debug URL in a non-debuggable
        // build.
        if (debugUrl == null) return "https://api.scanner-backend.example"
        if (isDebuggable(ctx)) return debugUrl
        Log.w(
            TAG,
            "debugServerUrl ignored in a non-debuggable build; using the production endpoint",
        )
        return "https://api.scanner-backend.example"
    }
}
