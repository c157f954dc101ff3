/*
 * Shows a wrapping flex row of thumbnails that Glide loads from URL strings. Assigning images
 * calls refresh, which hides the view when the list is empty; otherwise it renders, deferring the
 * first render with post until layout has given a width and caching that width in viewWidth.
 * render draws one image large, optionally framed with a centered play icon, or draws several
 * images as square thirds. Each image stores its position and URL as tags, and its click handler
 * reads them back to call clickListener.
 */
package com.pelranor.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.pelranor.android.R

class PictureGridView : FlexboxLayout {
    /**
     * The value -1 means the width is not yet known. It is computed once and reused by later
     * refreshes.
     */
    private var viewWidth: Int = -1
    private var videoIconWidth: Int = ConvertUtils.dp2px(48f)
    var images: List<String> = ArrayList()
        set(value) {
            field = value
            refresh()
        }
    /**
     * Set this flag before assigning images, because changing it alone does not re-render.
     */
    var showVideoIcon:Boolean = false
    /**
     * Clicks are ignored until this is assigned, because every handler checks isInitialized first.
     */
    lateinit var clickListener: (v: View, url: String, index: Int) -> Unit

    constructor(context: Context) : super(context) {
        justifyContent = JustifyContent.FLEX_START
        alignItems = AlignItems.CENTER
        flexWrap = FlexWrap.WRAP
        // The divider_1 drawable is drawn only between items.
        setShowDivider(SHOW_DIVIDER_MIDDLE)
        setDividerDrawable(resources.getDrawable(R.drawable.divider_1,null))
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        justifyContent = JustifyContent.FLEX_START
        alignItems = AlignItems.CENTER
        flexWrap = FlexWrap.WRAP
        setShowDivider(SHOW_DIVIDER_MIDDLE)
        setDividerDrawable(resources.getDrawable(R.drawable.divider_1,null))
    }

    private fun refresh() {
        // Children are cleared before the empty check, so an empty list leaves no stale
        // thumbnails.
        removeAllViews()
        if (images.isEmpty()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        if (viewWidth == -1) {
            // The width is only known once the view has been laid out
            post {
                // Two dp is subtracted from each side. For example, a width of 1080 px at density
                // 3 gives 1080 - 6 * 2 = 1068.
                viewWidth = width - ConvertUtils.dp2px(2f) * 2
                render()
            }
        } else {
            render()
        }
    }

    private fun render() {
        // Clearing again stops duplicates when several posted renders run for successive image
        // lists.
        removeAllViews()
        // With viewWidth 1068, one image is 1068/5*3 = 639 wide and 958 tall. The video frame is
        // the full 1068 wide and 1068/8*5 = 665 tall.
        if (images.size == 1) {
            var parent: ViewGroup = this
            if(showVideoIcon) {
                parent = FrameLayout(context)
                parent.layoutParams = LayoutParams(viewWidth, viewWidth / 8 * 5)
                addView(parent)
            }
            val img = ImageView(context)
            val width = viewWidth / 5 * 3
            img.layoutParams = when (parent) {
                is FlexboxLayout -> LayoutParams(width, width * 3 / 2)
                else -> FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
            img.setTag(R.id.position, 0)
            img.setTag(R.id.url, images[0])
            img.setBackgroundResource(R.drawable.image_round_corner_4)
            // Together with the round-corner background, this clips the image to rounded corners.
            img.clipToOutline = true
            parent.addView(img)
            Glide.with(this@PictureGridView).load(images[0])
                .placeholder(R.drawable.img_default)
                .centerCrop()
                .into(img)
            img.setOnClickListener {
                if (this@PictureGridView::clickListener.isInitialized) {
                    clickListener(
                        it, it.getTag(R.id.url) as String, it.getTag(R.id.position) as Int
                    )
                }
            }
            img.transitionName = "0"

            if (showVideoIcon) {
                val play = ImageView(context)
                play.layoutParams = FrameLayout.LayoutParams(videoIconWidth, videoIconWidth, Gravity.CENTER)
                play.setImageResource(R.drawable.play)
                // The play icon does not consume touches, so taps reach the image underneath it.
                play.isFocusable = false
                play.isClickable = false
                parent.addView(play)
            }
            return
        }
        for ((index, url) in images.withIndex()) {
            val img = ImageView(context)
            // Each thumbnail is a third of viewWidth, for example 1068 / 3 = 356 px square.
            val width = (viewWidth / 3f).toInt()
            img.layoutParams = LayoutParams(width, width)
            img.setTag(R.id.position, index)
            img.setTag(R.id.url, url)
            addView(img)
            Glide.with(this@PictureGridView).load(url)
                .placeholder(R.drawable.img_default)
                .centerCrop()
                .into(img)
            img.setOnClickListener {
                if (this@PictureGridView::clickListener.isInitialized) {
                    clickListener(
                        it, it.getTag(R.id.url) as String, it.getTag(R.id.position) as Int
                    )
                }
            }
            // The transition name equals the position tag.
            img.transitionName = index.toString()
        }
    }
}
