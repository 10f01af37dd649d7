package com.qualevel.game.sdk

import com.qualevel.game.MainActivity
import java.util.TimerTask

/**
 * Runs once the login check has passed: has MainActivity open the game on its UI thread.
 */
class SdkFactoryTask(private val factory: SdkFactory) : TimerTask() {

    override fun run() {
        val activity = factory.mActivity as MainActivity
        activity.runOnUiThread { activity.openGame() }
    }
}
