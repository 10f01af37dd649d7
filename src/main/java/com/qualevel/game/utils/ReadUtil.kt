package com.qualevel.game.utils

import java.net.HttpURLConnection
import java.net.URL

object ReadUtil {

    /**
     * HTTP GET with up to [tries] attempts; the body of the first 200 answer, or null when all fail.
     */
    fun getWithTry(url: String, tries: Int): String? {
        for (attempt in 1..tries) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 10000
                try {
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        return connection.inputStream.bufferedReader().use { it.readText() }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                LoggerUtil.logVerbose("ReadUtil", "try $attempt of $tries failed: $e")
            }
        }
        return null
    }
}
