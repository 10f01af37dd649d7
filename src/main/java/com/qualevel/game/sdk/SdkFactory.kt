/*
 * Connects the game's web page to a platform SDK and to the game's login-check server, mostly
 * through methods marked for JavaScript access. Account actions such as login, logout,
 * switchAccount and userCenter are passed to an SdkAction from SdkCreator; when SdkCreator returns
 * none, those calls do nothing. getLanguage picks a language from a saved choice, the
 * server-supplied supportLang list or a fallback value. startGame builds a query from the caller's
 * map and device details and calls the check server on a worker thread. It stores the raw reply
 * for getLoginCheckResult, and then either schedules SdkFactoryTask or shows a dialog that ends
 * the process.
 */
package com.qualevel.game.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import com.alibaba.fastjson.JSONArray
import com.qualevel.game.BuildConfig
import com.qualevel.game.MainActivity
import com.qualevel.game.R
import com.qualevel.game.utils.LoggerUtil
import com.qualevel.game.utils.ReadUtil
import com.qualevel.game.utils.SharedPref
import java.net.URLEncoder
import java.util.Timer
import org.json.JSONObject

/**
 * The constructor arguments are only read in init: the action and lifecycle objects are created
 * there, and the product and extra settings are pushed to the action once.
 */
class SdkFactory(activity: Activity, savedState: Bundle?, sdkParams: SdkParams) {

    private val tag = "SdkFactory"

    // Persisted language chosen by the player; overrides the detected language
    private var defaultLanguage: String by SharedPref(activity, "defaultLanguage", "")

    /**
     * Used for resources, package queries and dialogs, and cast to MainActivity in startGame, so
     * it must be that type when startGame runs.
     */
    public var mActivity: Activity
    private var mSavedState: Bundle?
    private var mSdkParams: SdkParams
    /**
     * Nullable because SdkCreator may return no action; every forwarding method below checks this
     * first.
     */
    private var mSdkAction: SdkAction?
    private var mSdkLifeCycle: SdkLifeCycle
    /**
     * Fallback for getLanguage, set through setLanguage, or inside getLanguage when sdkName is
     * BJL.
     */
    private var mLanguage: String? = null
    /**
     * Written by the worker thread in startGame and read later by the page through
     * getLoginCheckResult.
     */
    private var mLoginCheckResult: String? = null
    private var mSdkChannel: String? = null

    private val sourceVersion = "20200418"

