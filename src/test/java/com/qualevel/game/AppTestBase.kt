package com.qualevel.game

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import co.ab180.airbridge.Airbridge
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualevel.game.sdk.SdkFactory
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/**
 * Starts the stand-in server and MainActivity as the app does, and plays the browser's part for
 * the SDK's web pages: Robolectric's WebView loads nothing, so a page's redirect is fetched here
 * and reported to the page's WebViewClient.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StandInServer
    lateinit var activity: MainActivity

    @Before
    fun startServer() {
        server = StandInServer.start(StandInServer.PORT)
        Airbridge.events.clear()
        AppsFlyerLib.events.clear()
        FirebaseAnalytics.events.clear()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    fun launch(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity
    }

    /** Launches the app and signs in through the stand-in's sign-in page; returns the return URL. */
    fun signIn(): String {
        launch()
        val returnUrl = redirectOf(dialogWebView())
        reach(dialogWebView(), returnUrl)
        waitFor("the game page") { gameWebView().let { shadowOf(it).lastLoadedUrl } == GAME_URL }
        return returnUrl
    }

    fun factory() = shadowOf(gameWebView()).getJavascriptInterface("sdk") as SdkFactory

    fun gameWebView(): WebView = activity.requireViewById(R.id.webView)

    fun dialogWebView(dialog: Dialog = ShadowDialog.getLatestDialog()): WebView =
        findWebView(dialog.window!!.decorView)!!

    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /** Fetches the page the WebView was sent to and returns where the stand-in redirects it. */
    fun redirectOf(webView: WebView): String {
        val connection = URL(shadowOf(webView).lastLoadedUrl).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        try {
            return connection.getHeaderField("Location")
        } finally {
            connection.disconnect()
        }
    }

    fun reach(webView: WebView, url: String) {
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
    }

    fun alertMessage(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it as AlertDialog).message?.toString() }

    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun get(path: String): String = URL("http://127.0.0.1:${StandInServer.PORT}$path").readText()

    companion object {
        const val GAME_URL = "http://127.0.0.1:8357/game"
    }
}
