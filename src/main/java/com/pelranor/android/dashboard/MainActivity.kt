/*
 * Hosts the main screen: a cover-flow ViewPager works as a tab bar and swaps which of four tab
 * fragments is visible in fragmentContainer. A page's tab is its position modulo 4, and the pager
 * starts at page 200 so it can be swiped both ways. Fragments stay added and are switched by
 * hiding and showing them, with showingFragment tracking the visible one. Local broadcasts
 * carrying ACTION_HIDE_NAV or ACTION_SHOW_NAV slide the tab bar out or back in; their receivers
 * are registered in onCreate and unregistered in onDestroy. Back must be pressed twice within
 * three seconds to leave.
 */
package com.pelranor.android.dashboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ConvertUtils
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.dashboard.ui.follow.FollowRecommendFragment
import com.pelranor.android.dashboard.ui.home.HomeFragment
import com.pelranor.android.dashboard.ui.mine.MineFragment
import com.pelranor.android.dashboard.ui.notifications.NotificationsFragment
import com.pelranor.android.dialog.ConfirmDialog
import com.pelranor.android.login.LoginActivity
import com.pelranor.android.model.User
import kotlinx.android.synthetic.main.activity_main.*
import me.crosswall.lib.coverflow.CoverFlow
import me.crosswall.lib.coverflow.core.PagerContainer

private const val TAG = "MainActivity"

class MainActivity : BaseActivity() {
    companion object {
        const val ACTION_HIDE_NAV = "action_hide_nav"
        /**
         * Prebuilt intents whose actions match the filters in registerBroadcastListener; they must
         * go through LocalBroadcastManager, because the receivers are only registered there.
         */
        val hideNavIntent = Intent(ACTION_HIDE_NAV)
        const val ACTION_SHOW_NAV = "action_show_nav"
        val showNavIntent = Intent(ACTION_SHOW_NAV)
    }

