/*
 * Lists one merchant's moments, newest first and ten per page, leaving out moments the user marked
 * not interesting. The merchant comes from the host MerchantActivity, which also receives the
 * total for its tab title after each load. Load-more appends through loadData, and pull-to-refresh
 * clears the list and restarts at page 1. The list and counters survive view recreation. A row's
 * more button offers delete to the merchant's own account, and not interested, block and report to
 * anyone else.
 */
package com.pelranor.android.merchant

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.pelranor.android.R
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.Moment
import com.pelranor.android.model.User
import com.pelranor.android.rest.CommonApi
import com.pelranor.android.view.CustomLoadMoreView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_merchant_moment.*
import kotlinx.android.synthetic.main.view_refresh_recycler.*
import retrofit2.Call

/**
 * The merchant page's moments tab: the owner's moments, newest first, ten per page. The owner
 * may delete a moment; anyone else may mark it not interesting, block its author or report it.
 */
class MomentFragment : Fragment() {

    /**
     * Casts the host on first use, so this fragment must sit in a MerchantActivity, which supplies
     * userId, merchantId and the tab title.
     */
    val owner by lazy { requireActivity() as MerchantActivity }

    /**
     * Shared by list loads and report requests, so onDestroyView cancels only whichever request
     * started last.
     */
    var call: Call<*>? = null
    val moments = mutableListOf<Moment>()
    val momentAdapter = MomentAdapter()
    /**
     * The server total from the last load, which decides whether load-more stays on.
     */
    private var totalMoment = 0
    /**
     * The next page to request, moved on only after a successful load.
     */
    private var page = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_refresh_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val customLoadMoreView = CustomLoadMoreView(requireContext())
        recyclerView.setLoadMoreView(customLoadMoreView)
        recyclerView.addFooterView(customLoadMoreView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setLoadMoreListener { loadData() }
        recyclerView.adapter = momentAdapter
        refreshLayout.setOnRefreshListener { refresh() }
        // The list outlives the view, so a recreated view only restores the load-more state.
        if (moments.isEmpty()) loadData() else recyclerView.loadMoreFinish(false, totalMoment > moments.size)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Callbacks write to refreshLayout and recyclerView, which go away with this view.
        call?.cancel()
        call = null
    }

    private fun refresh() {
        // Resetting page and totalMoment and clearing the rows before loading makes the next load
        // page 1 of an empty list.
        page = 1
        totalMoment = 0
        moments.clear()
        momentAdapter.notifyDataSetChanged()
        loadData()
    }

    private fun loadData() {
        refreshLayout.isRefreshing = true
        // Unlike the follow feed, no blacklist filter is sent here, and only uninterested moments
        // are excluded.
        call = Moment.load(mapOf(
            "page" to page.toString(),
            "page_size" to "10",
            "user_id" to owner.userId,
            "exclude_user_uninterested" to "1",
            "sort" to "create_time,desc"
        )) { success, wrapper, msg ->
            refreshLayout.isRefreshing = false
            if (success) {
                wrapper?.let {
                    page++
                    val oldSize = moments.size
                    moments.addAll(it.data)
                    // Only the appended rows are announced: with 10 held and 10 arriving,
                    // positions 10 to 19 are inserted.
                    momentAdapter.notifyItemRangeInserted(oldSize, it.data.size)
                    totalMoment = it.total
                    // The tab title is refreshed with the server total after every successful
                    // page.
                    owner.updateMomentTabTitle(totalMoment)
                    recyclerView.loadMoreFinish(moments.isEmpty(), totalMoment > moments.size)
                }
            } else {
                // A failure leaves page and the rows as they were, so load-more retries the same
                // page.
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showActions(moment: Moment) {
        // The owner test compares the signed-in user's shop id with the page's merchant id, and
        // the owner gets only delete.
        val actions = if (User.self?.businessInfo?.businessId == owner.merchantId) {
            arrayOf(getString(R.string.event_action_delete) to DeleteMomentAction(this, moment))
        } else {
            arrayOf(
                getString(R.string.action_not_interest) to NotInterestAction(this, moment),
                getString(R.string.action_add_block) to BlockFansAction(this, moment),
                getString(R.string.title_report) to {
                    val hud = showSpinIndicator()
                    // The indicator and the moment's dynamicId go to ReportTypeCallback, and the
                    // request is held in call.
                    call = CommonApi.loadReportType(ReportTypeCallback(this, hud, moment.dynamicId))
                })
        }
        // The spread passes each pair of the chosen array as a dialog entry, and no cancel entry
        // is added here.
        SimpleActionDialog(null, *actions).show(childFragmentManager, "")
    }

    /**
     * Sends a report for the moment in the Dynamic table with the chosen type, then shows the
     * server message whatever the result.
     */
    fun postReportType(type: String, dynamicId: String) {
        val hud = showSpinIndicator()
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

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.item_merchant_moment, parent, false))
        }

        override fun getItemCount() = moments.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindData(moments[position])
        }

        inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
            LayoutContainer {
            lateinit var moment: Moment

            /**
             * Set once per holder. moment is read at click time, so a recycled row acts on the
             * moment it now shows.
             */
            init {
                moreButton.setOnClickListener { showActions(moment) }
                commentLabel.setOnClickListener {
                    // The comment page receives the moment's dynamicId under the key momentId.
                    startActivity(Intent(context, AllCommentActivity::class.java).putExtra("momentId", moment.dynamicId))
                }
            }

            fun bindData(moment: Moment) {
                this.moment = moment
                timeLabel.text = DateFormat.format("yyyy/MM/dd HH:mm", moment.createTime)
                contentLabel.text = moment.content
                // The count is formatted into the comment_amount string, so the wording lives in
                // the resources.
                commentLabel.text = getString(R.string.comment_amount, moment.dynamicCommentCount)
            }
        }
    }
}
