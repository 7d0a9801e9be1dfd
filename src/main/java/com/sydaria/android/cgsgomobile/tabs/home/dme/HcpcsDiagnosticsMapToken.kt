package com.sydaria.android.cgsgomobile.tabs.home.dme

import com.google.gson.reflect.TypeToken

/** For use by com.google.gson Object mapping (JSON > Data Object)  */
class HcpcsDiagnosticsMapToken : TypeToken<Map<String?, Any?>?>()
