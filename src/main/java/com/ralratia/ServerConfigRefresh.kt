/*
 * Fetches server config and applies it when present, swallowing any failure.
 */
package com.ralratia

internal class ServerConfigRefresh {
    suspend operator fun invoke() {
        runCatching {
            PassportClient.apiClient.service.getConfig().config?.let { PassportClient.configManager.applyServerConfig(it) }
        }
    }
}
