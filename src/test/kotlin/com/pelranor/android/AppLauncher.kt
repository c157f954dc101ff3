package com.pelranor.android

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.time.Duration

/**
 * The README's start command (not part of the test run): starts the backend stand-in, boots the
 * app's own App under Robolectric, launches StartActivity as Android launches a launcher activity,
 * and prints what the screen shows after start-up: on a first launch, then after "skip", then on
 * a later launch.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AppLauncher {

    @Test
    fun launch() {
        TestSupport.backend()
        println("backend stand-in: ${TestSupport.backend().baseUrl}")
        val first = launchStart()
        show("first launch", first)
        first.findViewById<View>(R.id.skipButton).performClick()
        show("after skip", follow(first))
        val later = launchStart()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        show("later launch", follow(later))
    }

    private fun launchStart(): Activity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(App.self, StartActivity::class.java.name)
        return Robolectric.buildActivity(StartActivity::class.java, intent).setup().get()
    }

    /** Starts the activity [from] asked for, as the system would. */
    private fun follow(from: Activity): Activity {
        val next = shadowOf(from).nextStartedActivity
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, next).setup().get()
        TestSupport.waitFor(5000) { true }
        return activity
    }

    private fun show(title: String, activity: Activity) {
        println("=== $title: ${activity.javaClass.simpleName}")
        dump(activity.window.decorView, 0)
    }

    private fun dump(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { null } else null
        val pages = (view as? androidx.viewpager.widget.ViewPager)?.adapter?.count
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() } ?: pages?.let { "$it pages" }
        if (id != null || text != null) {
            println("  ".repeat(depth) + "${view.javaClass.simpleName}" + (id?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }
}