    companion object {

        /**
         * Stays empty until initSdkName runs; it is sent as the sdk parameter of the login check
         * and compared with BJL in getLanguage.
         */
        var sdkName = ""

        /**
         * Several flavors share one code (tianci, tiancift and tiancien all give TC), and a flavor
         * not listed gives an empty name.
         */
        fun initSdkName() {
            // BuildConfig.FLAVOR is "vn", so only the "vn" branch can match and sdkName always
            // becomes "VN".
            if (BuildConfig.FLAVOR == "heishi") {
                sdkName = "BS"
            } else if (BuildConfig.FLAVOR == "ruixing") {
                sdkName = "RX"
            } else if (BuildConfig.FLAVOR == "xx") {
                sdkName = "XX"
            } else if (BuildConfig.FLAVOR == "tianci") {
                sdkName = "TC"
            } else if (BuildConfig.FLAVOR == "tiancift") {
                sdkName = "TC"
            } else if (BuildConfig.FLAVOR == "tiancien") {
                sdkName = "TC"
            } else if (BuildConfig.FLAVOR == "zhuodong") {
                sdkName = "ZD"
            } else if (BuildConfig.FLAVOR == "honghu" || BuildConfig.FLAVOR == "hhweb") {
                sdkName = "HH"
            } else if (BuildConfig.FLAVOR == "huawei") {
                sdkName = "HW"
            } else if (BuildConfig.FLAVOR == "moya") {
                sdkName = "MY"
            } else if (BuildConfig.FLAVOR == "gosu") {
                sdkName = "GS"
            } else if (BuildConfig.FLAVOR == "dragongosu") {
                sdkName = "GS2"
            } else if (BuildConfig.FLAVOR == "vn") {
                sdkName = "VN"
            } else if (BuildConfig.FLAVOR == "tt55") {
                sdkName = "TT55"
            } else if (BuildConfig.FLAVOR == "kuaishou") {
                sdkName = "KS"
            } else if (BuildConfig.FLAVOR == "ludashi") {
                sdkName = "LDS"
            } else if (BuildConfig.FLAVOR == "jiuwan") {
                sdkName = "TL"
            } else if (BuildConfig.FLAVOR == "jiuwanpb") {
                sdkName = "TL"
            } else if (BuildConfig.FLAVOR == "jiuwanpbok") {
                sdkName = "OK"
            } else if (BuildConfig.FLAVOR == "iran") {
                sdkName = "YL"
            } else if (BuildConfig.FLAVOR == "myket") {
                sdkName = "YL"
            } else if (BuildConfig.FLAVOR == "chuanyin") {
                sdkName = "RX"
            } else if (BuildConfig.FLAVOR == "duole") {
                sdkName = "HH"
            } else if (BuildConfig.FLAVOR == "duoleEn") {
                sdkName = "SS"
            } else if (BuildConfig.FLAVOR == "beijilang") {
                sdkName = "BJL"
            } else if (BuildConfig.FLAVOR == "xinsheng") {
                sdkName = "XS"
            } else if (BuildConfig.FLAVOR == "wanzi") {
                sdkName = "WZ"
            } else if (BuildConfig.FLAVOR == "miaokun") {
                sdkName = "MK"
            } else {
                sdkName = ""
            }
        }
    }


    init {
        mActivity = activity
        mSavedState = savedState
        mSdkParams = sdkParams
        // Both factories receive this object so the created action and lifecycle objects can call
        // back into it.
        mSdkAction = SdkCreator.getSdkAction(this, mActivity, mSavedState)
        mSdkLifeCycle = SdkCreator.getSdkLifeCycle(this, mActivity)

        if (mSdkAction != null) {
            mSdkAction!!.setProductIdSetting(sdkParams.productPrefix, sdkParams.productIdMap)
            mSdkAction!!.setExtra(sdkParams.getExtra())
        }
    }

    @JavascriptInterface
    fun getSdkChannel(): String? {
        return mSdkChannel
    }

    @JavascriptInterface
    fun setSdkChannel(sdkChannel: String) {
        mSdkChannel = sdkChannel
    }

    @JavascriptInterface
    fun changeLanguage(message: String) {
        // The SharedPref delegate stores the value, so from then on it wins over detection in
        // every getLanguage call.
        defaultLanguage = message
    }

    fun setLanguage(language: String) {
        mLanguage = language
    }


    /**
     * Order: a non-empty saved language, then the first supportLang entry whose lang is a prefix
     * of the system language code, then mLanguage. Example: system "zh" with supportLang
     * [{lang:"en"},{lang:"zh"}] returns "zh"; with only [{lang:"en"}] it falls through to
     * mLanguage.
     */
    @JavascriptInterface
    fun getLanguage(): String? {

        var supportLang: JSONArray
        var langEntry: com.alibaba.fastjson.JSONObject

        if (defaultLanguage.length > 0) {

            return defaultLanguage

        }

        try {
            val clientParams = mSdkParams.getClientParams()
            if (clientParams != null && clientParams.containsKey("supportLang")) {
                val systemLanguage = mActivity.getResources().getConfiguration().locale
                val localLanguage = systemLanguage.getLanguage()

                LoggerUtil.logVerbose(tag, "本地手机系统设置语言：$localLanguage")
                if (sdkName == "BJL") {

                    // Set before the list is checked, so for BJL the fallback becomes "cn" or "en"
                    // even when a supportLang entry matches and returns first.
                    mLanguage = if (localLanguage.contains("zh")) "cn" else "en"
                }
                supportLang = clientParams.getJSONArray("supportLang")

                if (supportLang.size > 0) {

                    for (i in 0 until supportLang.size) {

                        langEntry = supportLang.getJSONObject(i)

                        var fLang = langEntry.getString("lang")

                        // Prefix match, so entry order decides: an entry "zh" also matches a
                        // system code that only starts with "zh".
                        if (localLanguage.startsWith(fLang)) {

                            return fLang

                        }

                    }

                }
            }
        } catch (e: Exception) {
            // A malformed supportLang (not an array, or an entry without lang) ends the search,
            // and mLanguage is returned.
            e.printStackTrace()
        }


        return mLanguage
    }

