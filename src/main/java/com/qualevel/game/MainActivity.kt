/*
 * Hosts the game. onCreate reads gameUrl and the other settings from a bundled JSON asset, builds
 * SdkFactory with SdkParams and starts sign-in. The game WebView stays empty until openGame loads
 * gameUrl. Page JavaScript reaches the factory as the "sdk" object. Every later Activity callback
 * is forwarded to the factory's SdkLifeCycle, so sdkFactory must be set in onCreate before any of
 * them can run.
 */
package com.qualevel.game

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.alibaba.fastjson.JSON
import com.qualevel.game.sdk.SdkFactory
import com.qualevel.game.sdk.SdkParams

/**
 * The start: reads the settings, creates the SDK factory, signs the player in and hosts the game
 * page, whose JavaScript reaches the factory as the "sdk" object.
 */
class MainActivity : Activity() {

    private lateinit var sdkFactory: SdkFactory
    private lateinit var gameUrl: String
    private lateinit var webView: WebView
    private lateinit var channelLoginButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = requireViewById<WebView>(R.id.webView)
        channelLoginButton = requireViewById<Button>(R.id.btnChannelLogin)

        // The whole asset is read as one JSON object; a missing file or invalid JSON throws here,
        // and gameUrl must be present for the assignment below to succeed.
        val settings = JSON.parseObject(assets.open(SETTINGS_FILE).bufferedReader().use { it.readText() })
        gameUrl = settings.getString("gameUrl")

        SdkFactory.initSdkName()
        sdkFactory = SdkFactory(this, savedInstanceState, SdkParams(settings))
        // create is called right after the factory exists instead of through a separate forward.
        sdkFactory.getSdkLifeCycle().create()

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // Registered before any page loads; an interface added this way is visible to pages loaded
        // afterwards, which includes the game page.
        webView.addJavascriptInterface(sdkFactory, "sdk")

        // The button repeats the same sign-in entry point as the automatic call below.
        channelLoginButton.setOnClickListener { sdkFactory.initAndLogin() }
        // Sign-in starts at once; the game page is not loaded here.
        sdkFactory.initAndLogin()
    }

    fun channelLoginButtonVisible(visible: Boolean) {
        // Posted to the UI thread, so callers on any thread, such as the JavaScript bridge, can
        // use it.
        runOnUiThread { channelLoginButton.visibility = if (visible) View.VISIBLE else View.GONE }
    }

    fun openGame() {
        // Touches the WebView, so it must run on the UI thread; SdkFactoryTask posts it there.
        webView.loadUrl(gameUrl)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        sdkFactory.getSdkLifeCycle().newIntent(intent)
    }

    override fun onRestart() {
        super.onRestart()
        sdkFactory.getSdkLifeCycle().restart()
    }

    override fun onStart() {
        super.onStart()
        sdkFactory.getSdkLifeCycle().start()
    }

    override fun onResume() {
        super.onResume()
        sdkFactory.getSdkLifeCycle().resume()
    }

    override fun onPause() {
        super.onPause()
        sdkFactory.getSdkLifeCycle().pause()
    }

    override fun onStop() {
        super.onStop()
        sdkFactory.getSdkLifeCycle().stop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        sdkFactory.getSdkLifeCycle().saveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        sdkFactory.getSdkLifeCycle().destroy()
    }

    override fun onBackPressed() {
        // The SDK sees back before the default handling, which may finish the Activity.
        sdkFactory.getSdkLifeCycle().backPressed()
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Boolean that activityResult returns is ignored here.
        sdkFactory.getSdkLifeCycle().activityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        sdkFactory.getSdkLifeCycle().configurationChanged(newConfig)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        sdkFactory.getSdkLifeCycle().windowFocusChanged(hasFocus)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        sdkFactory.getSdkLifeCycle().requestPermissionResult(requestCode, permissions, grantResults)
    }

    companion object {
        const val SETTINGS_FILE = "sdk_params.json"
    }
}
