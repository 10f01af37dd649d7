/*
 * Verbose logging through android.util.Log, used by ReadUtil for failed attempts.
 */
package com.qualevel.game.utils

import android.util.Log

object LoggerUtil {

    fun logVerbose(tag: String, msg: String) {
        Log.v(tag, msg)
    }
}
