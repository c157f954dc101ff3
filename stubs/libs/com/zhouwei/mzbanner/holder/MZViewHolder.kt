// Stand-in for MZBannerView: com.zhouwei.mzbanner.holder.MZViewHolder and MZHolderCreator.
// A holder makes one page's view and binds the page's item to it.
package com.zhouwei.mzbanner.holder

import android.content.Context
import android.view.View

interface MZViewHolder<T> {
    fun createView(context: Context?): View
    fun onBind(context: Context?, position: Int, data: T)
}

fun interface MZHolderCreator<VH : MZViewHolder<*>> {
    fun createViewHolder(): VH
}
