package com.pelranor.android.screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelranor.android.TestSupport.waitFor
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What a user reads: the texts of the visible TextViews under this view. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    this is TextView -> listOfNotNull(text?.toString()?.takeIf { it.isNotEmpty() })
    else -> emptyList()
}

/** Lets [ms] of app time pass on the main looper (timers, delayed posts, frames). */
fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs a model call and waits for its callback; returns (success, data). */
fun <T> call(start: ((Boolean, T?, String?) -> Unit) -> Any): Pair<Boolean, T?> {
    var result: Pair<Boolean, T?>? = null
    start { ok, data, _ -> result = ok to data }
    waitFor { result != null }
    return result!!
}

/** Waits until the screen under [view] shows [text], letting frames pass so lists lay out. */
fun waitForText(view: View, text: String) = waitFor {
    pass(20)
    view.texts().any { it.contains(text) }
}
