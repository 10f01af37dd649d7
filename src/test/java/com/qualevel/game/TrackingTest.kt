package com.qualevel.game

import co.ab180.airbridge.Airbridge
import com.appsflyer.AppsFlyerLib
import com.dalrolia.gstracking.GTrackingManger
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackingTest : AppTestBase() {

    /**
     * params is spliced inside the stepParam string, so it must carry the same escaped quotes. For
     * example ",\\\"userLevel\\\":10" in Kotlin becomes ,\"userLevel\":10 in the payload.
     */
    private fun report(step: Int, params: String) =
        factory().report2Sdk("""{"stepKey":$step,"stepParam":"{\"serverId\":\"7\",\"roleId\":\"r1\",\"userName\":\"Hero\",\"sdkUserId\":\"u1\"$params}"}""")

    private fun names(events: List<String>) = events.map { it.substringBefore(' ') }

    @Test
    fun reportedStepsReachAppsFlyer() {
        signIn()
        // An order is placed first so that step 10 can log its price, 79000, as user_napdau_79000.
        // The events that order logged are cleared before the steps run.
        factory().pei("""{"orderInfo":"{\"price\":\"79000\",\"orderSubject\":\"Gems\",\"productOrderId\":\"o1\"}","roleInfo":"{\"roleId\":\"r1\",\"roleName\":\"Hero\",\"serverName\":\"S7\"}"}""")
        AppsFlyerLib.events.clear()
        // Steps 2, 3, 4, 10, 11 and 12 must log, in order: done_nru, then user_server_7 from
        // serverId, user_level_10 from userLevel, the first-pay price, user_done_tutorial and
        // user_vip_3 from vipLevel. The first event carries the role name as af_content.
        report(2, "")
        report(3, "")
        report(4, ",\\\"userLevel\\\":10")
        report(10, "")
        report(11, "")
        report(12, ",\\\"vipLevel\\\":3")
        assertEquals(listOf("done_nru", "user_server_7", "user_level_10", "user_napdau_79000", "user_done_tutorial", "user_vip_3"),
            names(AppsFlyerLib.events))
        assertTrue(AppsFlyerLib.events[0].contains("af_content=Hero"))
    }

    @Test
    fun unreportedStepsSendNothing() {
        launch()
        AppsFlyerLib.events.clear()
        // Only launch runs here, with no sign-in. Neither a step without stepParam nor step 4 with
        // a level may log anything.
        factory().report2Sdk("""{"stepKey":4}""")
        report(4, ",\\\"userLevel\\\":7")
        assertEquals(emptyList<String>(), AppsFlyerLib.events)
    }

    @Test
    fun trackingCallsFanOutToAllThree() {
        launch()
        listOf(Airbridge.events, AppsFlyerLib.events, FirebaseAnalytics.events).forEach { it.clear() }
        val tracking = GTrackingManger.getInstance()
        tracking.trackingSignIn("u9", "nine", "nine@example.com")
        tracking.checkout("p1", "Gems", "49000", "VND", "u9")
        tracking.purchase("p1", "o1", "Gems", "49000", "VND", "u9")
        tracking.doneNRU("s1", "r1", "Hero")
        tracking.trackingStartTrial()
        tracking.trackingTutorialCompleted()
        tracking.level(5)
        tracking.vip(2)
        tracking.purchase("100")
        tracking.trackingEvent("custom", "{\"a\":1}")
        tracking.trackingEvent("custom2", JSONObject().put("b", 2))
        // getFcmToken answers through a callback, so the token is waited for later. The
        // advertising id is expected to be empty.
        var token: String? = null
        tracking.getFcmToken { token = it }
        assertEquals("", tracking.getAdvertisingId())

        val shared = listOf("Done_NRU", "start_trial", "tutorial_completion", "level_5", "vip_2", "app_100", "custom", "custom2")
        assertEquals(listOf("airbridge.user.signin", "checkout", "charged") + shared, names(Airbridge.events))
        assertEquals(listOf("af_login", "af_initiated_checkout", "af_purchase") + shared, names(AppsFlyerLib.events))
        assertEquals(listOf("login", "checkout", "charged") + shared, names(FirebaseAnalytics.events))
        assertTrue(FirebaseAnalytics.events[0].contains("username=nine"))
        assertTrue(Airbridge.events.last().contains("{b=2}"))
        waitFor("the FCM token") { token != null }
        waitFor("the SDK's tracking call") { server.tracked.any { it["event"] == "app_open" && it["server_id"] == "s1" } }
    }
}
