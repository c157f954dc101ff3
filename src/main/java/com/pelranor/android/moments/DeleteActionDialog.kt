/*
 * Builds a bottom sheet in code, with no layout file, that asks the user to confirm deleting one
 * moment. The sheet has a title, a red delete row, a thin divider, a cancel row and a blank spacer
 * at the bottom. Tapping delete closes the sheet and then hands the moment to the optional
 * callback. Tapping cancel only closes the sheet.
 */
package com.pelranor.android.moments

import android.graphics.Color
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
import com.pelranor.android.model.Moment

/**
 * When onClickDelete is null, the delete row only closes the sheet and nothing is deleted.
 */
class DeleteActionDialog(private val moment: Moment, private val onClickDelete: ((Moment) -> Unit)? = null) : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return generateView()
    }

    private fun generateView(): View? {
        // The 16dp padding is converted once to pixels and reused on every side of the three text
        // rows.
        val padding = ConvertUtils.dp2px(16F)
        val dialogView: LinearLayout = LinearLayout(context)
        // The rows stack top to bottom in the order they are added.
        dialogView.orientation = LinearLayout.VERTICAL
        val titleTextView: TextView = TextView(context)
        titleTextView.setText(R.string.title_delete_confirm)
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP , 18F)
        titleTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        titleTextView.setPadding(padding, padding, padding, padding)
        dialogView.addView(titleTextView)
        val deleteTextView: TextView = TextView(context)
        deleteTextView.text = getString(R.string.action_delete)
        deleteTextView.setTextColor(Color.RED)
        deleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP , 16F)
        deleteTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        deleteTextView.setPadding(padding, padding, padding, padding)
        deleteTextView.isFocusable = true
        deleteTextView.isClickable = true
        // Resolves the theme's selectableItemBackground to a drawable resource id, so the
        // clickable row shows pressed feedback; passing true resolves references so resourceId is
        // usable.
        val outValue: TypedValue = TypedValue()
        deleteTextView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        deleteTextView.setBackgroundResource(outValue.resourceId)
        deleteTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The sheet is dismissed first, then the callback receives the same moment the
                // dialog was built with.
                dismiss()
                onClickDelete?.invoke(moment)
            }
        })
        dialogView.addView(deleteTextView)
        // context!! throws if the fragment is not attached; this view is built from onCreateView,
        // while a context is present.
        val lineView: View = View(context!!)
        lineView.setBackgroundResource(R.color.line_color)
        // The divider spans the full width and is 0.7dp tall, with its colour coming from the
        // line_color resource.
        lineView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(0.7F))
        dialogView.addView(lineView)
        val dismissTextView: TextView = TextView(context)
        dismissTextView.text = getString(R.string.action_cancel)
        dismissTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP , 16F)
        dismissTextView.setTextColor(Color.BLACK)
        dismissTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        dismissTextView.setPadding(padding, padding, padding, padding)
        dismissTextView.isFocusable = true
        dismissTextView.isClickable = true
        val dismissValue: TypedValue = TypedValue()
        dismissTextView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, dismissValue, true)
        dismissTextView.setBackgroundResource(dismissValue.resourceId)
        dismissTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Cancel closes the sheet without calling onClickDelete.
                dismiss()
            }
        })
        dialogView.addView(dismissTextView)
        // An empty 16dp view keeps the cancel row off the bottom edge of the sheet.
        val spacerView: View = View(context!!)
        spacerView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(16F))
        dialogView.addView(spacerView)
        return dialogView
    }
}
