package com.ralratia.internal.prefs

import android.content.Context
import com.ralratia.PassportConfig
import java.security.SecureRandom
import java.util.Base64

/** The SDK's persisted settings and state, in one SharedPreferences file. */
internal class PassportPrefs(context: Context) {
    private val sp = context.getSharedPreferences("ralratia_passport", Context.MODE_PRIVATE)

    /** A token belongs to the server that issued it: a new URL forgets the token and its key id. */
    var serverUrl: String
        get() = sp.getString(KEY_SERVER_URL, "") ?: ""
        set(value) {
            if (value == serverUrl) return
            sp.edit().putString(KEY_SERVER_URL, value).putString(KEY_TOKEN, "").putString(KEY_TOKEN_KEY_ID, "").apply()
        }

    var restartOnBoot: Boolean
        get() = sp.getBoolean(KEY_RESTART_ON_BOOT, false)
        set(value) = sp.edit().putBoolean(KEY_RESTART_ON_BOOT, value).apply()

    var scanMode: PassportConfig.ScanMode
        get() = sp.getString(KEY_SCAN_MODE, null)
            ?.let { name -> PassportConfig.ScanMode.values().firstOrNull { it.name == name } }
            ?: PassportConfig.ScanMode.BALANCED
        set(value) = sp.edit().putString(KEY_SCAN_MODE, value.name).apply()

    fun isScanEnabled(): Boolean = sp.getBoolean(KEY_SCAN_ENABLED, false)

    fun setScanEnabled(enabled: Boolean) = sp.edit().putBoolean(KEY_SCAN_ENABLED, enabled).apply()

    /** The database key: 32 random bytes made on first use and kept from then on. */
    val databasePassphrase: ByteArray
        @Synchronized get() {
            sp.getString(KEY_DB_PASSPHRASE, null)?.let { return Base64.getDecoder().decode(it) }
            val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
            sp.edit().putString(KEY_DB_PASSPHRASE, Base64.getEncoder().encodeToString(fresh)).commit()
            return fresh
        }

    fun getAnonymousToken(): String = sp.getString(KEY_TOKEN, "") ?: ""

    fun setAnonymousToken(token: String) = sp.edit().putString(KEY_TOKEN, token).apply()

    /** The installation key id that the stored anonymous token was issued for. */
    fun getAnonymousTokenInstallationKeyId(): String = sp.getString(KEY_TOKEN_KEY_ID, "") ?: ""

    fun setAnonymousTokenInstallationKeyId(keyId: String) = sp.edit().putString(KEY_TOKEN_KEY_ID, keyId).apply()

    /** Server config values; null until a config has set them. */
    var dedupWindowMs: Long?
        get() = sp.getLong(KEY_DEDUP_WINDOW_MS, -1L).takeIf { it >= 0 }
        set(value) = sp.edit().putLong(KEY_DEDUP_WINDOW_MS, value ?: -1L).apply()

    var flushIntervalMs: Long?
        get() = sp.getLong(KEY_FLUSH_INTERVAL_MS, -1L).takeIf { it >= 0 }
        set(value) = sp.edit().putLong(KEY_FLUSH_INTERVAL_MS, value ?: -1L).apply()

    private companion object {
        const val KEY_SERVER_URL = "server_url"
        const val KEY_RESTART_ON_BOOT = "restart_on_boot"
        const val KEY_SCAN_MODE = "scan_mode"
        const val KEY_SCAN_ENABLED = "scan_enabled"
        const val KEY_DB_PASSPHRASE = "db_passphrase"
        const val KEY_TOKEN = "anonymous_token"
        const val KEY_TOKEN_KEY_ID = "anonymous_token_key_id"
        const val KEY_DEDUP_WINDOW_MS = "config_dedup_window_ms"
        const val KEY_FLUSH_INTERVAL_MS = "config_flush_interval_ms"
    }
}
