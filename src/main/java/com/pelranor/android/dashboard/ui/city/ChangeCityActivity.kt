/*
 * Lets the user pick a city from a list grouped by initial letter, with a row of popular-city
 * buttons above it, a letter sidebar for jumping to a group and a search box that filters by
 * prefix. The full city list is loaded once into rawAllCity. makeCityData sorts any subset of it
 * by initials, inserts a header row before each new initial and records in sectionIndexMap where
 * each group starts, which the sidebar uses to scroll. Tapping a city row or a popular button
 * returns RESULT_OK with the chosen name, the coordinates and the enclosing city from
 * findBelongCity, then closes the screen.
 */
package com.pelranor.android.dashboard.ui.city

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ConvertUtils
import com.camnter.easyrecyclerviewsidebar.EasyRecyclerViewSidebar
import com.camnter.easyrecyclerviewsidebar.sections.EasyImageSection
import com.camnter.easyrecyclerviewsidebar.sections.EasySection
import com.google.android.flexbox.FlexboxLayout
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.model.AllCity
import com.pelranor.android.model.CityModel
import com.pelranor.android.model.InitializeInfo
import com.pelranor.android.model.SimpleCity
import kotlinx.android.synthetic.main.activity_change_city.*

class ChangeCityActivity : BaseActivity() {

    // The adapter holds the same list object that makeCityData returns, so it shows cityList
    // directly rather than a copy.
    private lateinit var cityAdapter: CityAdapter
    // Displayed rows are cities plus one header row per initial. makeCityData rebuilds this list
    // in place, and the row click listener reads it by position.
    private val cityList = arrayListOf<CityModel>()
    // Maps each sidebar key to a scroll position. Its keys keep insertion order, so the sidebar
    // gets this first key and then the initials in sorted order. This first key points at position
    // 0, the popular-city header view.
    private val sectionIndexMap = mutableMapOf("热门" to 0)

    // Full unfiltered city list: search filters from it, and findBelongCity looks up parents in
    // it.
    private val rawAllCity = arrayListOf<AllCity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_city)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        rawAllCity.addAll(AllCity.fromLocal())

        cityAdapter = CityAdapter(this, makeCityData(rawAllCity))

        recyclerView.layoutManager = LinearLayoutManager(this)
        // A header row is recognised by its initials equalling its cityName, which is how
        // makeCityData builds it. Only AllCity rows add coordinates and the enclosing city to the
        // result.
        recyclerView.setOnItemClickListener { _, position ->
            cityList[position].also { city ->
                // Section header rows are not selectable
                if (city.initials == city.cityName) {
                    return@also
                }

                setResult(RESULT_OK, Intent().apply {
                    putExtra("target", city.cityName)
                    if (city is AllCity) {
                        putExtra("latitude", city.latitude)
                        putExtra("longitude", city.longitude)
                        putExtra("city", findBelongCity(city))
                    }
                })
                finish()
            }
        }
        recyclerView.addHeaderView(makeHeaderView())
        recyclerView.adapter = cityAdapter
        sideBar.setOnTouchSectionListener(object : EasyRecyclerViewSidebar.OnTouchSectionListener {
            override fun onTouchImageSection(sectionIndex: Int, imageSection: EasyImageSection?) {
            }

            override fun onTouchLetterSection(sectionIndex: Int, letterSection: EasySection?) {
                // Both !! throw if the sidebar reports a letter that is not in sectionIndexMap, so
                // the sidebar sections must always be set from the map's current keys.
                recyclerView.scrollToPosition(sectionIndexMap[letterSection!!.letter]!!)
            }
        })
        sideBar.setSections(sectionIndexMap.keys.toTypedArray())
        sideBar.setFloatView(View(this))

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The abbreviation matches by case-insensitive prefix and the name by
                // case-sensitive prefix, so an empty query matches every city. makeCityData
                // refills cityList in place, so the adapter is notified and the sidebar keys are
                // reset after each rebuild.
                cityAdapter.data = makeCityData(rawAllCity.filter {
                    it.abbreviation.startsWith(
                        newText,
                        true
                    ) || it.name.startsWith(newText)
                })
                cityAdapter.notifyDataSetChanged()
                sideBar.setSections(sectionIndexMap.keys.toTypedArray())
                return false
            }

        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }

        // Home triggers back navigation, and the event still falls through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    // Worked example: cities A1, A2 and B1 give rows header A at 1, A1, A2, then header B at 4.
    // The map size is read before the new key is added, so index plus size counts the cities and
    // headers before this row plus the header view at position 0. For B1, index 2 plus map size 2
    // gives 4.
    private fun makeCityData(sourceList: List<CityModel>): List<CityModel> {
        cityList.clear()
        sectionIndexMap.clear()
        sectionIndexMap["热门"] = 0

        var lastCity: CityModel? = null
        // sortedBy is stable, so cities that share an initial keep their source order.
        sourceList.sortedBy { it.initials }.forEachIndexed { index, cityModel ->
            // A new initial starts a section: insert a header row and record its list position
            if (cityModel.initials != lastCity?.initials) {
                cityList.add(SimpleCity(cityModel.initials, cityModel.initials))
                sectionIndexMap[cityModel.initials] = index + sectionIndexMap.size
            }
            cityList.add(cityModel)
            lastCity = cityModel
        }

        return cityList
    }

    private fun makeHeaderView(): View {
        val view = layoutInflater.inflate(R.layout.view_hot_city, recyclerView, false)
        // Posting defers the build until after layout, so container.width is measured by the time
        // it is read.
        view.post {
            view.apply {
                val container = findViewById<FlexboxLayout>(R.id.container)
                // Fits three buttons per row after 48dp of spacing. For example, a 1080px
                // container at 3x density gives (1080 - 144) / 3 = 312px per button.
                val width = (container.width - ConvertUtils.dp2px(48f)) / 3
                val height = ConvertUtils.dp2px(32f)

                // No buttons are added if InitializeInfo.self or its hotCity list is null.
                InitializeInfo.self?.apply {
                    hotCity?.forEach {
                        val textView = TextView(view.context).apply {
                            layoutParams = FlexboxLayout.LayoutParams(width, height)
                            text = it.cityName
                            tag = it
                            setTextColor(Color.BLACK)
                            gravity = Gravity.CENTER
                            setBackgroundResource(R.drawable.white_ripple)
                            setOnClickListener {
                                setResult(RESULT_OK, Intent().apply {
                                    (tag as AllCity).also {
                                        putExtra("latitude", it.latitude)
                                        putExtra("longitude", it.longitude)
                                        putExtra("city", findBelongCity(it))
                                        // Unlike list rows, which use cityName, the target here is
                                        // the city's name.
                                        putExtra("target", it.name)
                                    }
                                })
                                finish()
                            }
                        }
                        container.addView(textView)
                    }
                }
            }
        }
        return view
    }

    // Climbs parent names through rawAllCity until a name ends with 市 or there is no parent, then
    // returns that name. first throws NoSuchElementException if no entry has the parent's name.
    private tailrec fun findBelongCity(location: AllCity): String {
        if (location.name.endsWith("市")) {
            return location.name
        }
        if (location.parentName.isNullOrEmpty()) {
            return location.name
        }

        findBelongCity(rawAllCity.first {
            it.name == location.parentName
        }).also {
            return it
        }
    }
}
