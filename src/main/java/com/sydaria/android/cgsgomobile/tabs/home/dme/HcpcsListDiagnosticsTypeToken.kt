package com.sydaria.android.cgsgomobile.tabs.home.dme

import com.google.gson.reflect.TypeToken

/**
 * The Gson token to use in the [HcpcsListRequestHandler].
 */
class HcpcsListDiagnosticsTypeToken: TypeToken<Map<String, Any>>()
