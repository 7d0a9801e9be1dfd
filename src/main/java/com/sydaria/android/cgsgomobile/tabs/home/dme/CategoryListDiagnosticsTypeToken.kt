package com.sydaria.android.cgsgomobile.tabs.home.dme

import com.google.gson.reflect.TypeToken

/**
 * The Gson token to use in the [CategoryListRequestHandler].
 */
class CategoryListDiagnosticsTypeToken: TypeToken<Map<String, Any>>()
