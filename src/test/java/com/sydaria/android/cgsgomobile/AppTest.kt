package com.sydaria.android.cgsgomobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.FirebaseApp
import backend.StubBackend
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.util.SimpleRESTCache
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app as a person does (Splash, then CPT's Accept, then MainActivity), with its requests going to the
 * stand-in backend on this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: StubBackend

    @Before
    fun hostStart() {
        // The host's part that Robolectric leaves out: FirebaseInitProvider is not installed before the app runs.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        // and a device grants the manifest's install-time permissions; without them Firebase Analytics turns
        // measurement off for the whole process when it first starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        backend = StubBackend().start()
        RESTClient.baseURL = backend.baseURL
        // A new process starts with these; Robolectric keeps objects from one test to the next.
        RESTClient.selectedJurisdiction = RESTClient.Jurisdiction.J15_PART_A
        (SimpleRESTCache::class.java.getDeclaredField("CACHE").apply { isAccessible = true }.get(SimpleRESTCache) as MutableMap<*, *>).clear()
    }

    @After
    fun hostStop() = backend.stop()

    /** Runs the main looper until [done] holds, so that Fuel's answers from its own threads arrive. */
    fun waitFor(seconds: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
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

    /** The messages of the dialogs shown so far, in order. */
    fun dialogMessages() =
        ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(android.R.id.message).text.toString() }

    fun noConnection(activity: Activity) = activity.getString(R.string.dialog_message_no_connection)

    /** Every network the device has goes down. */
    fun offline(activity: Activity) = activity.getSystemService(ConnectivityManager::class.java).allNetworkInfo
        .forEach { shadowOf(it).setConnectionStatus(NetworkInfo.State.DISCONNECTED) }

    /** Every API answers 200 with a body that is not JSON: the stand-in's file path, which sends a PDF. */
    fun answersNotJson() { RESTClient.baseURL = "${backend.root}/files/%s" }

    /** What a person's pull on the shown screen's SwipeRefreshLayout starts: its refresh listener. */
    fun pullToRefresh(activity: Activity): SwipeRefreshLayout {
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        layout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        return layout
    }

    /**
     * Runs [step] (a tap that opens a screen or sends its request) and leaves the screen at once, before the looper
     * hands on any reply; then lets the reply come, to the screen that is gone.
     */
    fun leaveAtOnce(main: MainActivity, step: () -> Unit) {
        val host = main.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        step()
        host.childFragmentManager.executePendingTransactions()
        host.navController.popBackStack()
        host.childFragmentManager.executePendingTransactions()
        waitFor { main.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        idle(20)
    }
}
