package com.qualevel.game.sdk

import com.qualevel.game.MainActivity
import java.util.Timer
import java.util.TimerTask

/**
 * Runs once the login check has passed: ends the timer that ran it, then has MainActivity open the
 * game on its UI thread.
 */
class SdkFactoryTask(private val factory: SdkFactory, private val timer: Timer) : TimerTask() {

    override fun run() {
        timer.cancel()
        val activity = factory.mActivity as MainActivity
        activity.runOnUiThread { activity.openGame() }
    }
}
