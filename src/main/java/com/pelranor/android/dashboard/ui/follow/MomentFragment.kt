/*
 * Shows the moments of followed merchants, twenty per page and newest first, with blacklisted and
 * uninterested authors left out by the request parameters. onViewCreated sets up the list, its
 * load-more footer and pull-to-refresh, then loads page 1. Load-more and refresh both go through
 * loadData, which appends to momentsList and advances page. Each row's more button opens an action
 * dialog, and its report entry fetches report types before postReportType sends the report. List
 * loads are held in loadCall and action requests in call, and onDestroyView cancels both.
 */
package com.pelranor.android.dashboard.ui.follow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.pelranor.android.R
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.merchant.SimpleActionDialog
import com.pelranor.android.model.Moment
import com.pelranor.android.rest.CommonApi
import com.pelranor.android.view.CustomLoadMoreView
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import kotlinx.android.synthetic.main.view_refresh_recycler.*
import retrofit2.Call

/**
 * The follow feed: moments of the merchants the user follows, with not interested, block and
 * report on each row. Tab 2 of FollowRecommendFragment.
 */
class MomentFragment : Fragment() {

    /**
     * The most recent action request; onDestroyView cancels it, and the list load kept apart in
     * loadCall.
     */
    var call: Call<*>? = null
    /**
     * Kept apart from call so that starting a report does not overwrite the handle of a list load
     * that is still running, which onDestroyView would then be unable to cancel.
     */
    private var loadCall: Call<*>? = null
    /**
     * The next page to request. loadData sends it and moves it on after each successful load, so
     * it holds 3 once pages 1 and 2 have arrived.
     */
    var page = 1
    /**
     * Backs momentAdapter. As a fragment field it outlives the view, which is why a new view
     * reloads from page 1.
     */
    val momentsList = mutableListOf<Moment>()
    val momentAdapter = MomentAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.view_refresh_recycler, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val customLoadMoreView = CustomLoadMoreView(requireContext())
        // The same view serves as the load-more indicator and the list footer, and the load-more
        // listener then calls loadData with the current page.
        recyclerView.setLoadMoreView(customLoadMoreView)
        recyclerView.addFooterView(customLoadMoreView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(MomentItemDecoration())
        recyclerView.setLoadMoreListener { loadData() }
        refreshLayout.setOnRefreshListener {
            // Emptying the list before the request blanks the rows while page 1 loads, and page 1
            // clears the list again when it arrives.
            page = 1
            momentsList.clear()
            momentAdapter.notifyDataSetChanged()
            loadData()
            // Refreshing marks the follow-feed notices read.
            TIMManager.getInstance().getConversation(TIMConversationType.C2C, "notice_dynamic")
                ?.run { setReadMessage(lastMsg, MomentReadMessageCallback()) }
        }
        recyclerView.adapter = momentAdapter
        // A new view starts over at page 1, which replaces whatever the list held.
        page = 1
        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending callbacks touch this view's refreshLayout and recyclerView, so both requests are
        // cancelled and dropped along with the view.
        call?.cancel()
        call = null
        loadCall?.cancel()
        loadCall = null
    }

    fun loadData() {
        // The spinner shows for every load, load-more included, and the callback turns it off
        // whatever the result.
        refreshLayout.isRefreshing = true
        loadCall = Moment.load(
            mapOf(
                "page" to "$page",
                "page_size" to "20",
                "is_focus" to "1",
                "exclude_user_blacklist" to "1",
                "exclude_user_uninterested" to "1",
                "sort" to "create_time,desc"
            )
        ) { success, wrapper, msg ->
            refreshLayout.isRefreshing = false
            // A success without a wrapper changes nothing, and only a failure shows the server
            // message.
            if (success && wrapper != null) {
                // Page 1 replaces the list, so a reload after a block does not repeat rows.
                if (page++ == 1) momentsList.clear()
                momentsList.addAll(wrapper.data)
                momentAdapter.notifyDataSetChanged()
                // The first argument tells whether the list is empty and the second whether rows
                // remain. With a total of 45, the 40 rows held after two pages leave more to load,
                // while the 45 held after the third do not.
                recyclerView.loadMoreFinish(momentsList.isEmpty(), wrapper.total > momentsList.size)
            } else if (!success) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showActions(moment: Moment) {
        // Not interested and block go to their action objects along with this fragment and the
        // moment, and cancel maps to null.
        SimpleActionDialog(
            null,
            getString(R.string.action_not_interest) to MomentNotInterestAction(this, moment),
            getString(R.string.action_add_block) to MomentBlockFansAction(this, moment),
            getString(R.string.title_report) to {
                val hud = showSpinIndicator(cancellable = false).setGraceTime(300).show()
                // The indicator and the moment's dynamicId go to MomentReportTypeResult, the
                // callback of the report type request. The request is held in call so that
                // onDestroyView can cancel it.
                call = CommonApi.loadReportType(MomentReportTypeResult(this, hud, moment.dynamicId))
            },
            getString(R.string.action_cancel) to null
        ).show(childFragmentManager, "")
    }

    fun postReportType(type: String, dynamicId: String) {
        val hud = showSpinIndicator(cancellable = false).setGraceTime(300).show()
        // Reports the moment in the Dynamic table with the chosen type. The indicator is dismissed
        // and the server message shown on success and failure alike.
        call = CommonApi.report(JsonObject().apply {
            addProperty("table", "Dynamic")
            addProperty("table_id", dynamicId)
            addProperty("type", type)
        }) { _, _, msg ->
            hud.dismiss()
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    inner class MomentAdapter : RecyclerView.Adapter<MomentAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(layoutInflater.inflate(R.layout.item_follow_moment, parent, false))

        override fun getItemCount() = momentsList.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val moment = momentsList[position]
            Glide.with(holder.avatarView).load(moment.userInfo.headImage).into(holder.avatarView)
            // A null nickname falls back to the merchant name, while an empty nickname is shown as
            // it is.
            holder.nameLabel.text = moment.userInfo.nickName ?: moment.businessInfo.name
            holder.contentLabel.text = moment.content
            // Set on every bind so that a recycled button acts on the moment now at this position.
            holder.moreButton.setOnClickListener { showActions(moment) }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val avatarView: ImageView = view.findViewById(R.id.avatarView)
            val nameLabel: TextView = view.findViewById(R.id.nameLabel)
            val contentLabel: TextView = view.findViewById(R.id.contentLabel)
            val moreButton: ImageView = view.findViewById(R.id.moreButton)
        }
    }
}
