/*
 * Host-activity contract that BaseFragment calls from onStart.
 */
package com.sydaria.android.cgsgomobile.tabs

interface BaseFragmentCallback {
    fun setCurrentFragment(fragment: BaseFragment)

    fun customizeActionBar(hasOptionsMenu: Boolean)
}
