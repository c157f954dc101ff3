/*
 * Pages through the signed-in user's fans twenty at a time into a list with a load-more footer.
 * Each load appends to dataList, tells the adapter only the inserted range and advances page. The
 * row buttons hand the bound fan to FansListRemoveFanLambda and FansListBlockTooltipLambda, both
 * created with this activity. onDestroy dismisses any tooltip still showing and cancels the last
 * request.
 */
package com.pelranor.android.merchant

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.model.User
import com.pelranor.android.view.CustomLoadMoreView
import com.tooltip.Tooltip
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_fans_list.*
import kotlinx.android.synthetic.main.item_fans.*
import retrofit2.Call

/**
 * The fans of the signed-in user's shop, twenty per page. A row's fan can be removed, or blocked
 * through the tooltip its more button opens.
 */
class FansListActivity : BaseActivity() {

    val dataList = mutableListOf<User>()
    val adapter = FansAdapter()
    /**
     * The tooltip now on screen, if any, kept so that onDestroy can dismiss it.
     */
    var showingTooltip: Tooltip? = null
    var previousUser: User? = null
    /**
     * The latest fans request, which onDestroy cancels.
     */
    private var call: Call<*>? = null
    private var total = 0
    /**
     * The next page to request. It moves on only after a successful load.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fans_list)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        val customLoadMoreView = CustomLoadMoreView(this)
        recyclerView.setLoadMoreView(customLoadMoreView)
        recyclerView.addFooterView(customLoadMoreView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setLoadMoreListener { loadData() }
        recyclerView.adapter = adapter
        loadData()
    }

    private fun loadData() {
        // Needs a signed-in user, because User.self!! throws when there is none.
        call = User.self!!.fansList(page, 20) { success, wrapper, msg ->
            if (success) {
                wrapper?.let {
                    page++
                    val oldSize = dataList.size
                    dataList.addAll(it.data)
                    // Only the new rows are announced: with 20 held and 20 arriving, positions 20
                    // to 39 are inserted.
                    adapter.notifyItemRangeInserted(oldSize, it.data.size)
                    total = it.total
                    // More remains while the server's total exceeds the rows held.
                    recyclerView.loadMoreFinish(dataList.isEmpty(), total > dataList.size)
                }
            } else {
                // On failure page stays where it was, so the next load-more asks for the same page
                // again.
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        showingTooltip?.dismiss()
        call?.cancel()
    }

    inner class FansAdapter : RecyclerView.Adapter<FansAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.item_fans, parent, false))
        }

        override fun getItemCount() = dataList.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindData(dataList[position])
        }

        inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
            LayoutContainer {
            lateinit var user: User

            /**
             * Listeners are set once per holder and read user only when clicked, so a recycled row
             * acts on the fan it now shows.
             */
            init {
                removeButton.setOnClickListener { FansListRemoveFanLambda(this@FansListActivity)(user) }
                moreButton.setOnClickListener { FansListBlockTooltipLambda(this@FansListActivity)(it, user) }
            }

            fun bindData(user: User) {
                // Assigned before any click can read the lateinit field, which would throw if it
                // were read first.
                this.user = user
                // Cleared without an image so a reused row never keeps another fan's avatar.
                if (user.headImage.isNullOrEmpty()) {
                    avatarView.setImageBitmap(null)
                } else {
                    Glide.with(avatarView).load(user.headImage).centerCrop().into(avatarView)
                }
                nameLabel.text = user.nickName
            }
        }
    }
}
