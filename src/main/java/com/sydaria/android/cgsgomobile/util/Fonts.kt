/*
 * Loads two Typefaces from bundled OTF assets into global fields. init must run before either
 * field is read, or access throws UninitializedPropertyAccessException.
 */
package com.sydaria.android.cgsgomobile.util

import android.content.res.AssetManager
import android.graphics.Typeface

object Fonts {

    lateinit var bryantProMedium: Typeface
    lateinit var bryantProRegular: Typeface

    fun init(am: AssetManager) {
        bryantProMedium = Typeface.createFromAsset(am, "fonts/bryant_pro_medium" +
                ".otf")
        bryantProRegular = Typeface.createFromAsset(am, "fonts/bryant_pro_regular" +
                ".otf")
    }

}
