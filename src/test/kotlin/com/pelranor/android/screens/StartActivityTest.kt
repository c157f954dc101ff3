/*
 * Checks both launches of StartActivity under a paused looper. A first launch shows the guide
 * banner, whose skip button reads Got it on the last page and opens MainActivity when tapped. A
 * later launch hides the banner and opens MainActivity only after a delay.
 */
package com.pelranor.android.screens

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.pelranor.android.R
import com.pelranor.android.StartActivity
import com.pelranor.android.TestSupport
import com.pelranor.android.dashboard.MainActivity
import com.pelranor.android.model.User
import com.zhouwei.mzbanner.MZBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class StartActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Before
    fun signedOut() {
        User.self = null
    }

    @Test
    fun firstLaunchShowsTheGuideThenLaterLaunchesOpenMainAfterASecond() {
        val first = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val banner = first.findViewById<MZBannerView<Int>>(R.id.bannerView)
        val skip = first.findViewById<TextView>(R.id.skipButton)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Skip", skip.text)
        // The user swipes to the fifth guide page
        (banner.getChildAt(0) as ViewPager).currentItem = 4
        assertEquals("Got it", skip.text)
        skip.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        val later = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals(View.GONE, later.findViewById<View>(R.id.bannerView).visibility)
        // Advancing the main looper clock by 900 ms starts nothing and a further 200 ms does, so
        // the delay lies between 900 and 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(shadowOf(later).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MainActivity::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
    }
}
