/*
 * Shows a bundled HTML page with accept and decline buttons and records the choice as
 * "cpt_accepted" in the "CGS" preferences. Accepting forwards this activity's intent extras, such
 * as a deeplink or external URL, to MainActivity with a fade transition. Either choice then
 * finishes this screen.
 */
package com.sydaria.android.cgsgomobile

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.sydaria.android.cgsgomobile.extensions.fadeBundle
import com.google.firebase.analytics.FirebaseAnalytics

class CPTActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_cpt)

		val webView = findViewById<WebView>(R.id.webview)
		webView.setBackgroundColor(Color.TRANSPARENT)
		// Loads from the APK's assets folder, so no network is needed.
		webView.loadUrl("file:///android_asset/cpt.html")

		findViewById<Button>(R.id.btn_accept).setOnClickListener {
			onAccept()
		}

		findViewById<Button>(R.id.btn_decline).setOnClickListener {
			onDecline()
		}
	}

	override fun onResume() {
		super.onResume()
		val bundle = Bundle().apply {
			putString(FirebaseAnalytics.Param.SCREEN_NAME, "CPT")
			putString(FirebaseAnalytics.Param.SCREEN_CLASS, this@CPTActivity::class.java.simpleName)
		}
		FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
	}

	private fun onAccept() {
		with (getSharedPreferences("CGS", MODE_PRIVATE).edit()) {
			putBoolean("cpt_accepted", true)
			// commit writes synchronously, so the flag is stored before MainActivity is started.
			commit()
		}

		val intent = Intent(this, MainActivity::class.java)
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		// Copies every extra from the launching intent so MainActivity's handleIntent can read the
		// deeplink and external URL keys.
		intent.putExtras(this.intent)
		startActivity(intent, fadeBundle(this))

		finish()
	}

	private fun onDecline() {
		with (getSharedPreferences("CGS", MODE_PRIVATE).edit()) {
			putBoolean("cpt_accepted", false)
			commit()
		}

		finish()
	}
}
