package com.qualevel.game

import android.view.View
import android.widget.Button
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (README), not one of the tests: runs the stand-in server, launches
 * MainActivity under Robolectric and prints what its first screen shows.
 */
class StartApp : AppTestBase() {

    @Test
    fun start() {
        launch()
        val button = activity.requireViewById<Button>(R.id.btnChannelLogin)
        println("MainActivity started; the stand-in server listens on 127.0.0.1:${standin.StandInServer.PORT}")
        println("Sign-in dialog showing: ${ShadowDialog.getLatestDialog().isShowing}, page: ${shadowOf(dialogWebView()).lastLoadedUrl}")
        println("Channel-login button: \"${button.text}\", ${if (button.visibility == View.VISIBLE) "visible" else "hidden"}")
    }
}
