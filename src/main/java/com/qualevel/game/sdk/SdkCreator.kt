/*
 * Chooses channel code by BuildConfig.FLAVOR. Only the "vn" flavor gets an SdkAction and other
 * flavors get null, while getSdkLifeCycle returns SDKVNLifecycle for every flavor.
 */
package com.qualevel.game.sdk

import android.app.Activity
import android.os.Bundle
import com.qualevel.game.BuildConfig
import com.qualevel.game.sdk.vn.SDKVN
import com.qualevel.game.sdk.vn.SDKVNLifecycle

/**
 * Builds the channel SDK of this build's flavor.
 */
object SdkCreator {

    fun getSdkAction(factory: SdkFactory, activity: Activity, savedState: Bundle?): SdkAction? {
        return when (BuildConfig.FLAVOR) {
            "vn" -> SDKVN(factory, activity, savedState)
            else -> null
        }
    }

    fun getSdkLifeCycle(factory: SdkFactory, activity: Activity): SdkLifeCycle {
        return SDKVNLifecycle(factory, activity)
    }
}
