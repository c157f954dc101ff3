/*
 * Adds a 2 dp gap below each item in the RecyclerView, converted to pixels for the screen density.
 */
package com.pelranor.android.dashboard.ui.follow

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils

class MomentItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        outRect.bottom = ConvertUtils.dp2px(2f)
    }
}
