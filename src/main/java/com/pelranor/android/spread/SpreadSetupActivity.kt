/*
 * Lets the user pick two-hour time slots across days for the activity in activityId and submit
 * them. A horizontal strip of days sets selectedDay, and each pick fetches that day's disabled
 * slots and re-marks the twelve slot toggles. Toggling a slot adds it to or removes it from
 * newDayTimeMap and rebuilds that day's block in the summary list, which also shows the read-only
 * slots loaded from the server. The score label is recomputed after each change. The confirm
 * button posts every new slot after a dialog, and the two held calls are cancelled in onDestroy.
 */
package com.pelranor.android.spread

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.core.view.get
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.google.android.flexbox.AlignContent
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.merchant.SimpleActionDialog
import com.pelranor.android.model.Event
import com.pelranor.android.model.InitializeInfo

import kotlinx.android.extensions.LayoutContainer

import retrofit2.Call

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SpreadSetupActivity : BaseActivity() {

  /**
   * Read from the "activityId" intent extra in onCreate, where the !! throws if the extra is
   * missing; every request sends it as activities_id.
   */
  private lateinit var activityId: String
  /**
   * Holds whichever request from loadDisableSpreadDate or postNewSpreadTime started last; each new
   * request overwrites it, so onDestroy can cancel only the most recent one.
   */
  private var call: Call<*>? = null
  private var selectedTimeCall: Call<*>? = null
  private val calendar: Calendar = Calendar.getInstance()
  /**
   * Starts as today in yyyy-MM-dd form; every map key and day comparison in this class uses this
   * 10-character form.
   */
  var selectedDay: String = DateFormat.format("yyyy-MM-dd", calendar.time).toString()
  /**
   * Slot labels the server reported as disabled for the selected day; cleared and refilled on each
   * refresh.
   */
  private val disabledTime = mutableListOf<String>()
  /**
   * Slots already saved on the server, keyed by day in yyyy-MM-dd form; they are shown in the
   * summary but never counted or submitted.
   */
  private val selectedDayTimeMap = mutableMapOf<String, List<String>>()
  /**
   * Slots the user added in this session, per day, each list kept sorted by start hour; only these
   * are scored and posted.
   */
  val newDayTimeMap = mutableMapOf<String, MutableList<String>>()

  private val horizontalPadding = ConvertUtils.dp2px(6F)
  private val verticalPadding = ConvertUtils.dp2px(8F)
  /**
   * Fits four slot toggles per row: screen width minus 56dp, divided by 4. Example: a 1080px
   * screen at density 3 loses 168px, giving (1080 - 168) / 4 = 228px per toggle.
   */
  private val itemWidth = (ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(56F)) / 4

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_spread_setup)

    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    supportActionBar?.let { actionBar ->
      actionBar.setDisplayHomeAsUpEnabled(true)
      actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
    }
    activityId = intent.getStringExtra("activityId")!!

    findViewById<TextView>(R.id.todayLabel).text = DateFormat.format("今日：yyyy年MM月dd日", calendar.time)

    val layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
    // Leaves a 6dp gap to the right of each day label.
    findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
        object : RecyclerView.ItemDecoration() {

          private val space = ConvertUtils.dp2px(6F)
          override fun getItemOffsets(
            outRect: Rect,
            itemPosition: Int,
            parent: RecyclerView
          ) {
            outRect.right = space
          }
        }
    )
    // Makes each fling settle on a single day item instead of stopping partway.
    PagerSnapHelper().attachToRecyclerView(findViewById(R.id.recyclerView))
    findViewById<RecyclerView>(R.id.recyclerView).adapter = DayViewAdapter()

    // Scrolls to the item after the last fully visible one; when none is fully visible that method
    // returns -1 (NO_POSITION), so the target becomes position 0.
    findViewById<ImageView>(R.id.nextDayView).setOnClickListener {
      findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(
          layoutManager.findLastCompletelyVisibleItemPosition() + 1
      )
    }

    // Builds the twelve toggles covering the day in two-hour steps; the label text doubles as the
    // slot key stored in the maps, e.g. i = 3 gives "06:00-08:00".
    repeat(12) { i ->
      findViewById<FlexboxLayout>(R.id.allTimeContainer).addView(
          CheckedTextView(this).apply {
            layoutParams = FlexboxLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setTextColor(
                ResourcesCompat.getColorStateList(
                    resources, R.color.spread_time_text_color, null
                )
            )
            setBackgroundResource(R.drawable.spread_time_style)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
            text = String.format("%02d:00-%02d:00", i * 2, i * 2 + 2)
            // isEnabled belongs to the toggle itself, so disabled slots ignore clicks; the map is
            // updated before the check flips, so isChecked still shows the state from before the
            // click.
            setOnClickListener { view ->
              if (isEnabled) {
                val self = (view as CheckedTextView)
                if (self.isChecked) {
                  removeTimeItem(self.text.toString())
                } else {
                  addTimeItem(self.text.toString())
                }
                self.isChecked = !self.isChecked
              }
            }
          }
      )
    }

    // Marks today's disabled slots, while a separate request loads the saved slots and appends one
    // summary block per day.
    refreshTimeItemView(selectedDay)
    loadSelectedSpreadDateTime { selectedDayTimeList ->
      selectedDayTimeList.forEach { pair ->
        findViewById<LinearLayout>(R.id.dayTimeItemContainer).addView(generateDateTimeItemView(pair))
      }
    }
    // Shows a score of zero, since newDayTimeMap is still empty at this point.
    calculateScoreAndRefresh()

    findViewById<TextView>(R.id.sureButton).setOnClickListener {
      // Total number of new slots across all days.
      val count = newDayTimeMap.values.fold(0) { a, b -> a + b.size }
      if (count > 0) {
        // The left action submits and the right action only dismisses; the message embeds the
        // current score.
        SimpleActionDialog(
            message = getString(R.string.title_action_dialog_sure_spread, calculateScore()),
            leftAction = getString(R.string.action_sure) to { postNewSpreadTime() },
            rightAction = getString(R.string.action_cancel) to null
        ).show(supportFragmentManager, "")
      } else {
        Toast.makeText(this, R.string.new_spread_time_empty, Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Builds one summary block: child 0 is a title reading the fixed five-character prefix plus the
   * date, and child 1 is a FlexboxLayout of checked slot views. findDateTimeViewContainer depends
   * on this child order and on the prefix length.
   */
  private fun generateDateTimeItemView(selectedDayTime: Pair<String, List<String>>): LinearLayout {
    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundResource(android.R.color.white)
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
        it.setMargins(0, ConvertUtils.dp2px(1F), 0, 0)
      }.let(::setLayoutParams)
      setPadding(
          ConvertUtils.dp2px(10F), ConvertUtils.dp2px(12F),
          ConvertUtils.dp2px(10F), ConvertUtils.dp2px(12F)
      )

      addView(
          TextView(this@SpreadSetupActivity).apply {
            val time = "选中时间：${selectedDayTime.first}"
            SpannableString(time).apply {
              // Colours the five-character prefix black and the date after it blue.
              setSpan(
                  ForegroundColorSpan(Color.BLACK), 0, 5,
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
              )
              setSpan(
                  ForegroundColorSpan(Color.parseColor("#224d87")),
                  5, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
              )
            }.let(::setText)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
            typeface = Typeface.DEFAULT_BOLD
          }
      )

      addView(
          FlexboxLayout(this@SpreadSetupActivity).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
              it.setMargins(0, ConvertUtils.dp2px(8F), 0, ConvertUtils.dp2px(4F))
            }

            alignItems = AlignItems.FLEX_START
            flexWrap = FlexWrap.WRAP
            alignContent = AlignContent.FLEX_START

            setDividerDrawable(resources.getDrawable(R.drawable.divider_14_dp, null))
            setShowDivider(FlexboxLayout.SHOW_DIVIDER_MIDDLE)

            // Slots passed in here use the default enable = false, so they appear chosen but are
            // not clickable.
            selectedDayTime.second.forEach { time ->
              addView(
                  generateTimeItemView(time)
              )
            }
          }
      )
    }
  }

  /**
   * Every view made here is checked. enable is true only for slots the user added in this session
   * (see addTimeItem). No click listener is attached.
   */
  private fun generateTimeItemView(time: String, enable: Boolean = false): CheckedTextView {
    return CheckedTextView(this).apply {
      layoutParams = FlexboxLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
      setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
      gravity = Gravity.CENTER
      textAlignment = View.TEXT_ALIGNMENT_CENTER
      setTextColor(
          ResourcesCompat.getColorStateList(
              resources, R.color.spread_time_text_color, null
          )
      )
      setBackgroundResource(R.drawable.spread_time_style)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
      isEnabled = enable
      text = time
      isChecked = true
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The toolbar's up arrow acts like the back button.
    if (item.itemId == android.R.id.home) {
      onBackPressed()
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cancels the requests still held in call and selectedTimeCall when the screen goes away.
    call?.cancel()
    call = null
    selectedTimeCall?.cancel()
    selectedTimeCall = null
  }

  /**
   * The day label currently checked, kept so that the next pick can uncheck it.
   */
  private var selectedLabel: CheckedTextView? = null

  inner class DayViewAdapter : RecyclerView.Adapter<DayViewAdapter.ViewHolder>() {
    inner class ViewHolder(override val containerView: View)
      : RecyclerView.ViewHolder(containerView), LayoutContainer {

      private val label: CheckedTextView = containerView as CheckedTextView

      /**
       * text has the form "yyyy-MM-dd\nE": its first 10 characters are the day key, and
       * substring(5) shows only month, day and weekday. The full text goes into the tag so the
       * click handler can recover the date.
       */
      fun bind(text: String) {
        this.label.text = text.substring(5)
        this.label.tag = text
        this.label.isChecked = selectedDay == text.substring(0, 10)
        if (selectedDay == text.substring(0, 10)) {
          selectedLabel = this.label
        }
      }

      init {
        label.setOnClickListener { view ->
          val self = view as CheckedTextView
          // Tapping the day that is already selected does nothing, which avoids a second fetch.
          if (selectedDay == (self.tag as String).substring(0, 10)) return@setOnClickListener
          selectedLabel?.isChecked = false
          self.isChecked = true
          selectedDay = (self.tag as String).substring(0, 10)
          selectedLabel = self
          refreshTimeItemView(selectedDay)
        }
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      return ViewHolder(layoutInflater.inflate(R.layout.item_spread_day_view, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      // position is the offset in days from today, so 0 is today and 1 is tomorrow.
      val date = Calendar.getInstance()
      date.add(Calendar.DATE, position)
      holder.bind(DateFormat.format("yyyy-MM-dd\nE", date.time).toString())
    }

    /**
     * Makes the strip effectively endless into the future; each item's date is computed on bind,
     * never stored.
     */
    override fun getItemCount(): Int = Int.MAX_VALUE
  }

  /**
   * Sends activities_id plus a "recommend" array with one start/end pair per new slot. Slot
   * "06:00-08:00" on day D becomes start "D 06:00:00" and end "D 08:00:00". The screen closes on
   * success, and the server message is toasted in both cases.
   */
  fun postNewSpreadTime() {
    val progressHUD = showSpinIndicator()

    val body = JsonObject().also {
      it.addProperty("activities_id", activityId)
      val array = JsonArray()
      newDayTimeMap.keys.forEach { day ->
        newDayTimeMap[day]?.forEach { time ->
          JsonObject().also { timeObj ->
            val timeArray = time.split('-')
            timeObj.addProperty("start_time", "$day ${timeArray.first()}:00")
            timeObj.addProperty("end_time", "$day ${timeArray.last()}:00")
          }.let(array::add)
        }
      }
      it.add("recommend", array)
    }

    call = Event.newSpreadTime(body) { success, _, msg ->
      progressHUD.dismiss()
      if (success) {
        finish()
      }
      Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Appends the slot to the selected day's new list, then rebuilds that day's whole block from the
   * new slots merged with the saved ones. New slots are enabled and saved ones are not. Example:
   * saved ["10:00-12:00"], then adding "14:00-16:00" and "06:00-08:00" shows 06, 10, 14 in order.
   */
  fun addTimeItem(time: String) {
    val allTime = newDayTimeMap[selectedDay] ?: mutableListOf()
    val newTimeList = mutableListOf<String>()

    allTime.add(time)
    // Sorting by the first two characters works because every start hour is zero-padded to two
    // digits.
    if (allTime.size > 1) allTime.sortBy { it.substring(0, 2) }
    newDayTimeMap[selectedDay] = allTime

    newTimeList.addAll(allTime)
    selectedDayTimeMap[selectedDay]?.also { dateTimes ->
      newTimeList.addAll(dateTimes)
    }
    if (newTimeList.size > 1) newTimeList.sortBy { it.substring(0, 2) }

    val dateTimeViewContainer = findDateTimeViewContainer(selectedDay)
    // Clears the block before re-adding, so every slot appears exactly once in sorted order.
    dateTimeViewContainer.removeAllViews()
    newTimeList.forEach { timeItem ->
      dateTimeViewContainer.addView(generateTimeItemView(timeItem, newDayTimeMap[selectedDay]?.contains(timeItem) ?: false))
    }
    calculateScoreAndRefresh()
  }

  /**
   * Removes the slot from the new list and drops its view. When the day's slot container becomes
   * empty, the enclosing day block is removed as well. An emptied list stays in newDayTimeMap but
   * adds nothing to counts or to the posted body.
   */
  fun removeTimeItem(time: String) {
    newDayTimeMap[selectedDay]?.remove(time)
    findDateTimeViewContainer(selectedDay).also { container ->
      container.children.find {
        (it as CheckedTextView).text.toString() == time
      }?.also { child ->
        container.removeView(child)
        if (container.childCount == 0) {
          findViewById<LinearLayout>(R.id.dayTimeItemContainer).removeView(container.parent as ViewGroup)
        }
      }
    }
    calculateScoreAndRefresh()
  }

  private fun calculateScoreAndRefresh() {
    val scoreLabel = findViewById<TextView>(R.id.scoreLabel)
    scoreLabel.text = getString(R.string.spread_score_format, calculateScore())
  }

  /**
   * Score is new slots × recommendScore × 2, with 100 used when InitializeInfo.self or its
   * recommendScore is null. Example: 3 slots at 100 give 600.
   */
  fun calculateScore(): Int {
    val currentCount = newDayTimeMap.values.fold(initial = 0) { a, b ->
      a + b.size
    }
    val recommendScore = InitializeInfo.self?.recommendScore ?: 100
    return currentCount * recommendScore * 2
  }

  // Returns the time item container of the given day, adding a new day block when none exists yet
  @SuppressLint("SimpleDateFormat")
  private fun findDateTimeViewContainer(date: String): FlexboxLayout {
    // Parses the date back out of each block title, after cutting the five-character prefix, and
    // reformats it as yyyy-MM-dd for comparison with date.
    val formatter = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
    val dateTimeViewContainer = findViewById<LinearLayout>(R.id.dayTimeItemContainer)
    // When no block matches, a new one with an empty slot list is built for selectedDay and
    // appended to the summary list.
    return (dateTimeViewContainer.children.find {
      val label = (it as LinearLayout)[0] as TextView
      val day = DateFormat.format(
          "yyyy-MM-dd",
          formatter.parse(label.text.subSequence(5, label.text.length).toString())!!
      ).toString()
      day == date
    } as? LinearLayout ?: generateDateTimeItemView(
        formatter.format(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(selectedDay)!!) to listOf()
    ).also { dateLayout ->
      findViewById<LinearLayout>(R.id.dayTimeItemContainer).addView(dateLayout)
    }).let {
      // Child 1 of a day block is its slot container.
      it[1] as FlexboxLayout
    }
  }

  /**
   * Disabled slots are shown checked and cannot be clicked; every other slot is checked only if
   * the user added it for the selected day.
   */
  fun refreshTimeItemView(date: String) {
    loadDisableSpreadDate(date) { disabledTime ->
      // An answer for a day no longer selected is dropped.
      if (date != selectedDay) return@loadDisableSpreadDate
      this.disabledTime.clear()
      this.disabledTime.addAll(disabledTime)
      findViewById<FlexboxLayout>(R.id.allTimeContainer).children.forEach { view ->
        (view as CheckedTextView).also {
          if (disabledTime.contains(it.text.toString())) {
            it.isChecked = true
            it.isEnabled = false
          } else {
            it.isChecked = newDayTimeMap[selectedDay]?.contains(it.text.toString()) ?: false
            it.isEnabled = true
          }
        }
      }
    }
  }

  /**
   * Calls then only on success and only when the response has a disableRecommendDate array. A
   * failure shows the server message, and a success without the array does nothing.
   */
  private fun loadDisableSpreadDate(date: String, then: (List<String>) -> Unit) {
    val progressHUD = showSpinIndicator(show = false).setGraceTime(200).show()
    val params = mapOf(
        "activities_id" to activityId,
        "date" to date
    )
    // Overwrites call, so a pending submit or an earlier day request is no longer the one
    // onDestroy cancels.
    call = Event.disableSpreadDate(params) { success, obj, msg ->
      progressHUD.dismiss()
      if (success) {
        obj?.get("disableRecommendDate")?.asJsonArray?.also { array ->
          mutableListOf<String>().let { disableDate ->
            array.forEach { disableDate.add(it.asString) }
            then(disableDate)
          }
        }
      } else {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Reads the dateOption entries, each a date plus its option slot list. Each entry is also stored
   * in selectedDayTimeMap under a key made by turning 年 and 月 into '-' and dropping 日, which
   * yields yyyy-MM-dd. Failures are silent here.
   */
  private fun loadSelectedSpreadDateTime(then: (List<Pair<String, List<String>>>) -> Unit) {
    val progressHUD = showSpinIndicator(show = false).setGraceTime(200).show()
    selectedTimeCall = Event.selectedSpreadTime(mapOf("activities_id" to activityId)) { success, obj, msg ->
      progressHUD.dismiss()
      if (success) {
        obj?.get("dateOption")?.asJsonArray?.also { array ->
          mutableListOf<Pair<String, List<String>>>().also { dateOptionList ->
            array.forEach { timeItem ->
              timeItem.asJsonObject.also { dateOption ->
                dateOptionList.add(
                    dateOption.get("date").asString to dateOption.get("option").asJsonArray.map { option ->
                      option.asString
                    }
                )
                selectedDayTimeMap[dateOptionList.last().first
                    .replace('年', '-')
                    .replace('月', '-')
                    .replace("日", "")] = dateOptionList.last().second.toMutableList()
              }
            }
            // then runs once with every entry, in server order, after the map is filled.
            then(dateOptionList)
          }
        }
      }
    }
  }
}