    @JavascriptInterface
    fun logout() {
        if (mSdkAction != null) {
            mSdkAction!!.logout()
        }
    }

    @JavascriptInterface
    public fun pei(message: String) {
        if (mSdkAction != null) {
            mSdkAction!!.pei(message)
        }
    }

    @JavascriptInterface
    public fun giveLike(message: String) {
        if (mSdkAction != null) {
            mSdkAction!!.giveLike(message)
        }
    }

    @JavascriptInterface
    public fun contact() {
        if (mSdkAction != null) {
            mSdkAction!!.contact()
        }
    }

    @JavascriptInterface
    public fun report2Sdk(message: String) {
        if (mSdkAction != null) {

            mSdkAction!!.report2Sdk(message)
        }
    }


    /**
     * 切换账号
     */
    @JavascriptInterface
    fun switchAccount() {
        if (mSdkAction != null) {
            mSdkAction!!.switchAccount()
        }
    }

    /**
     * 用户中心
     */
    @JavascriptInterface
    fun userCenter() {
        if (mSdkAction != null) {
            mSdkAction!!.userCenter()
        }
    }

    // 此项目是不是 DragonBall
    fun isDragonBall(activity: Activity): Boolean {
        // Starts false, so missing meta-data or a missing project_name key, which throws and is
        // caught below, counts as not DragonBall.
        var isDragonBall = false
        try {
            val info =
                activity.packageManager.getApplicationInfo(
                    activity.packageName,
                    PackageManager.GET_META_DATA
                )
            val bundle = info.metaData
            val projectName = bundle.getString("project_name")!!
            isDragonBall = projectName == "DragonBall"

        } catch (e: Exception) {
            Log.e(tag, "project name is not valid")
        }

        return isDragonBall
    }

    /**
     * 初始化并登录
     */
    fun initAndLogin() {
        if (mSdkAction != null) {
            mSdkAction!!.initAndLogin()
        }
    }

    fun getAudi(callback: SdkSelfCallback) {
        if (mSdkAction != null) {
            mSdkAction!!.getAudi(callback)
        }
    }

    /**
     * 获取SDK生命周期对象
     */
    fun getSdkLifeCycle(): SdkLifeCycle {
        return mSdkLifeCycle
    }

    /**
     * SDK登录
     */
    @JavascriptInterface
    fun login() {
        if (mSdkAction != null) {
            mSdkAction!!.login()
        }
    }

    /**
     * Needs startGame to have stored a reply first; the page gets the raw server text.
     */
    @JavascriptInterface
    fun getLoginCheckResult(): String {
        return mLoginCheckResult!!
    }

