/*
 * Shows one merchant's events inside MerchantActivity, paging 10 at a time by the activity's
 * userId with business-top events first, then newest. Each change to the total is mirrored into
 * the activity's tab title. Tapping an item opens its preview in a web view. The more button opens
 * a management dialog when the signed-in user's business id equals the activity's merchantId, and
 * otherwise a report flow that loads reasons from the server and posts the chosen one. Each
 * network action shows a spinner, stores its request in call and toasts the server message when it
 * finishes.
 */
package com.pelranor.android.merchant

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.android.R
import com.pelranor.android.dashboard.ui.follow.EventFragment
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.Event
import com.pelranor.android.model.User
import com.pelranor.android.rest.CommonApi
import com.pelranor.android.spread.SpreadSetupActivity
import com.pelranor.android.webbrowser.WebViewActivity

class EventListFragment : EventFragment(true) {

    /**
     * Lazy, so requireActivity runs only on first use, after the fragment is attached; a host that
     * is not a MerchantActivity throws a ClassCastException.
     */
    val owner by lazy { requireActivity() as MerchantActivity }

    /**
     * Sort keys are comma-joined field and direction pairs separated by a bar: is_business_top
     * descending, then create_time descending.
     */
    override fun queryMap() = mapOf(
        "page" to page.toString(),
        "page_size" to "10",
        "user_id" to owner.userId,
        "exclude_user_uninterested" to "1",
        "sort" to "is_business_top,desc|create_time,desc"
    )

    override var totalEvent: Int
        get() = super.totalEvent
        set(value) {
            // Any assignment, including the decrement after a delete, goes through here, so the
            // tab title always follows the stored total.
            super.totalEvent = value
            owner.updateEventTabTitle(value)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every row belongs to the same merchant, so the per-row merchant view is hidden.
        eventAdapter.merchantViewVisibility = View.GONE
        eventAdapter.onClickMoreBtn = { event: Event ->
            //当前用户就是该商家时显示管理操作，否则进入举报。
            val businessId = User.self?.businessInfo?.businessId
            if (businessId == owner.merchantId) {
                // Each label reflects the event's current state, e.g. an event already on top
                // shows the cancel-stick-top label.
                val options = mutableListOf<Pair<String, () -> Unit>>(
                    Pair(
                        getString(if (event.isBusinessTop) R.string.cancel_stick_top else R.string.stick_top),
                        {
                            val hud = showSpinIndicator().setGraceTime(200).show()
                            call = event.toggleStickTop { success, _, msg ->
                                hud.dismiss()
                                if (success) {
                                    // The index is found before the flag is flipped;
                                    // notifyItemChanged then redraws only that row.
                                    val index = this@EventListFragment.eventList.indexOf(event)
                                    event.isBusinessTop = !event.isBusinessTop
                                    this@EventListFragment.eventAdapter.notifyItemChanged(index)
                                }
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            }
                        }),
                    Pair(
                        getString(R.string.promotion),
                        {
                            val intent = Intent(this.context, SpreadSetupActivity::class.java)
                            intent.putExtra("activityId", event.activitiesId)
                            this.startActivity(intent)
                        }),
                    Pair(
                        getString(if (event.option.showCollect) R.string.event_option_not_open_entries else R.string.event_option_open_entries),
                        {
                            val hud = showSpinIndicator().setGraceTime(200).show()
                            call = event.toggleShowCollect { success, _, msg ->
                                hud.dismiss()
                                if (success) {
                                    // Only the local flag is flipped and no row is redrawn; the
                                    // new state shows in the label the next time this dialog is
                                    // built.
                                    event.option.showCollect = !event.option.showCollect
                                }
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                call = null
                            }
                        }),
                    Pair(
                        getString(if (event.option.showResult) R.string.event_option_not_open_event_result else R.string.event_option_open_event_result),
                        {
                            val hud = showSpinIndicator().setGraceTime(200).show()
                            call = event.toggleShowResult { success, _, msg ->
                                hud.dismiss()
                                if (success) {
                                    event.option.showResult = !event.option.showResult
                                }
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            }
                        }))
                options.add(Pair(
                    getString(R.string.event_action_delete),
                    {
                        val hud = showSpinIndicator().setGraceTime(300).show()
                        call = event.delete { success, _, msg ->
                            hud.dismiss()
                            if (success) {
                                // The index is looked up when the response arrives, not when the
                                // dialog opened, so the list's current state decides which row is
                                // removed.
                                val index = eventList.indexOf(event)
                                eventList.removeAt(index)
                                eventAdapter.notifyItemRemoved(index)
                                // The server total drops by one; the setter shows it in the tab title.
                                totalEvent -= 1
                            }
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    })
                )
                // The spread passes the pairs as varargs, so the dialog lists them in insertion
                // order with delete last.
                SimpleActionDialog(event.title, *options.toTypedArray()).show(childFragmentManager, "")
            } else {
                // Users who are not this merchant can only report the event, keyed by its
                // activitiesId.
                showReportType(event.activitiesId)
            }
        }
        eventAdapter.onClickItem = { event ->
            WebViewActivity.start(context!!, event.preview)
        }
    }

    internal fun showReportType(activityId: String) {
        val hud = showSpinIndicator().setGraceTime(300).show()
        // On success, each returned reason string is both the dialog label and the type sent back
        // in postReportType.
        call = CommonApi.loadReportType { success: Boolean, data: List<String>?, msg: String ->
            hud.dismiss()
            if (success) {
                SimpleActionDialog(
                    getString(R.string.title_report),
                    *data!!.map { Pair(it, { postReportType(it, activityId) }) }.toTypedArray()
                ).show(childFragmentManager, "")
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 举报理由
     */
    internal fun postReportType(type: String, activityId: String) {
        val hud = showSpinIndicator().setGraceTime(300).show()
        // The report names the Activities table, the event id and the chosen reason; the response
        // body is ignored and only the message is shown.
        call = CommonApi.report(JsonObject().apply {
            addProperty("table", "Activities")
            addProperty("table_id", activityId)
            addProperty("type", type)
        }) { success: Boolean, _: JsonNull?, msg: String ->
            hud.dismiss()
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
