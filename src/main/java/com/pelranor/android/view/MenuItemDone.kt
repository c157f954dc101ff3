/*
 * A toolbar action view: a FrameLayout holding one white 16 sp TextView that shows the done label
 * on the menu_save_bg background. Both constructors build the same child, so a view made in code
 * looks the same as one inflated from XML, and any change has to be made in both.
 */
package com.pelranor.android.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.TextView
import com.blankj.utilcode.util.ConvertUtils
import com.pelranor.android.R

class MenuItemDone : FrameLayout {

    constructor(context: Context) : super(context) {
        val textView = TextView(context)
        textView.setBackgroundResource(R.drawable.menu_save_bg)
        textView.setText(R.string.action_done)
        textView.setTextColor(Color.WHITE)
        // An SP size scales with the user's font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f)
        val layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        // The horizontal padding is 12 dp and the vertical padding is 4 dp. The end margin reuses
        // the 12 dp value so the label keeps clear of the frame's end edge.
        val padding = ConvertUtils.dp2px(12f)
        val verticalPadding = ConvertUtils.dp2px(4f)
        textView.setPadding(padding, verticalPadding, padding, verticalPadding)
        layoutParams.marginEnd = padding
        textView.layoutParams = layoutParams
        addView(textView)
    }
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        val textView = TextView(context)
        textView.setBackgroundResource(R.drawable.menu_save_bg)
        textView.setText(R.string.action_done)
        textView.setTextColor(Color.WHITE)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f)
        val layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        val padding = ConvertUtils.dp2px(12f)
        val verticalPadding = ConvertUtils.dp2px(4f)
        textView.setPadding(padding, verticalPadding, padding, verticalPadding)
        layoutParams.marginEnd = padding
        textView.layoutParams = layoutParams
        addView(textView)
    }

}
