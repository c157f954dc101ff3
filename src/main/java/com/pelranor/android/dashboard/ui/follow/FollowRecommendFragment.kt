package com.pelranor.android.dashboard.ui.follow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.amap.api.maps.model.LatLng
import com.pelranor.android.R
import com.pelranor.android.dashboard.ui.home.HomeFragment

/**
 * Tab 1 ("hot"): the recommended events and the follow feed of moments, one shown at a time.
 * Events are searched in the city and around the place chosen on the home map.
 */
class FollowRecommendFragment : Fragment() {

    val selectedCity: String?
        get() = HomeFragment.currentCity
    val selectedLatLng: LatLng?
        get() = HomeFragment.latLng

    private val recommendEventFragment by lazy {
        childFragmentManager.findFragmentByTag(RecommendEventFragment::class.java.name) as RecommendEventFragment? ?: RecommendEventFragment()
    }
    private val momentFragment by lazy {
        childFragmentManager.findFragmentByTag(MomentFragment::class.java.name) as MomentFragment? ?: MomentFragment()
    }
    private var showingFragment: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_follow_recommend, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recommendTab = view.findViewById<TextView>(R.id.recommendTab)
        val followTab = view.findViewById<TextView>(R.id.followTab)
        recommendTab.setOnClickListener {
            recommendTab.isSelected = true
            followTab.isSelected = false
            show(recommendEventFragment)
        }
        followTab.setOnClickListener {
            recommendTab.isSelected = false
            followTab.isSelected = true
            show(momentFragment)
        }
        // Lists restored with a recreated screen are found by tag above; the one that was showing
        // is hidden when the recommended list is shown.
        showingFragment = childFragmentManager.fragments.firstOrNull { it.id == R.id.followContainer && !it.isHidden }
        recommendTab.performClick()
    }

    /**
     * Hides the shown list and adds or shows the other, as MainActivity does with its tabs.
     */
    private fun show(fragment: Fragment) {
        val transaction = childFragmentManager.beginTransaction()
        showingFragment?.let { transaction.hide(it) }
        if (!fragment.isAdded) {
            transaction.add(R.id.followContainer, fragment, fragment.javaClass.name)
        } else {
            transaction.show(fragment)
        }
        transaction.commit()
        showingFragment = fragment
    }
}
