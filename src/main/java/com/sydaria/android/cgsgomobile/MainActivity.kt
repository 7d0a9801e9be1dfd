/*
 * Hosts the bottom-navigation tabs and routes notification extras to a jurisdiction and screen. On
 * a fresh start onCreate builds the tabs. After recreation, onRestoreInstanceState builds them
 * instead. The LiveData holding the selected tab's NavController drives the action bar, Up
 * navigation and deeplink navigation. Fragments report themselves through setCurrentFragment, and
 * the current fragment gets first say over the back button. Notification permission and the
 * messaging token are requested on every creation.
 */
package com.sydaria.android.cgsgomobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.LiveData
import androidx.navigation.NavController
import androidx.navigation.ui.setupActionBarWithNavController
import com.sydaria.android.cgsgomobile.api.RESTClient
import com.sydaria.android.cgsgomobile.extensions.setupWithNavController
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.sydaria.android.cgsgomobile.tabs.BaseFragmentCallback
import com.sydaria.android.cgsgomobile.util.Fonts
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.qualtrics.digital.Qualtrics
import com.qualtrics.digital.QualtricsLogLevel

class MainActivity : AppCompatActivity(), BaseFragmentCallback {

	companion object {
		/**
		 * Intent extra keys shared with SplashActivity, CPTActivity and the messaging service. The
		 * deeplink value is slash-separated, with the jurisdiction first and the screen second.
		 */
		const val EXTRA_DEEPLINK = "EXTRA_DEEPLINK"
		const val EXTRA_EXTERNAL_URL = "EXTRA_EXTERNAL_URL"
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)

		// Qualtrics Initialization
		Qualtrics.instance().setLogLevel(QualtricsLogLevel.INFO)
		Qualtrics.instance().initializeProject(
			"QUALTRICS_BRAND_ID",
			"QUALTRICS_PROJECT_ID",
			this
		)

		// After recreation the bar is built in onRestoreInstanceState instead, which runs once the
		// views have their saved state back.
		if (savedInstanceState == null) {
			setupBottomNavigationBar()
		}

		askNotificationPermission()
		setupFirebaseMessaging()

