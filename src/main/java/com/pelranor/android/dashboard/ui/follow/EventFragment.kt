/*
 * Shows a paged, pull-to-refresh list of events in a RecyclerView and handles the per-item actions
 * the adapter reports. The adapter and its click handlers are built once in onCreate over
 * eventList, while onViewCreated wires the recycler, refresh layout and scroll broadcasts to that
 * adapter each time a view is made. loadData fetches a page using the subclass's queryMap, appends
 * it to eventList and advances page; refresh and a successful block reset both and start again
 * from page 1. Action requests are held in call and list loads in loadCall, and onDestroyView
 * cancels both.
 */
package com.pelranor.android.dashboard.ui.follow

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.google.gson.JsonObject
import com.pelranor.android.R
import com.pelranor.android.dashboard.MainActivity
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.merchant.SimpleActionDialog
import com.pelranor.android.model.Event
import com.pelranor.android.model.User
import com.pelranor.android.rest.CommonApi
import com.pelranor.android.rest.ListWrapper
import com.pelranor.android.view.CustomLoadMoreView
import com.pelranor.android.webbrowser.WebViewActivity
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import kotlinx.android.synthetic.main.view_refresh_recycler.*
import retrofit2.Call

/**
 * Subclasses supply only queryMap, the parameters for each Event.load; businessTop goes straight
 * to the adapter.
 */
abstract class EventFragment(private val businessTop: Boolean) : Fragment() {

