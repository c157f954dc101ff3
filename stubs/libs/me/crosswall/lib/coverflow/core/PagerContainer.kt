// Stand-in for Android-Coverflow: me.crosswall.lib.coverflow.core.PagerContainer, a FrameLayout around an
// androidx ViewPager (its child) that lets the side pages show beside the pager and takes touches there
// for the pager.
package me.crosswall.lib.coverflow.core

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager

class PagerContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        clipChildren = false
    }

    /** Overlap: the pages are drawn past the pager's bounds, over each other. */
    fun setOverlapEnabled(enabled: Boolean) {
        clipChildren = !enabled
        (0 until childCount).map { getChildAt(it) }.filterIsInstance<ViewPager>().forEach { it.clipChildren = !enabled }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val pager = (0 until childCount).map { getChildAt(it) }.firstOrNull { it is ViewPager } ?: return false
        event.offsetLocation(-pager.left.toFloat(), -pager.top.toFloat())
        return pager.dispatchTouchEvent(event)
    }
}
