package com.qualevel.game.sdk

import com.alibaba.fastjson.JSONObject

/**
 * The settings file's values. The newest instance is kept for SDKs that read it while starting.
 */
class SdkParams(private val settings: JSONObject) {

    val productPrefix: String? = settings.getString("productPrefix")
    val productIdMap: JSONObject? = settings.getJSONObject("productIdMap")

    companion object {
        var instance: SdkParams? = null
    }

    init {
        instance = this
    }

    fun getExtra(): JSONObject? = settings.getJSONObject("extra")

    fun getClientParams(): JSONObject? = settings.getJSONObject("clientParams")

    fun getLoginCheckServer(): String = settings.getString("loginCheckServer")

    fun getGameLanguage(): String? = settings.getString("gameLanguage")
}
