/*
 * A toolbar action view: a FrameLayout wrapping a single white 16 sp TextView with the publish
 * label on the menu_save_bg background. The two constructors differ only in whether attributes are
 * passed on, and they must stay in step because each one builds the label separately.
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

class MenuItemPublish : FrameLayout {

    constructor(context: Context) : super(context) {
        val textView = TextView(context)
        textView.setBackgroundResource(R.drawable.menu_save_bg)
        textView.setText(R.string.action_publish)
        textView.setTextColor(Color.WHITE)
        // Because the size is in SP units, the label follows the system font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f)
        val layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        // The end margin reuses the 12 dp horizontal padding, which keeps the label the same
        // distance from the end of the frame as its text sits inside the background.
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
        textView.setText(R.string.action_publish)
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
