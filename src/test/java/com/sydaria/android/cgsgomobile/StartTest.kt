/*
 * Checks the terms screen reached from the splash. Accepting, through startApp, stores
 * cpt_accepted as true and opens Home. Declining stores false and finishes the terms screen.
 */
package com.sydaria.android.cgsgomobile

import android.content.Context
import android.widget.Button
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("CGS", Context.MODE_PRIVATE)

    @Test
    fun acceptOpensMainShowingHome() {
        val main = startApp()
        // The default is false, so this passes only if the acceptance was stored.
        assertTrue(prefs.getBoolean("cpt_accepted", false))
        assertEquals("Home", main.supportActionBar!!.title.toString())
        assertTrue(main.findViewById<android.view.View>(R.id.btn_j15_part_a).isShown)
    }

    @Test
    fun declineFinishesAndStoresFalse() {
        // Built by hand, not by startApp, so the CPT screen can be opened from the intent the
        // splash starts after its delay, and then declined.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(SplashActivity.DELAY_MILLIS)
        val cpt = Robolectric.buildActivity(CPTActivity::class.java, nextStarted(splash)).setup().get()
        assertEquals("file:///android_asset/cpt.html", shadowOf(cpt.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        cpt.findViewById<Button>(R.id.btn_decline).performClick()
        // The default is true, so only a stored false passes.
        assertFalse(prefs.getBoolean("cpt_accepted", true))
        assertTrue(cpt.isFinishing)
    }
}
