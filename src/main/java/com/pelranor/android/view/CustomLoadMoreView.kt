/*
 * A footer for SwipeRecyclerView that reports the list's load state with a centered image stacked
 * above a line of text, both built lazily and added once in init. The library drives it through
 * onLoading, onLoadError and onLoadFinish, and each callback rewrites the text and toggles the
 * image. The image starts visible with no text, so until a callback runs the footer shows only the
 * empty-data picture.
 */
package com.pelranor.android.view

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.ConvertUtils
import com.pelranor.android.R
import com.yanzhenjie.recyclerview.SwipeRecyclerView

private const val TAG = "CustomLoadMoreView"

class CustomLoadMoreView(context: Context) : LinearLayout(context),
    SwipeRecyclerView.LoadMoreView {
    /**
     * The 16 dp margin on every side spaces the message used by the loading, error, empty and
     * no-more states.
     */
    private val textView by lazy {
        val view = TextView(context)
        val params = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(
            ConvertUtils.dp2px(16F),
            ConvertUtils.dp2px(16F),
            ConvertUtils.dp2px(16F),
            ConvertUtils.dp2px(16F)
        )
        view.layoutParams = params
        view
    }

    /**
     * The 160 dp top margin places the empty-data picture well below the footer's top edge. Only
     * the empty-data branch of onLoadFinish makes it visible again.
     */
    private val imageView by lazy {
        val view = ImageView(context)
        view.setImageResource(R.drawable.empty_data)
        val params = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(0, ConvertUtils.dp2px(160F), 0, 0)
        view.layoutParams = params
        view
    }

    init {
        // MATCH_PARENT width lets Gravity.CENTER center both children across the full list width.
        layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        gravity = Gravity.CENTER
        orientation = VERTICAL
        // Adding the image first puts it above the text, because the orientation is vertical.
        addView(imageView)
        addView(textView)
    }

    /**
     * The listener is only logged and never stored, so tapping this footer cannot retry a load.
     */
    override fun onWaitToLoadMore(loadMoreListener: SwipeRecyclerView.LoadMoreListener) {
        Log.d(TAG, "onWaitToLoadMore() called with: loadMoreListener = [$loadMoreListener]")
    }

    override fun onLoading() {
        Log.d(TAG, "onLoading() called")
        textView.setText(R.string.x_recycler_load_more_message)
        imageView.visibility = View.GONE
    }

    override fun onLoadError(errorCode: Int, errorMessage: String?) {
        Log.d(
            TAG,
            "onLoadError() called with: errorCode = [$errorCode], errorMessage = [$errorMessage]"
        )
        // A null errorMessage leaves the text empty.
        textView.text = errorMessage
        imageView.visibility = View.GONE
    }

    override fun onLoadFinish(dataEmpty: Boolean, hasMore: Boolean) {
        Log.d(TAG, "onLoadFinish() called with: dataEmpty = [$dataEmpty], hasMore = [$hasMore]")
        // If there is data and hasMore is true, only the empty-data image is hidden, so the
        // onLoading message stays.
        if (dataEmpty) {
            imageView.visibility = View.VISIBLE
            textView.setText(R.string.x_recycler_data_empty)
        } else if (!hasMore) {
            imageView.visibility = View.GONE
            textView.setText(R.string.x_recycler_more_not)
        } else {
            imageView.visibility = View.GONE
        }
    }
}
