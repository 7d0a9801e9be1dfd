package com.sydaria.android.cgsgomobile.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.children

/**
 * A vertical layout whose first child is its header and whose other children are its content. It
 * starts collapsed; a tap toggles the content and reports the new state to the listener.
 */
class ExpandableLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnExpandListener {
        fun onExpand(expand: Boolean)
    }

    // The JVM setter is renamed so that setOnExpandListener below can be called as a method too.
    @set:JvmName("assignOnExpandListener")
    var onExpandListener: OnExpandListener? = null

    var isExpanded = false
        private set

    init {
        orientation = VERTICAL
        setOnClickListener {
            setExpand(!isExpanded)
            onExpandListener?.onExpand(isExpanded)
        }
    }

    fun setOnExpandListener(listener: OnExpandListener?) {
        onExpandListener = listener
    }

    /**
     * Shows or hides the content without telling the listener.
     */
    fun setExpand(expand: Boolean) {
        isExpanded = expand
        children.drop(1).forEach { it.visibility = if (expand) View.VISIBLE else View.GONE }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        setExpand(isExpanded)
    }
}
