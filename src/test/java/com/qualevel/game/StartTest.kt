package com.qualevel.game

import android.view.View
import android.widget.Button
import com.dalrolia.sdk.DialogLoginID
import com.dalrolia.sdk.utils.APIGateway
import com.dalrolia.sdk.utils.GosuSDKConstant
import com.qualevel.game.sdk.SdkFactory
import com.appsflyer.AppsFlyerLib
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class StartTest : AppTestBase() {

    @Test
    fun startOpensSignInOnStandInPage() {
        // On launch, the VN flavor is expected to show the sign-in page carrying the client id,
        // keep the channel-login button visible and log Verify_Install.
        launch()
        assertEquals("VN", SdkFactory.sdkName)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(shadowOf(dialogWebView()).lastLoadedUrl.startsWith(APIGateway.WEBVIEW_LOGIN + "?client_id=YOUR_GOSU_APP_ID"))
        assertEquals(View.VISIBLE, activity.requireViewById<Button>(R.id.btnChannelLogin).visibility)
        assertTrue(AppsFlyerLib.events.any { it.startsWith("Verify_Install {client_id=YOUR_GOSU_APP_ID}") })
    }

    @Test
    fun signInPassesLoginCheckAndOpensGame() {
        val returnUrl = signIn()
        val uid = android.net.Uri.parse(returnUrl).getQueryParameter("uid")
        assertEquals(uid, GosuSDKConstant.response_userid)
        assertEquals(View.GONE, activity.requireViewById<Button>(R.id.btnChannelLogin).visibility)
        val check = factory().getLoginCheckResult()
        assertTrue(check, check.contains("\"code\":0") && check.contains("\"uid\":\"$uid\""))
        assertTrue(AppsFlyerLib.events.any { it.startsWith("af_login {af_content=player$uid") })
    }

    @Test
    fun refusedLoginCheckShowsServerMessage() {
        launch()
        // A return carrying a forged token must be refused by the login check: the server's
        // message is shown and the game page is never loaded, so lastLoadedUrl stays null.
        reach(dialogWebView(), DialogLoginID.RETURN_URL + "?uid=100001&username=mallory&access_token=forged")
        waitFor("the refusal") { alertMessage() == "Sign-in has expired, please sign in again" }
        assertEquals(null, shadowOf(gameWebView()).lastLoadedUrl)
    }

    @Test
    fun unreachableServerShowsCheckNetwork() {
        launch()
        val returnUrl = redirectOf(dialogWebView())
        // The server is stopped after the redirect is read but before the return is reported, so
        // only the login check finds it down. It is then restarted so that @After stops a running
        // server.
        server.stop()
        reach(dialogWebView(), returnUrl)
        waitFor("the network alert") { alertMessage() == activity.getString(R.string.check_network) }
        server = standin.StandInServer.start(standin.StandInServer.PORT)
    }

    @Test
    fun returnWithoutTokenFailsAndButtonSignsInAgain() {
        launch()
        val first = ShadowDialog.getLatestDialog()
        // A return with an empty uid and username and no access_token must close the dialog with
        // "Sdk Login Fail". The button must then open a new sign-in dialog on the login page.
        reach(dialogWebView(), DialogLoginID.RETURN_URL + "?uid=&username=")
        waitFor("the failure alert") { alertMessage() == "Sdk Login Fail" }
        assertFalse(first.isShowing)

        activity.requireViewById<Button>(R.id.btnChannelLogin).performClick()
        assertNotSame(first, ShadowDialog.getLatestDialog())
        assertTrue(shadowOf(dialogWebView()).lastLoadedUrl.startsWith(APIGateway.WEBVIEW_LOGIN))
    }

    @Test
    fun languageChannelAndProjectName() {
        launch()
        val factory = factory()
        // Under the default locale the factory reports en. Values set through changeLanguage and
        // setSdkChannel must read back unchanged, and no invalid project name may be logged.
        assertEquals("en", factory.getLanguage())
        factory.changeLanguage("th")
        assertEquals("th", factory.getLanguage())
        factory.setSdkChannel("google")
        assertEquals("google", factory.getSdkChannel())
        assertFalse(factory.isDragonBall(activity))
        assertTrue(ShadowLog.getLogsForTag("SdkFactory").none { it.msg == "project name is not valid" })
    }

    /**
     * Under a French locale the language is expected to fall back to the settings' gameLanguage,
     * vi.
     */
    @Test
    @Config(qualifiers = "fr")
    fun languageFallsBackToGameLanguage() {
        launch()
        assertEquals("vi", factory().getLanguage())
    }
}
