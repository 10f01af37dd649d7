/*
 * Mirrors the Activity callbacks. MainActivity calls each matching method after its own super
 * call, except backPressed, which runs before super.
 */
package com.qualevel.game.sdk

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

/**
 * The Activity callbacks MainActivity forwards to the channel SDK.
 */
interface SdkLifeCycle {

    fun attachBaseContext(context: Context): Context

    fun create()

    fun newIntent(intent: Intent)

    fun restart()

    fun start()

    fun resume()

    fun pause()

    fun stop()

    fun saveInstanceState(bundle: Bundle)

    fun destroy()

    fun backPressed()

    /**
     * Returns whether the SDK handled the result; MainActivity does not use the value.
     */
    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    fun configurationChanged(configuration: Configuration)

    fun windowFocusChanged(hasFocus: Boolean)

    fun requestPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
}
