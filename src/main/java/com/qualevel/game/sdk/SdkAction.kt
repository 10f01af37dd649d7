package com.qualevel.game.sdk

import com.alibaba.fastjson.JSONObject

/**
 * One channel SDK's side of the game's calls; SdkCreator picks the implementation by flavor.
 */
abstract class SdkAction {

    abstract fun initAndLogin()

    abstract fun login()

    abstract fun switchAccount()

    abstract fun userCenter()

    abstract fun showQuitView(): Boolean

    abstract fun pei(payData: String)

    abstract fun giveLike(url: String)

    abstract fun contact()

    abstract fun logout()

    abstract fun report2Sdk(report2SdkData: String)

    abstract fun setExtra(extra: JSONObject?)

    abstract fun setProductIdSetting(productPrefix: String?, productIdMap: JSONObject?)

    /**
     * Channels without this step leave it empty.
     */
    open fun getAudi(callback: SdkSelfCallback) {
    }
}