    /**
     * Set by the first back press and cleared three seconds later; while it is true, another back
     * press exits.
     */
    private var confirmExit = false
    /**
     * Fragment currently visible in fragmentContainer; show() hides it before showing the next
     * one.
     */
    private var showingFragment: Fragment? = null
    /**
     * Looks the fragment up by its class-name tag, the same tag show() adds it with, so a
     * recreated activity reuses the restored instance instead of adding a second copy.
     */
    private val homeFragment: HomeFragment by lazy {
        supportFragmentManager.findFragmentByTag(HomeFragment::class.java.name) as HomeFragment? ?: HomeFragment()
    }
    private val recommendFragment: FollowRecommendFragment by lazy {
        supportFragmentManager.findFragmentByTag(FollowRecommendFragment::class.java.name) as FollowRecommendFragment? ?: FollowRecommendFragment()
    }
    private val notificationsFragment: NotificationsFragment by lazy {
        supportFragmentManager.findFragmentByTag(NotificationsFragment::class.java.name) as NotificationsFragment? ?: NotificationsFragment()
    }
    private val mineFragment: MineFragment by lazy {
        supportFragmentManager.findFragmentByTag(MineFragment::class.java.name) as MineFragment? ?: MineFragment()
    }
    private lateinit var hideNavBroadcastReceiver: BroadcastReceiver
    private lateinit var showNavBroadcastReceiver: BroadcastReceiver
    /**
     * navShowing records the bar's target state and navAnimating blocks new slides while one runs;
     * showNav and hideNav both check them.
     */
    private var navShowing = true
    private var navAnimating: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (User.isLogin()) {
            User.refreshInfo()
        }
        navPagerContainer.setOverlapEnabled(true)
        val adapter = NavPagerAdapter()
        navViewPager.adapter = adapter
        // Keeps up to 20 pages on each side attached, so the children loop in onPageSelected also
        // restyles the neighbours that cover flow draws.
        navViewPager.offscreenPageLimit = 20
        // 200 is 4 × 50, so 200 % 4 == 0 selects home, and it sits in the middle of the 400 pages.
        navViewPager.currentItem = 200
        navViewPager.clipChildren = false
        // The negative margin makes neighbouring pages overlap the centred one.
        CoverFlow.Builder()
            .with(navViewPager)
            .pagerMargin(-ConvertUtils.dp2px(12f).toFloat())
            .scale(0.3f)
            .spaceSize(0f)
            .build()
        navViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Every tab except home needs a login: page 201 gives 201 % 4 == 1, so
                // LoginActivity opens and the pager snaps back to 200. That assignment fires
                // onPageSelected again, and the second call shows home and restyles the icons.
                if (position % 4 != 0 && !User.isLogin()) {
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                    navViewPager.currentItem = 200
                    return
                }
                when (position % 4) {
                    0 -> {
                        show(homeFragment)
                    }
                    1 -> {
                        show(recommendFragment)
                    }
                    2 -> {
                        show(notificationsFragment)
                    }
                    3 -> {
                        show(mineFragment)
                    }
                }
                // Each page's tag is its adapter position, set in instantiateItem. The page equal
                // to currentItem gets the active icon and every other page the inactive one, both
                // read from resource IDs stored on the ImageView tags.
                navViewPager.children.forEach {
                    when (it.tag as Int) {
                        navViewPager.currentItem -> {
                            val imageView = (it as ViewGroup).getChildAt(0) as ImageView
                            val icon = imageView.getTag(R.id.nav_icon_active)
                            imageView.setImageResource(icon as Int)
                        }
                        else -> {
                            val imageView = (it as ViewGroup).getChildAt(0) as ImageView
                            val icon = imageView.getTag(R.id.nav_icon_inactive)
                            imageView.setImageResource(icon as Int)
                        }
                    }
                }
            }
        })
        registerBroadcastListener()
        // A recreated activity gets its tabs back from the fragment manager (found by tag above);
        // the one that was showing is hidden when home is shown below.
        showingFragment = supportFragmentManager.fragments.firstOrNull { it.id == R.id.fragmentContainer && !it.isHidden }
        show(homeFragment)
        // The show_offline extra opens a dialog whose confirm action returns to the home tab.
        intent?.let {
            if (it.getBooleanExtra("show_offline", false)) {
                val dialog = ConfirmDialog(
                    this,
                    getString(R.string.im_offline_msg),
                    getString(R.string.action_ok)
                ) {
                    navViewPager.currentItem = 200
                }
                dialog.show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Falls back to the home tab when a non-home tab is selected but no user is logged in.
        if (navViewPager.currentItem % 4 != 0 && !User.isLogin()) {
            navViewPager.currentItem = 200
        }
    }

    /**
     * Same show_offline handling as onCreate, for an instance that is already running. setIntent
     * is not called, so getIntent still returns the earlier intent.
     */
    override fun onNewIntent(intent: Intent?) {
        Log.d("MainActivity", "onNewIntent() called with: intent = [$intent]")
        super.onNewIntent(intent)
        intent?.let {
            if (it.getBooleanExtra("show_offline", false)) {
                val dialog = ConfirmDialog(
                    this,
                    getString(R.string.im_offline_msg),
                    getString(R.string.action_ok)
                ) {
                    navViewPager.currentItem = 200
                }
                dialog.show()
            }
        }
    }

    override fun onBackPressed() {
        Log.d("MainActivity", "onBackPressed() called")
        if (confirmExit)
            super.onBackPressed()
        else {
            confirmExit = true
            Toast.makeText(this, R.string.repeat_to_exit_app, Toast.LENGTH_SHORT).show()
            // The reset is posted on a view's handler; a second press within 3000 ms finds
            // confirmExit still true and exits.
            fragmentContainer.postDelayed({
                confirmExit = false
            }, 3000L)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        // Both receivers are lateinit and set in registerBroadcastListener, so this only works
        // after onCreate has reached that call.
        broadcastManager.unregisterReceiver(hideNavBroadcastReceiver)
        broadcastManager.unregisterReceiver(showNavBroadcastReceiver)
    }

    /**
     * Supplies 400 pages, each a FrameLayout holding one ImageView, and tags each page with its
     * position so onPageSelected can find the selected page.
     */
    inner class NavPagerAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            // 4 icons × 100 = 400 pages; positions map back to tabs with % 4.
            return iconList.size * 100
        }

        private val iconList = listOf(
            R.drawable.ic_home,
            R.drawable.ic_hot,
            R.drawable.ic_message,
            R.drawable.ic_mine
        )

        /**
         * Must stay in the same order as iconList, because index position % 4 picks the matching
         * tab in both lists.
         */
        private val activeIconList = listOf(
            R.drawable.ic_home_active,
            R.drawable.ic_hot_active,
            R.drawable.ic_message_active,
            R.drawable.ic_mine_active
        )

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layout = FrameLayout(this@MainActivity)
            val icon = ImageView(this@MainActivity)
            // Only the page at currentItem starts with the active icon. Both resource IDs are
            // stored on tags so onPageSelected can switch icons later without reaching the
            // adapter.
            val icons: List<Int> = if (navViewPager.currentItem == position) {
                activeIconList
            } else {
                iconList
            }
            icon.setImageResource(icons[position % icons.size])
            icon.setTag(R.id.nav_icon_inactive, iconList[position % iconList.size])
            icon.setTag(R.id.nav_icon_active, activeIconList[position % activeIconList.size])
            layout.addView(icon)
            // Boxed as an Int here, and onPageSelected casts it back with as Int.
            layout.setTag(position)
            container.addView(layout)
            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

    /**
     * Hides the previous fragment instead of replacing it, so each tab keeps its state; a fragment
     * is added, tagged with its class name, only the first time it is shown.
     */
    private fun show(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        showingFragment?.let {
            transaction.hide(it)
        }
        if (!fragment.isAdded) {
            transaction.add(R.id.fragmentContainer, fragment, fragment.javaClass.name)
        } else {
            transaction.show(fragment)
        }
        transaction.commit()
        // Set right away, even though commit() runs later, so the next show() hides this fragment.
        showingFragment = fragment
    }

    /**
     * The receivers only relay to hideNav and showNav; the intent's contents are not read.
     */
    private fun registerBroadcastListener() {
        hideNavBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                hideNav()
            }
        }

        showNavBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                showNav()
            }
        }

        val broadcastManager = LocalBroadcastManager.getInstance(this)
        val hideNavIntentFilter = IntentFilter(ACTION_HIDE_NAV)
        val showNavIntentFilter = IntentFilter(ACTION_SHOW_NAV)
        broadcastManager.registerReceiver(hideNavBroadcastReceiver, hideNavIntentFilter)
        broadcastManager.registerReceiver(showNavBroadcastReceiver, showNavIntentFilter)
    }

    /**
     * Moves the bar up by twice its height, undoing hideNav's move; for example, a 56 px bar moves
     * up 112 px. A call made while an animation is running is dropped, not queued.
     */
    private fun showNav() {
        if (!navShowing && !navAnimating) {
            navShowing = true
            // navShowing is flipped before the animation starts, so a second call made before
            // onAnimationStart sets navAnimating still fails the guard.
            navViewPager.animate()
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        navAnimating = false
                    }

                    override fun onAnimationStart(animation: Animator) {
                        navAnimating = true

                    }
                })
                .translationYBy(-navViewPager.height.toFloat() * 2)
                .setDuration(300L)
                .start()
        }
    }

    private fun hideNav() {
        // Mirror of showNav: slides the bar down by twice its height so it ends up off screen.
        if (navShowing && !navAnimating) {
            navShowing = false
            navViewPager.animate()
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        navAnimating = false
                    }

                    override fun onAnimationStart(animation: Animator) {
                        navAnimating = true

                    }
                })
                .translationYBy(navViewPager.height.toFloat() * 2)
                .setDuration(300L)
                .start()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // For request code 34, shows one toast if any permission was denied. An empty result
        // array, as for a cancelled request, shows nothing.
        when (requestCode) {
            34 -> {
                if (grantResults.isNotEmpty()) {
                    var shouldTip = false
                    for (grantResult in grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            shouldTip = true
                            break
                        }
                    }
                    if (shouldTip) {
                        Toast.makeText(
                            this,
                            R.string.permission_not_ready,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }
}
