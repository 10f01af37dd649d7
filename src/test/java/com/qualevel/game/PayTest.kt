package com.qualevel.game

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import com.appsflyer.AppsFlyerLib
import com.dalrolia.sdk.DialogPay
import com.dalrolia.sdk.Gosu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

class PayTest : AppTestBase() {

    @Before
    fun signInFirst() {
        signIn()
    }

    /**
     * The pay data nests JSON inside strings: orderInfo and roleInfo are each JSON text held in a
     * string value, hence the escaped quotes. The order id defaults to "order-" plus the price, so
     * pay("49000") uses order-49000. waitFor idles the main looper until the newest dialog is a
     * DialogPay, and fails after 500 tries 10 ms apart.
     */
    private fun pay(price: String, order: String = "order-$price"): DialogPay {
        factory().pei("""{"orderInfo":"{\"price\":\"$price\",\"orderSubject\":\"Gems\",\"productOrderId\":\"$order\"}",""" +
                """"roleInfo":"{\"roleId\":\"r7\",\"roleName\":\"Hero\",\"serverName\":\"S1\"}"}""")
        waitFor("the pay dialog") { ShadowDialog.getLatestDialog() is DialogPay }
        return ShadowDialog.getLatestDialog() as DialogPay
    }

    /**
     * requireViewById throws when the dialog's layout has no view with that id, so a missing label
     * fails the test instead of returning empty text.
     */
    private fun text(dialog: DialogPay, id: Int) = dialog.requireViewById<TextView>(id).text.toString()

    @Test
    fun payShowsApiAmountsAndCloses() {
        val dialog = pay("49000")
        assertTrue(dialog.isShowing)
        assertEquals("49000", text(dialog, com.dalrolia.sdk.R.id.tvPrice))
        assertEquals("49 G", text(dialog, com.dalrolia.sdk.R.id.tvG1))
        assertEquals(StandInServer.STARTING_WALLET.toString(), text(dialog, com.dalrolia.sdk.R.id.tvWallet))

        // Clicking the close icon must dismiss the dialog.
        dialog.requireViewById<android.view.View>(com.dalrolia.sdk.R.id.ivClose).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun productIdsFollowMapTableAndPackagePrefix() {
        pay("59000")
        pay("499000")
        val ids = AppsFlyerLib.events.filter { it.startsWith("af_initiated_checkout") }
            .map { Regex("af_content_id=([^,}]*)").find(it)!!.groupValues[1] }
        assertEquals(listOf("com.gs.loandaumobile.59", "com.gs.loandaumobile.499"), ids)
    }

    @Test
    fun walletShortOfPriceShowsApiMessage() {
        // 499000 is more than the wallet of 100000 named in the expected text, so a wallet click
        // is expected to open an alert carrying the server's message with a Close button.
        pay("499000").requireViewById<android.view.View>(com.dalrolia.sdk.R.id.rlPayG).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Your wallet holds 100000, the order costs 499000", shadowOf(confirm).message.toString())
        assertEquals("Close", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
    }

    @Test
    fun walletPayGoesThroughGAppAndItsResult() {
        // A wallet pay the balance covers is expected to set Gosu's type_p to 2 and to start the G
        // app for a result, with the order id in the order_id extra.
        pay("49000", "o-ok").requireViewById<android.view.View>(com.dalrolia.sdk.R.id.rlPayG).performClick()
        assertEquals(2, Gosu.mGosu.type_p)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(StandInServer.G_APP_ID, started.intent.`package`)
        assertEquals("o-ok", started.intent.getStringExtra("order_id"))
        // RESULT_OK is expected to log an af_purchase with the product id ending in .49.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        assertTrue(AppsFlyerLib.events.any { it.startsWith("af_purchase") && it.contains("af_content_id=com.gs.loandaumobile.49") })
        // Idling the looper first lets any alert posted after the result appear before the check
        // that there is none.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(alertMessage())

        // A second order that the G app cancels must show the failure text and add no purchase, so
        // the count stays at the one from o-ok.
        pay("49000", "o-cancel").requireViewById<android.view.View>(com.dalrolia.sdk.R.id.rlPayG).performClick()
        val cancelled = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        waitFor("the failure alert") { alertMessage() == "pay fail:G app payment not completed" }
        assertEquals(1, AppsFlyerLib.events.count { it.startsWith("af_purchase") })
    }

    @Test
    fun inAppPurchaseFailureReachesListener() {
        // The billing answer is expected to be "Billing service unavailable", shown as a pay
        // failure, with no af_purchase logged.
        pay("49000").requireViewById<android.view.View>(com.dalrolia.sdk.R.id.rlPayIAP).performClick()
        waitFor("the billing answer") { alertMessage()?.startsWith("pay fail:Billing service unavailable") == true }
        assertEquals(0, AppsFlyerLib.events.count { it.startsWith("af_purchase") })
    }

    @Test
    fun malformedPayDataOpensNothing() {
        // Pay data that is not valid JSON must open no DialogPay and log no checkout. Idling the
        // looper lets any posted dialog appear before the check.
        factory().pei("{orderInfo")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(ShadowDialog.getLatestDialog() is DialogPay)
        assertTrue(AppsFlyerLib.events.none { it.startsWith("af_initiated_checkout") })
    }
}
