/*
 * Shows the splash layout for one second, then passes the incoming "deeplink" and "externalUrl"
 * extras to CPTActivity under MainActivity's extra keys, and finishes.
 */
package com.sydaria.android.cgsgomobile

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.sydaria.android.cgsgomobile.extensions.fadeBundle

class SplashActivity : AppCompatActivity() {
	/**
	 * Overwritten in onCreate; getStringExtra yields null when the launching intent lacks the key.
	 */
	private var deeplink: String? = ""
	private var externalUrl: String? = ""

	companion object {
		const val DELAY_MILLIS = 1000L
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_splash)

		deeplink = intent.getStringExtra("deeplink")
		externalUrl = intent.getStringExtra("externalUrl")

		// The posted exitSplash runs once after DELAY_MILLIS, which is 1000 ms.
		Handler().postDelayed({
			exitSplash()
		}, DELAY_MILLIS)
	}

	private fun exitSplash() {
		val intent = Intent(this, CPTActivity::class.java)
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		intent.putExtra(MainActivity.EXTRA_DEEPLINK, deeplink)
		intent.putExtra(MainActivity.EXTRA_EXTERNAL_URL, externalUrl)
		startActivity(intent, fadeBundle(this))

		finish()
	}
}
