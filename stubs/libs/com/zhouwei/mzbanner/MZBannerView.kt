// Stand-in for MZBannerView: com.zhouwei.mzbanner.MZBannerView, a banner of pages on an androidx ViewPager
// (its only child); each page is made by a holder from the MZHolderCreator.
package com.zhouwei.mzbanner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zhouwei.mzbanner.holder.MZHolderCreator
import com.zhouwei.mzbanner.holder.MZViewHolder

class MZBannerView<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val viewPager = ViewPager(context).apply { id = View.generateViewId() }

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * This pager has exactly datas.size pages and nothing scrolls by itself. The library's banner,
     * by default, pads its page count so it can loop and plays the pages after start().
     */
    fun setPages(datas: List<T>, creator: MZHolderCreator<MZViewHolder<T>>) {
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount() = datas.size
            override fun isViewFromObject(view: View, item: Any) = view === item

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val holder = creator.createViewHolder()
                val page = holder.createView(container.context)
                holder.onBind(container.context, position, datas[position])
                container.addView(page)
                return page
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
            }
        }
    }

    fun addPageChangeLisnter(listener: ViewPager.OnPageChangeListener) = viewPager.addOnPageChangeListener(listener)
}
