/*
 * Toggles the merchant type panel. When typeContainer is hidden, it shows it, re-checks the
 * first-level view matching selectedParentType and shows that parent's second-level container. On
 * the very first open it also builds one CheckedTextView per entry in typeList. When the panel is
 * visible it calls hideAllTypeView instead.
 */
package com.pelranor.android.dashboard.ui.home

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children

import com.pelranor.android.R
import com.pelranor.android.model.MerchantTag

class TypeViewClickListener(private val fragment: HomeFragment) : View.OnClickListener {

    override fun onClick(v: View) {

        // The info window is hidden only when no top merchant is selected.
        if (fragment.selectedTopMerchant == null) {
            fragment.hideInfoWindow()
        }

        // 当前显示状态为隐藏
        if (fragment.requireView().findViewById<LinearLayout>(R.id.typeContainer).visibility == View.GONE) {
            fragment.requireView().findViewById<LinearLayout>(R.id.typeContainer).visibility = View.VISIBLE

            fragment.firstTypeList.forEach {
                it.isChecked = false
            }
            // Parents are matched by businessTagId here. On the first open firstTypeList is still
            // empty, so nothing is found and the build loop below sets the checks instead.
            fragment.firstTypeList.find {
                (it.tag as MerchantTag).businessTagId == fragment.selectedParentType.businessTagId
            }?.let {
                it.isChecked = true
                // With no second-level container registered for this parent, child handling is
                // skipped.
                val layout = fragment.secondTypeContainerMap[it] ?: return@let
                layout.visibility = View.VISIBLE
                // An empty container means its children were never built. Otherwise only their
                // checks are synced by id, so a null selectedChildType leaves every child
                // unchecked.
                if (layout.childCount == 0) {
                    fragment.showChildType(it, it.tag as MerchantTag)
                } else {
                    layout.children.forEach {
                        (it as CheckedTextView).isChecked = fragment.selectedChildType?.businessTagId == (it.tag as MerchantTag).businessTagId
                    }
                }
            }

            // 第一次打开 需要更新一级列表
            if (fragment.requireView().findViewById<LinearLayout>(R.id.typeContainer).childCount == 0) {
                fragment.typeList.forEach { merchantTag ->
                    val typeContainer = fragment.requireView().findViewById<LinearLayout>(R.id.typeContainer)
                    val typeView = CheckedTextView(fragment.requireContext())
                    val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Padding is left dp16, top half of dp12, right three times dp8 and bottom
                    // dp12. With 16, 12 and 8 px this gives (16, 6, 24, 12).
                    typeView.setPadding(fragment.dp16, fragment.dp12 / 2, fragment.dp8 * 3, fragment.dp12)
                    layoutParams.setMargins(0, fragment.dp8, 0, 0)
                    typeView.layoutParams = layoutParams
                    typeView.gravity = Gravity.CENTER
                    typeView.text = merchantTag.name
                    typeView.tag = merchantTag
                    typeView.setBackgroundResource(R.drawable.parent_bg)
                    // This uses MerchantTag equality, whereas the reopen path matches by
                    // businessTagId.
                    typeView.isChecked = merchantTag == fragment.selectedParentType
                    typeView.setTextColor(ResourcesCompat.getColorStateList(typeView.resources, R.color.merchant_type_color, null))

                    typeView.setOnClickListener { v ->
                        fragment.firstTypeList.forEach {
                            it.isChecked = false
                        }
                        (v as CheckedTextView).isChecked = true

                        // Tapping a parent only prepares it; selectedParentType changes when a
                        // child is tapped.
                        fragment.preparedParentType = v.tag as MerchantTag
                        fragment.showChildType(v, v.tag as MerchantTag)
                    }

                    fragment.firstTypeList.add(typeView)

                    if (fragment.selectedParentType == merchantTag) {
                        // The call is posted so showChildType runs after typeView has been added
                        // to typeContainer below.
                        typeView.post {
                            fragment.showChildType(typeView, merchantTag)
                        }
                    }

                    typeContainer.addView(typeView)
                }
            }
        } else {
            // When the panel is already visible, a tap hides all type views.
            fragment.hideAllTypeView()
        }
    }
}
