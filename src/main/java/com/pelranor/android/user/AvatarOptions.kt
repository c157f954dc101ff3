package com.pelranor.android.user

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.ConvertUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelranor.android.R

/**
 * Bottom sheet built in code: take a photo (fromCamera = true), choose from the album (false) or
 * cancel. Each choice dismisses the sheet first.
 */
class AvatarOptions(private val onChoose: (fromCamera: Boolean) -> Unit) : BottomSheetDialogFragment() {

    // The system re-creates a showing sheet (rotation, process restore) with this constructor; its
    // choices then only dismiss it.
    constructor() : this({})

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(row(R.string.action_take_photo) { onChoose(true) })
            addView(row(R.string.action_choose_album) { onChoose(false) })
            addView(row(R.string.action_cancel) {})
        }
    }

    private fun row(text: Int, action: () -> Unit) = TextView(context).apply {
        val padding = ConvertUtils.dp2px(16F)
        setText(text)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        gravity = Gravity.CENTER
        setPadding(padding, padding, padding, padding)
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
        setOnClickListener {
            dismiss()
            action()
        }
    }
}