    /**
     * Holds only the most recently started action request; each new one overwrites it, so
     * onDestroyView cancels just that one. The list load keeps its own handle, loadCall, so an
     * action cannot leave a load running after the view is gone.
     */
    var call: Call<*>? = null
    /**
     * Handle of the latest Event.load request; loadData replaces it on each call.
     */
    private var loadCall: Call<*>? = null
    /**
     * Built in onCreate as a fragment field, so it outlives each RecyclerView it is attached to in
     * onViewCreated.
     */
    lateinit var eventAdapter: EventAdapter
        protected set
    /**
     * Mutated in place by loadData, refresh and the action handlers, each change followed by a
     * notify call on eventAdapter.
     */
    val eventList = mutableListOf<Event>()
    /**
     * Server total from the last loaded page, compared with eventList.size to decide whether more
     * pages exist; refresh sets it back to 0.
     */
    protected open var totalEvent = 0
    /**
     * Next page to load, starting at 1 and advanced after each successful load; it is not passed
     * to Event.load directly, so only queryMap can carry it.
     */
    protected var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventAdapter = EventAdapter(context!!, businessTop, eventList, 0).apply {
            onClickPlay = {
            }
            // The request depends on isCollection, and the flag and icon change only on success,
            // while the server message is shown either way.
            onClickCollect = { img, item ->
                val loadingHUD = showSpinIndicator(cancellable = false).setGraceTime(200).show()
                call = if (item.isCollection) {
                    item.deleteCollect { success, _, msg ->
                        loadingHUD.dismiss()
                        if (success) {
                            item.isCollection = false
                            img.setImageResource(R.drawable.collect_inactive)
                        }
                        Toast.makeText(this@EventFragment.context, msg, Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    item.collect { success, _, msg ->
                        loadingHUD.dismiss()
                        if (success) {
                            item.isCollection = true
                            img.setImageResource(R.drawable.collect_active)
                        }
                        Toast.makeText(this@EventFragment.context, msg, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
            // Action sheet entries map a label to a lambda; the cancel entry maps to null.
            onClickMoreBtn = { item ->
                SimpleActionDialog(
                    null,
                    getString(R.string.action_not_interest) to {
                        val loadingHUD = showSpinIndicator(cancellable = false).setGraceTime(300).show()
                        call = item.notInterest { success, _, msg ->
                            loadingHUD.dismiss()
                            if (success) {
                                val index = eventList.indexOf(item)
                                // the list may have been reloaded while the request was pending
                                if (index >= 0) {
                                    eventList.removeAt(index)
                                    eventAdapter.notifyItemRemoved(index)
                                }
                            }
                            Toast.makeText(this@EventFragment.context, msg, Toast.LENGTH_SHORT)
                                .show()
                        }
                    },
                    getString(R.string.action_add_block) to {
                        val loadingHUD = showSpinIndicator(cancellable = false).setGraceTime(200).show()
                        val blockedId = item.userInfo.userId
                        // On success the whole list is cleared and reloaded from page 1 instead of
                        // removing single rows; totalEvent is left for the next load to overwrite.
                        call = User.self?.blockFans(blockedId) { success, _, msg ->
                            loadingHUD.dismiss()
                            if (success) {
                                page = 1
                                eventList.clear()
                                eventAdapter.notifyDataSetChanged()
                                loadData()
                            }
                            Toast.makeText(this@EventFragment.context, msg, Toast.LENGTH_SHORT)
                                .show()
                        }
                        // With no signed-in user nothing is sent, so the indicator goes at once
                        if (call == null) loadingHUD.dismiss()
                    },
                    getString(R.string.action_report_event) to {
                        // Reporting takes two requests: the report types are fetched first, then
                        // the chosen one is posted.
                        showReportType(item.activitiesId)
                    },
                    getString(R.string.action_cancel) to null
                ).show(childFragmentManager, "")
            }
            onClickItem = {
                WebViewActivity.start(this@EventFragment.context!!, it.preview)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_refresh_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val customLoadMoreView = CustomLoadMoreView(context!!)
        // The same view serves as the load-more indicator and is also added as a footer.
        recyclerView.setLoadMoreView(customLoadMoreView)
        recyclerView.addFooterView(customLoadMoreView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Reaching the end calls loadData, which fetches whatever page is current.
        recyclerView.setLoadMoreListener { loadData() }
        //分割线
        val dividerHeight = ConvertUtils.dp2px(0.6f)
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, itemPosition: Int,
                parent: RecyclerView
            ) {
                outRect.top = dividerHeight//上下的间距
            }
        })
        // Besides reloading from page 1, marks the C2C conversation "notice_activities" as read up
        // to its last message; if getConversation returns null the run block is skipped.
        refreshLayout.setOnRefreshListener {
            refresh()
            val identifier = "notice_activities"
            TIMManager.getInstance()
                .getConversation(TIMConversationType.C2C, identifier)?.run {
                    setReadMessage(
                        lastMsg,
                        object : TIMCallBack {
                            override fun onSuccess() {

                            }

                            override fun onError(code: Int, desc: String?) {

                            }
                        })
                }
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scrolling up sends showNavIntent and scrolling down sends hideNavIntent as local
                // broadcasts; a dy of 0 sends nothing.
                if (dy < 0) {
                    // 向上滚动
                    LocalBroadcastManager.getInstance(this@EventFragment.context!!)
                        .sendBroadcast(MainActivity.showNavIntent)
                } else if (dy > 0) {
                    // 向下滚动
                    LocalBroadcastManager.getInstance(this@EventFragment.context!!)
                        .sendBroadcast(MainActivity.hideNavIntent)
                }
            }
        })
        recyclerView.adapter = eventAdapter
        // A new view over a kept list skips the request and only restores load-more state, e.g.
        // totalEvent 45 with 40 items keeps loading enabled.
        if (eventList.isEmpty()) loadData() else recyclerView.loadMoreFinish(
            eventList.isEmpty(),
            totalEvent > eventList.size
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the outstanding action and load requests and clears both handles so a later view
        // starts with none.
        call?.cancel()
        call = null
        loadCall?.cancel()
        loadCall = null
    }

    /**
     * Called anew on every load, so an implementation can read the current page.
     */
    abstract fun queryMap(): Map<String, String>

    /**
     * dynamicId is the item's activitiesId; each report type string becomes both an entry label
     * and the value later posted.
     */
    private fun showReportType(dynamicId: String) {
        val loadingHUD = showSpinIndicator(cancellable = false).setGraceTime(300).show()
        call = CommonApi.loadReportType { success, reportTypes, msg ->
            loadingHUD.dismiss()
            if (success) {
                SimpleActionDialog(
                    getString(R.string.title_report),
                    *reportTypes!!.map {
                        it to { postReportType(it, dynamicId) }
                    }.toTypedArray()
                ).show(childFragmentManager, "")
            } else {
                Toast.makeText(this@EventFragment.context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun postReportType(type: String, dynamicId: String) {
        val loadingHUD = showSpinIndicator(cancellable = false).setGraceTime(300).show()
        // Files the report against the Activities table with the event id and chosen type; only
        // the server message is shown, whatever the outcome.
        call = CommonApi.report(
            JsonObject().apply {
                addProperty("table", "Activities")
                addProperty("table_id", dynamicId)
                addProperty("type", type)
            }
        ) { _, _, msg ->
            loadingHUD.dismiss()
            Toast.makeText(this@EventFragment.context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Resetting page before loading makes loadData's page check see 1 and redraw the whole list.
     */
    fun refresh() {
        page = 1
        totalEvent = 0
        eventList.clear()
        eventAdapter.notifyDataSetChanged()
        loadData()
    }

    fun loadData() {
        // The refresh spinner also marks load-more requests, and is set only if not already
        // showing.
        if (!refreshLayout.isRefreshing) {
            refreshLayout.isRefreshing = true
        }
        loadCall = Event.load(queryMap()) { success: Boolean, wrapper: ListWrapper<Event>?, msg: String ->
            refreshLayout.isRefreshing = false
            if (success) {
                // A successful call with a null wrapper changes nothing, leaving page and
                // load-more state as they were.
                wrapper?.let {
                    val oldSize = eventList.size
                    eventList.addAll(it.data)
                    // page++ compares the old value, then advances it: a first load of 20 items
                    // gives oldSize 0, a full redraw and page 2; the next 20 insert at 20..39 and
                    // page becomes 3.
                    if (page++ == 1) {
                        eventAdapter.notifyDataSetChanged()
                    } else {
                        eventAdapter.notifyItemRangeInserted(oldSize, it.data.size)
                    }
                    totalEvent = it.total
                    // Load-more stays on only while total exceeds the loaded count; whether the
                    // list is empty is reported separately.
                    recyclerView.loadMoreFinish(
                        eventList.isEmpty(),
                        it.total > eventList.size
                    )
                }
            } else {
                // On failure page is not advanced and the list is left unchanged.
                Toast.makeText(this@EventFragment.context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
