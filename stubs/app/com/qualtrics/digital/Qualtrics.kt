// Stand-in for the Qualtrics survey SDK (com.qualtrics.digital), which no registry here serves.
// A plain stand-in: it reaches no survey service. Only the members the app calls exist.
package com.qualtrics.digital

import android.app.Activity
import android.content.Context

class Qualtrics private constructor() {

    // The intercepts evaluateProject reports, by name. Empty unless a caller adds some.
    val intercepts = mutableMapOf<String, InterceptResult>()

    // The name of the last intercept displayed, or null before any.
    var displayedIntercept: String? = null
        private set

    fun setLogLevel(level: QualtricsLogLevel) {}

    fun initializeProject(brandId: String, projectId: String, context: Context) {}

    fun evaluateProject(callback: (Map<String, InterceptResult>) -> Unit) {
        callback(intercepts.toMap())
    }

    fun displayIntercept(activity: Activity, interceptName: String) {
        displayedIntercept = interceptName
    }

    companion object {
        private val shared = Qualtrics()

        fun instance(): Qualtrics = shared
    }
}

class InterceptResult(private val passed: Boolean) {
    fun passed(): Boolean = passed
}

enum class QualtricsLogLevel { INFO }
