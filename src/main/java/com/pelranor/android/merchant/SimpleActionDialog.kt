/*
 * Builds a bottom sheet entirely in code: an optional centred title, then one tappable row per
 * label/action pair, with a thin divider between rows and a spacer below the last one. The pairs
 * passed to the constructor are copied into itemList during init, and generateView turns them into
 * rows in the same order. Tapping a row closes the sheet and then runs that row's action. The
 * no-argument constructor yields a sheet with no rows.
 */
package com.pelranor.android.merchant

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

class SimpleActionDialog(private val title: String? = null, vararg items: Pair<String, (() -> Unit)?>) : BottomSheetDialogFragment() {

    /**
     * Display order equals argument order; a pair with a null action gives a row that only closes
     * the sheet.
     */
    private val itemList = arrayListOf<Pair<String, (() -> Unit)?>>()

    /**
     * The message is used as the title, and the two actions become the first and second rows.
     */
    constructor(message: String?, leftAction: Pair<String, (() -> Unit)?>, rightAction: Pair<String, (() -> Unit)?>) :
            this(message, *arrayOf(leftAction, rightAction))

    // The system re-creates a showing sheet (rotation, process restore) with this constructor; it
    // then has no rows.
    constructor() : this(null)

    init {
        for (item in items) {
            itemList.add(item)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return generateView()
    }

    private fun generateView(): View {
        // Padding is given in dp and converted to pixels so rows keep the same physical size on
        // every screen density.
        val horizontalPadding = ConvertUtils.dp2px(16.0F)
        val verticalPadding = ConvertUtils.dp2px(16.0F)
        val ctx = context
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL

            if (title != null) {
                addView(TextView(ctx).apply {
                    text = title
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F)
                    gravity = Gravity.CENTER
                    setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
                })
            }

            for (item in itemList) {
                addView(TextView(ctx).apply {
                    text = item.first
                    setTextColor(Color.BLACK)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F)
                    gravity = Gravity.CENTER
                    setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
                    isFocusable = true
                    isClickable = true

                    // The theme's selectableItemBackground is resolved to a resource id, so each
                    // row shows the platform's pressed feedback.
                    val outValue = TypedValue()
                    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                    setBackgroundResource(outValue.resourceId)

                    // The sheet is dismissed before the action runs, so the action is invoked
                    // while the sheet is already closing.
                    setOnClickListener {
                        dismiss()
                        item.second?.invoke()
                    }
                })

                val divider = View(ctx!!)
                divider.setBackgroundResource(R.color.line_color)
                val dividerHeight = ConvertUtils.dp2px(0.7F)
                divider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight)
                addView(divider)
            }

            // Each row is followed by its own divider, so this removes the last child, which is
            // the divider after the final row. For example, a title and two rows give five
            // children, and index 4 is removed.
            removeViews(childCount - 1, 1)
            // A 16dp blank view takes the last divider's place, leaving space below the final row.
            addView(View(ctx!!).apply {
                val spacerHeight = ConvertUtils.dp2px(16.0F)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacerHeight)
            })
        }
    }
}
