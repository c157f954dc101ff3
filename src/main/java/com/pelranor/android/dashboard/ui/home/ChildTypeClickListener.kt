/*
 * Handles a tap on a second-level merchant type. It commits the parent type the user was browsing
 * as the selected parent and records the tapped view's tag as the selected child type. It leaves
 * only that view checked, then resets the top-merchant selection so the new type starts without
 * one.
 */
package com.pelranor.android.dashboard.ui.home

import android.view.View
import android.widget.CheckedTextView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.pelranor.android.model.MerchantTag

class ChildTypeClickListener(private val tag: MerchantTag,
                             private val layout: ConstraintLayout,
                             private val container: LinearLayout,
                             private val fragment: HomeFragment,
                             private val anchor: View,
                             private val location: IntArray,
                             private val merchantTag: MerchantTag
) : View.OnClickListener {

    override fun onClick(v: View) {
        // preparedParentType is only the parent the user tapped while browsing, and it becomes the
        // selected parent here, once a child is picked.
        fragment.selectedParentType = fragment.preparedParentType
        // The tapped view's tag must hold a MerchantTag, or this cast throws.
        fragment.selectedChildType = v.tag as MerchantTag
        fragment.secondTypeList.forEach {
            it.isChecked = false
        }
        (v as CheckedTextView).isChecked = true

        fragment.currentType = fragment.selectedChildType
        fragment.selectedTopMerchant = null
        fragment.topMerchantList.clear()
    }
}
