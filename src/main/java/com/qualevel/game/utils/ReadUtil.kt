package com.qualevel.game.utils

import com.dalrolia.sdk.Gosu

object ReadUtil {

    /**
     * HTTP GET with up to [tries] attempts; the body of the first 200 answer, or null when all fail.
     */
    fun getWithTry(url: String, tries: Int): String? {
        for (attempt in 1..tries) {
            try {
                return Gosu.httpGet(url)
            } catch (e: Exception) {
                LoggerUtil.logVerbose("ReadUtil", "try $attempt of $tries failed: $e")
            }
        }
        return null
    }
}