		// Only a new start follows its intent; a recreated activity would open its link again.
		if (savedInstanceState == null) {
			handleIntent()
		}
	}

	override fun onRestoreInstanceState(savedInstanceState: Bundle) {
		super.onRestoreInstanceState(savedInstanceState)
		setupBottomNavigationBar()
	}

	override fun onSupportNavigateUp(): Boolean {
		// Delegates Up to the selected tab's controller, and returns false if no tab setup has run
		// yet or the LiveData holds no value.
		return _currentNavController?.value?.navigateUp() ?: false
	}

	override fun onBackPressed() {
		// The current fragment can consume the press by returning true; only otherwise does the
		// default back handling run.
		if (_currentFragment.overrideBackButton()) {
			return
		}

		super.onBackPressed()
	}

	/**
	 * Assigned by fragments through setCurrentFragment and read by onBackPressed.
	 */
	private lateinit var _currentFragment: BaseFragment
	/**
	 * Null until setupBottomNavigationBar stores the LiveData returned by the tab setup.
	 */
	private var _currentNavController: LiveData<NavController>? = null

	/**
	 * Declared as a field initializer because result launchers must be registered before the
	 * activity is started. The callback ignores the result.
	 */
	private val requestPermissionLauncher = registerForActivityResult(
		ActivityResultContracts.RequestPermission()
	) {}

	/**
	 * Restyles the toolbar title, found as the first TextView child, each time the observed
	 * controller changes.
	 */
	override fun customizeActionBar(hasOptionsMenu: Boolean) {
		val actionBar = findViewById<Toolbar>(R.id.action_bar)
		val title = actionBar.children.first { v -> v is TextView } as TextView

		title.apply {
			// Shrinks the font for longer titles. A 20-character title gets 16sp, a 30-character
			// one gets 10sp, and 16 characters or fewer get 22sp.
			textSize = when {
				text.length > 29 -> 10f
				text.length > 24 -> 13f
				text.length > 16 -> 16f
				else -> 22f
			}
			setTextColor(Color.WHITE)
			gravity = Gravity.CENTER
			textAlignment = TextView.TEXT_ALIGNMENT_CENTER
			typeface = Fonts.bryantProMedium

			val typedValue = TypedValue()
			// The layout change applies only when the theme resolves actionBarSize.
			if (theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
				layoutParams = (layoutParams as Toolbar.LayoutParams).apply {
					// Converts 4dp of left padding to pixels, for example 12 px at density 3.
					setPadding((resources.displayMetrics.density * 4).toInt(), 0, 0, 0)
					width = Toolbar.LayoutParams.WRAP_CONTENT
				}
			}
		}

		// Asks for a new layout pass so the changed text size and layout params take effect.
		actionBar.requestLayout()
	}

	override fun setCurrentFragment(fragment: BaseFragment) {
		_currentFragment = fragment
	}

	private fun askNotificationPermission() {
		// This is only necessary for API level >= 33 (TIRAMISU)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Granted permission and the rationale case both do nothing here; only the remaining
			// case launches the system prompt.
			if (ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.POST_NOTIFICATIONS
				) == PackageManager.PERMISSION_GRANTED
			) {
				// FCM SDK (and your app) can post notifications.
			} else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
			} else {
				// Directly ask for the permission
				requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
			}
		}
	}

	private fun setupFirebaseMessaging() {
		// Analytics collection is switched on at each creation, before the token request.
		FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)

		// The token arrives asynchronously on the listener. A failed task is only logged under the
		// tag CGS.
		FirebaseMessaging.getInstance().token.addOnCompleteListener(
			OnCompleteListener { task ->
				if (!task.isSuccessful) {
					Log.w("CGS", "Fetching FCM registration token failed", task.exception)
					return@OnCompleteListener
				}

				// Get new FCM registration token
				val token = task.result
			}
		)
	}

	private fun setupBottomNavigationBar() {
		val bottomNavigationView: BottomNavigationView = findViewById(R.id.bottom_nav)

		// The four navigation graphs handed to setupWithNavController together with the activity's
		// intent.
		val navGraphIds = listOf(
			R.navigation.home_navigation,
			R.navigation.about_navigation,
			R.navigation.cgs_medicare_navigation,
			R.navigation.cms_news_navigation
		)

		val controller = bottomNavigationView.setupWithNavController(
			navGraphIds = navGraphIds,
			fragManager = supportFragmentManager,
			containerId = R.id.nav_host_container,
			intent = intent
		)
		// Each time the selected controller changes, the action bar is bound to it and then
		// restyled to match the new title.
		controller.observe(this) { navController ->
			setupActionBarWithNavController(navController)
			customizeActionBar(false)
		}
		// Stored so that handleIntent and onSupportNavigateUp can read the current controller. Its
		// value can still be null if the LiveData has not been set yet.
		_currentNavController = controller
	}

	private fun handleIntent() {
		// Either extra may be absent or empty. A non-empty deeplink takes precedence, and the
		// external URL is then ignored.
		val deeplink = intent.getStringExtra(EXTRA_DEEPLINK)
		val externalUrl = intent.getStringExtra(EXTRA_EXTERNAL_URL)

		if (deeplink != null && deeplink.isNotEmpty()) {
			val navController = _currentNavController?.value
			// For "J15-PartB/Calendar of Events" the segments are "J15-PartB" and "Calendar of
			// Events".
			val deeplinkSegments = deeplink.split("/")

			// The first segment sets the REST client's jurisdiction. An unknown first segment
			// leaves the jurisdiction unchanged.
			when (deeplinkSegments.getOrElse(0, { "" })) {
				"J15-HHH" -> RESTClient.selectedJurisdiction = RESTClient.Jurisdiction.J15_HHH
				"J15-PartA" -> RESTClient.selectedJurisdiction = RESTClient.Jurisdiction.J15_PART_A
				"J15-PartB" -> RESTClient.selectedJurisdiction = RESTClient.Jurisdiction.J15_PART_B
				"DME-JB" -> RESTClient.selectedJurisdiction = RESTClient.Jurisdiction.JB_DME
				"DME-JC" -> RESTClient.selectedJurisdiction = RESTClient.Jurisdiction.JC_DME
			}

			// Navigates to the matching home screen: the three J15 codes share one action and the
			// two DME codes share another. With a null controller no navigation happens, but the
			// jurisdiction is still set.
			when (deeplinkSegments.getOrElse(0, { "" })) {
				"J15-HHH",
				"J15-PartA",
				"J15-PartB" -> {
					navController?.navigate(R.id.action_navigate_to_j15_home)
				}
				"DME-JB",
				"DME-JC" -> {
					navController?.navigate(R.id.action_navigate_to_dme_home)
				}
			}

			// An optional second segment picks a screen after the home screen. A missing segment
			// becomes an empty string and matches nothing.
			when (deeplinkSegments.getOrElse(1, { "" })) {
				"Calendar of Events" -> {
					navController?.navigate(R.id.action_navigate_to_calendar_of_events)
				}
			}
		} else if (externalUrl != null && externalUrl.isNotEmpty()) {
			// Opens a non-empty external URL with whichever app handles ACTION_VIEW for it.
			val i = Intent(Intent.ACTION_VIEW)
			i.data = Uri.parse(externalUrl)
			startActivity(i)
		}
	}
}
