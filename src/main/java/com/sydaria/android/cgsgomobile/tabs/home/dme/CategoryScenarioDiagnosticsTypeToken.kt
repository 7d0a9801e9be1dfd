package com.sydaria.android.cgsgomobile.tabs.home.dme

import com.google.gson.reflect.TypeToken

/**
 * The Gson token for the second request made when a HCPCS code is selected in the [DMEAMEFragment].
 */
class CategoryScenarioDiagnosticsTypeToken: TypeToken<Map<String, Any>>()
