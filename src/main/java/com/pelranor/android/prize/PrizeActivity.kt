/*
 * Builds a toolbar screen whose up arrow acts like the back key, with a tab strip bound to a
 * ViewPager. The pager's pages come from the inner ListPagerAdapter. Because that adapter reports
 * a count of one, only the prize list page is shown and titled.
 */
package com.pelranor.android.prize

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pelranor.android.BaseActivity
import com.pelranor.android.R

class PrizeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prize)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }


        // The tabs are bound before the pager has an adapter; the TabLayout picks up the adapter
        // set on the next line and builds its tab titles from getPageTitle.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))

        findViewById<ViewPager>(R.id.viewPager).adapter = ListPagerAdapter(supportFragmentManager)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home and is handled as a back press.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * With this behavior only the page on screen is moved to the resumed state; other created
     * pages stop at started.
     */
    inner class ListPagerAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> PrizeListFragment()
            1 -> CouponListFragment()
            else -> throw IllegalArgumentException()
        }

        override fun getPageTitle(position: Int): CharSequence = when (position) {
            0 -> getString(R.string.title_prize)
            else -> throw IllegalArgumentException()
        }

        /**
         * With a count of one the pager only asks for position 0, so getItem and getPageTitle are
         * only called with 0.
         */
        override fun getCount(): Int = 1
    }
}
