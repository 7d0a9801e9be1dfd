package com.sydaria.android.cgsgomobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import com.google.firebase.FirebaseApp
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app as a person does: Splash, then CPT's Accept, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun hostStart() {
        // The host's part that Robolectric leaves out: FirebaseInitProvider is not installed before the app runs.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /** Splash and CPT, up to the intent that CPT's Accept starts MainActivity with. */
    fun acceptCPT(splashIntent: Intent? = null): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup().get()
        idle(SplashActivity.DELAY_MILLIS)
        val cpt = Robolectric.buildActivity(CPTActivity::class.java, nextStarted(splash)).setup().get()
        cpt.findViewById<Button>(R.id.btn_accept).performClick()
        return nextStarted(cpt)
    }

    fun startApp(splashIntent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, acceptCPT(splashIntent)).setup().get().also { idle() }
}