    /**
     * 开始游戏, 调用游戏验证服务器
     */
    fun startGame(dict: Map<String, String>) {

        (mActivity as MainActivity).channelLoginButtonVisible(false)

        // The network call runs off the UI thread; the login button is hidden on the caller's
        // thread before this starts.
        Thread(Runnable {

            val checkBuilder = StringBuilder()

            // Example: {uid:"7", token:"ab"} gives "uid=7&token=ab&", then the device fields, then
            // the format adds "os=Android&sdk=VN", giving
            // "<server>/loginchecknative?uid=7&token=ab&osVersion=…&os=Android&sdk=VN". Values
            // from dict are appended as given; only brand and model are URL-encoded.
            for ((key, value) in dict) {
                checkBuilder.append(key).append("=").append(value).append("&")
            }

            for ((key, value) in getSysInfo()) {
                checkBuilder.append(key).append("=").append(value).append("&")
            }

            val loginCheckResultUrl = String.format(
                "%s/loginchecknative?%sos=Android&sdk=%s",
                mSdkParams.getLoginCheckServer(),
                checkBuilder.toString(),
                sdkName
            )
            LoggerUtil.logVerbose(tag, "sdk登录验证url:$loginCheckResultUrl")


            // A null or empty reply is handled as a network failure in the else branch below.
            mLoginCheckResult = ReadUtil.getWithTry(loginCheckResultUrl, 3)
            LoggerUtil.logVerbose(tag, "sdk登录验证返回：$mLoginCheckResult")

            if (mLoginCheckResult != null && mLoginCheckResult!!.length > 0) {

                try {
                    val jo = JSONObject(mLoginCheckResult)
                    val code = jo.getInt("code")
                    // A non-zero code shows msg, or message if msg is absent; with neither, the
                    // thread just returns. A reply that is not JSON, or has no code, also returns
                    // without a dialog.
                    if (code != 0) {
                        if (jo.has("msg")) {
                            val message = jo.getString("msg")
                            showAlertDialog(message)
                        } else if (jo.has("message")) {
                            val message = jo.getString("message")
                            showAlertDialog(message)
                        }

                        return@Runnable
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@Runnable
                }

                if (mActivity is MainActivity) {
                    // Runs SdkFactoryTask 100 ms later, and only when the activity is a
                    // MainActivity. The task ends its timer's thread.
                    val timer = Timer()
                    timer.schedule(SdkFactoryTask(this, timer), 100)
                }

            } else {
                // This dialog, like every one from showAlertDialog, exits the app when OK is
                // pressed.
                val message = mActivity.getString(R.string.check_network)
                showAlertDialog(message)

                return@Runnable
            }


        }).start()
    }

    /**
     * All values are read before any is stored, so an exception (for example from getPackageInfo)
     * returns an empty map and startGame then sends no device fields.
     */
    private fun getSysInfo(): HashMap<String, String> {
        val formats = "UTF-8"
        val logParams = HashMap<String, String>()

        try {
            // 系统版本号，样例：20
            val osVersion = android.os.Build.VERSION.SDK_INT.toString()
            // 应用包名
            val packageName = mActivity.getApplication().getPackageName()
            // 应用版本号，样例："655"
            val appVersion = mActivity.getApplicationContext().getPackageManager()
                .getPackageInfo(mActivity.getApplicationContext().packageName, 0).versionCode.toString()
            // 手机品牌
            val brand = android.os.Build.BRAND
            // 手机型号，样例："MI 2S"
            val model = android.os.Build.MODEL

            logParams["osVersion"] = osVersion
            logParams["packageName"] = packageName
            logParams["appVersion"] = appVersion
            logParams["sourceVersion"] = sourceVersion
            // Brand and model can hold spaces, so they are form-encoded: "MI 2S" becomes "MI+2S".
            logParams.put("brand", URLEncoder.encode(brand, formats))
            logParams.put("model", URLEncoder.encode(model, formats))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return logParams
    }

    private fun showAlertDialog(str: String) {
        // Checked on the calling thread; the dialog is built on the UI thread because startGame
        // calls this from its worker thread.
        if (!mActivity.isDestroyed()) {
            mActivity.runOnUiThread {
                val dialog = AlertDialog.Builder(mActivity)
                dialog.setTitle(R.string.alert)
                dialog.setMessage(str)
                dialog.setIcon(android.R.drawable.ic_dialog_info)
                // The dialog cannot be dismissed with back, and its only button calls
                // System.exit(0), so showing it ends the session.
                dialog.setCancelable(false)
                dialog.setPositiveButton(R.string.ok) { _, _ -> System.exit(0) }
                dialog.show()
            }
        }
    }

}
