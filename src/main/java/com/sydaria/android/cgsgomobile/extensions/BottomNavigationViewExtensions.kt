package com.sydaria.android.cgsgomobile.extensions

import android.content.Intent
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Gives every tab graph its own NavHostFragment in containerId, so each tab keeps its back stack.
 * A menu item's id must equal the id of its graph. Only the selected tab's host is attached, and
 * its NavController is published in the returned LiveData. Reselecting a tab pops it to its start.
 */
fun BottomNavigationView.setupWithNavController(
    navGraphIds: List<Int>,
    fragManager: FragmentManager,
    containerId: Int,
    intent: Intent
): LiveData<NavController> {
    val selectedNavController = MutableLiveData<NavController>()

    // Hosts restored with the activity are found again by their tag.
    val hosts = navGraphIds.mapIndexed { index, navGraphId ->
        val tag = "bottomNavigation#$index"
        val host = fragManager.findFragmentByTag(tag) as NavHostFragment?
            ?: NavHostFragment.create(navGraphId).also {
                fragManager.beginTransaction().add(containerId, it, tag).commitNow()
            }
        host.navController.handleDeepLink(intent)
        host.navController.graph.id to host
    }.toMap()

    fun select(host: NavHostFragment) {
        val transaction = fragManager.beginTransaction()
        hosts.values.filter { it != host }.forEach { transaction.detach(it) }
        transaction.attach(host).setPrimaryNavigationFragment(host).commitNow()
        selectedNavController.value = host.navController
    }

    select(hosts[selectedItemId] ?: hosts.values.first())

    setOnItemSelectedListener { item ->
        val host = hosts[item.itemId]
        host?.let { select(it) }
        host != null
    }
    setOnItemReselectedListener { item ->
        hosts[item.itemId]?.navController?.let { it.popBackStack(it.graph.startDestination, false) }
    }

    return selectedNavController
}
