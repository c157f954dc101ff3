package com.pelranor.android.dashboard.ui.notifications

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The comment part of a comment notice row. It holds no data of its own; updateView redraws it
 * when its row is bound.
 */
class CommentItemView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun updateView() {
        invalidate()
    }
}
