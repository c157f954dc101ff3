// Stand-in for Android-Coverflow: me.crosswall.lib.coverflow.CoverFlow and its Builder, on an androidx
// ViewPager. build() sets the pager's page margin and a PageTransformer that shrinks the side pages by
// `scale` (at one page away) and pulls them `spaceSize` px toward the centre page.
package me.crosswall.lib.coverflow

import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.min

class CoverFlow private constructor() {
    class Builder {
        private var viewPager: ViewPager? = null
        private var pagerMargin = 0f
        private var scale = 0f
        private var spaceSize = 0f

        fun with(viewPager: ViewPager) = apply { this.viewPager = viewPager }
        fun pagerMargin(margin: Float) = apply { pagerMargin = margin }
        fun scale(scale: Float) = apply { this.scale = scale }
        fun spaceSize(size: Float) = apply { spaceSize = size }

        fun build(): CoverFlow {
            val pager = checkNotNull(viewPager) { "CoverFlow.Builder needs with(viewPager)" }
            pager.pageMargin = pagerMargin.toInt()
            pager.setPageTransformer(false) { page, position ->
                val shrink = 1 - scale * min(1f, abs(position))
                page.scaleX = shrink
                page.scaleY = shrink
                page.translationX = -position * spaceSize
            }
            return CoverFlow()
        }
    }
}
