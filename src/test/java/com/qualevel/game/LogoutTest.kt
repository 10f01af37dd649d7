/*
 * After signing in through AppTestBase, the tests check that logout loads the logout page with the
 * saved token and client id. Reaching the page's redirect must close the dialog, log success,
 * clear the stored token and make the old token fail the login check. Any other page must leave
 * the dialog open, with back moving through the WebView's history.
 */
package com.qualevel.game

import android.net.Uri
import android.view.KeyEvent
import com.dalrolia.sdk.utils.APIGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class LogoutTest : AppTestBase() {

    /**
     * Logout success is detected only through this log message under the tag SDKGOSU.
     */
    private fun loggedOut() = ShadowLog.getLogsForTag("SDKGOSU").any { it.msg == "logout success" }

    @Test
    fun logoutDropsTokenAndClosesAtReturnPage() {
        val signedIn = Uri.parse(signIn())
        val uid = signedIn.getQueryParameter("uid")
        val token = signedIn.getQueryParameter("access_token")

        factory().logout()
        val dialog = ShadowDialog.getLatestDialog()
        val page = dialogWebView(dialog)
        assertEquals("${APIGateway.WEBVIEW_LOGOUT}?access_token=$token&client_id=YOUR_GOSU_APP_ID", shadowOf(page).lastLoadedUrl)

        // The redirect target is fetched from the server and handed to the dialog's client, as a
        // real WebView would report it.
        reach(page, redirectOf(page))
        assertFalse(dialog.isShowing)
        assertTrue(loggedOut())
        // The stored token has been cleared, so the logout query now has nothing between
        // access_token= and &.
        assertTrue(com.dalrolia.sdk.utils.GosuSDKUtils.getLogoutparam(activity).startsWith("?access_token=&"))
        assertTrue(get("/loginchecknative?uid=$uid&token=$token").contains("\"code\":1"))
    }

    @Test
    fun otherPageKeepsLogoutOpenAndBackGoesBack() {
        signIn()
        factory().logout()
        val dialog = ShadowDialog.getLatestDialog()
        val page = dialogWebView(dialog)
        // Two history entries give the back key a page to return to.
        shadowOf(page).pushEntryToHistory(shadowOf(page).lastLoadedUrl)
        shadowOf(page).pushEntryToHistory("http://127.0.0.1:8357/help")
        reach(page, "http://127.0.0.1:8357/help")
        assertTrue(dialog.isShowing)
        assertFalse(loggedOut())

        // The dialog consumes back and turns it into exactly one goBack, so it stays open.
        assertTrue(dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(page).goBackInvocations)
        assertTrue(dialog.isShowing)
    }
}
