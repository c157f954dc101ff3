/*
 * When clicked, opens WebViewActivity with the string stored in rootView's tag.
 */
package com.pelranor.android.dashboard.ui.home

import android.view.View
import android.widget.TextView

import com.pelranor.android.model.Event
import com.pelranor.android.webbrowser.WebViewActivity

class RecommendEventClickListener(private val textView: TextView, private val fragment: HomeFragment, private val rootView: View, private val event: Event) : View.OnClickListener {

    override fun onClick(v: View) {
        // The tag must be a non-null String, or this cast throws.
        WebViewActivity.start(textView.context, rootView.tag as String)
    }

}
