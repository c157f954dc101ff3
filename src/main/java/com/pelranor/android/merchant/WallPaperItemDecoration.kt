/*
 * Pads items alternately: even positions get dp8 on the left and dp4 on the right, odd positions
 * the reverse, and every item dp4 above and below.
 */
package com.pelranor.android.merchant

import android.graphics.Rect

import androidx.recyclerview.widget.RecyclerView

class WallPaperItemDecoration(private val dp8: Int,
                              private val dp4: Int): RecyclerView.ItemDecoration() {
  override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
    if (itemPosition % 2 == 0) {
      outRect.left = dp8
      outRect.right = dp4
    } else {
      outRect.left = dp4
      outRect.right = dp8
    }
    outRect.top = dp4
    outRect.bottom = dp4
  }
}
