/*
 * Stores the application as a static context when the process starts and loads the app's fonts
 * from assets before any screen runs.
 */
package com.sydaria.android.cgsgomobile

import android.app.Application
import android.content.Context
import com.sydaria.android.cgsgomobile.util.Fonts

class CGSMedicareApplication : Application() {
    companion object {
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        CGSMedicareApplication.context = this

        Fonts.init(assets)
    }
}
