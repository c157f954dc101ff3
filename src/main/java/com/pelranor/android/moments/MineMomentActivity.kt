/*
 * Lists the logged-in user's own moments, newest first, with pull-to-refresh and load-more. load()
 * asks for the current page filtered by User.self's id, appends the result and advances page. A
 * refresh resets page to 1 and clears the list before loading again. Each row's delete button
 * hands the moment to DeleteMomentAction, which reaches back into the public call, moments and
 * momentAdapter to remove that row.
 */
package com.pelranor.android.moments

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.model.Moment
import com.pelranor.android.model.User
import com.pelranor.android.view.PictureGridView
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import retrofit2.Call

/**
 * My moments, 20 per page, newest first. Each row's delete button opens DeleteActionDialog.
 */
class MineMomentActivity : BaseActivity() {

    /**
     * Public so DeleteMomentAction can store its delete request here and onDestroy cancels it as
     * well; a later load replaces it.
     */
    var call: Call<*>? = null
    /**
     * Shared with DeleteMomentAction, which removes entries by index and notifies momentAdapter at
     * that same index.
     */
    val moments = mutableListOf<Moment>()
    val momentAdapter = MomentAdapter()
    /**
     * The next page to request. It starts at 1 and only a successful load increases it.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_moment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        findViewById<SwipeRecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@MineMomentActivity)
            useDefaultLoadMore()
            // Load-more calls load() with the page that is current at that moment.
            setLoadMoreListener { load() }
            adapter = momentAdapter
        }
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Resetting before the request makes the first response land in an empty list at index
            // 0.
            page = 1
            moments.clear()
            momentAdapter.notifyDataSetChanged()
            load()
        }
        load()
    }

    private fun load() {
        // User.self must be set here. The user_id filter limits the list to that user's moments.
        call = Moment.load(mapOf(
            "page" to "$page",
            "page_size" to "20",
            "sort" to "create_time,desc",
            "user_id" to User.self!!.userId
        )) { success, wrapper, msg ->
            findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            if (success && wrapper != null) {
                // For example, after page 1 returns 20 items page becomes 2. A failed load leaves
                // page unchanged, so the next load-more retries the same page.
                page++
                val start = moments.size
                moments.addAll(wrapper.data)
                // The new rows are inserted after the old ones; with 20 held and 20 new, positions
                // 20 to 39 are notified.
                momentAdapter.notifyItemRangeInserted(start, wrapper.data.size)
                // More can be loaded while total exceeds what is held. Total 45 with 40 held gives
                // true; with 45 held it gives false and load-more stops.
                findViewById<SwipeRecyclerView>(R.id.recyclerView).loadMoreFinish(moments.isEmpty(), wrapper.total > moments.size)
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        call?.cancel()
        // Cleared after cancelling, so no finished request is kept.
        call = null
    }

    inner class MomentAdapter : RecyclerView.Adapter<MomentAdapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_mine_moment, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val moment = moments[position]
            holder.itemView.findViewById<TextView>(R.id.contentLabel).text = moment.content
            holder.itemView.findViewById<TextView>(R.id.timeLabel).text = DateFormat.format("yyyy-MM-dd HH:mm", moment.createTime)
            holder.itemView.findViewById<PictureGridView>(R.id.pictureGridView).apply {
                // The video icon shows whenever the moment has at least one video.
                showVideoIcon = !moment.video.isNullOrEmpty()
                // When video is non-null its cover urls are shown instead of the images. With both
                // null the grid gets an empty list.
                images = moment.video?.map { it.coverUrl } ?: moment.image?.map { it.url } ?: listOf()
            }
            holder.itemView.findViewById<TextView>(R.id.deleteButton).setOnClickListener {
                // The dialog is given the row's moment and the delete action to run on it.
                DeleteActionDialog(moment, DeleteMomentAction(this@MineMomentActivity))
                    .show(supportFragmentManager, "")
            }
        }

        override fun getItemCount() = moments.size
    }
}
