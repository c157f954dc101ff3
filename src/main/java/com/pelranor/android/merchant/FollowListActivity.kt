/*
 * Pages through the merchants the signed-in user follows, twenty at a time, into a list with a
 * load-more footer. loadData appends each page to dataList, announces just the inserted range and
 * advances page, and load-more calls it again. Each row's unfollow button passes its bound
 * merchant to FollowListCancelFollowLambda, created with this activity. onDestroy cancels the last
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
import com.pelranor.android.model.Merchant
import com.pelranor.android.model.User
import com.pelranor.android.view.CustomLoadMoreView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_follow_list.*
import kotlinx.android.synthetic.main.item_follow.*
import retrofit2.Call

/**
 * The merchants the signed-in user follows, twenty per page; each row can be unfollowed.
 */
class FollowListActivity : BaseActivity() {

    /**
     * The adapter's data, to which loadData only ever appends.
     */
    val dataList = mutableListOf<Merchant>()
    val adapter = FollowAdapter()
    /**
     * The latest list request, cancelled in onDestroy.
     */
    private var call: Call<*>? = null
    private var total = 0
    /**
     * The next page to request, moved on only after a successful load, so it holds 3 once pages 1
     * and 2 have arrived.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_list)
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
        // User.self!! throws when no user is signed in, so this screen assumes one.
        call = User.self!!.followList(page, 20) { success, wrapper, msg ->
            if (success) {
                wrapper?.let {
                    page++
                    val oldSize = dataList.size
                    dataList.addAll(it.data)
                    // With 40 rows held and 5 arriving, positions 40 to 44 are inserted and the
                    // earlier rows stay bound.
                    adapter.notifyItemRangeInserted(oldSize, it.data.size)
                    total = it.total
                    // Load-more stays on while the total exceeds the rows held, and the first
                    // argument reports whether the list is empty.
                    recyclerView.loadMoreFinish(dataList.isEmpty(), total > dataList.size)
                }
            } else {
                // On failure neither page nor total changes, so the next load-more retries the
                // same page.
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
        call?.cancel()
    }

    inner class FollowAdapter : RecyclerView.Adapter<FollowAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.item_follow, parent, false))
        }

        override fun getItemCount() = dataList.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindData(dataList[position])
        }

        inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
            LayoutContainer {
            lateinit var merchant: Merchant

            /**
             * Set once per holder. merchant is read at click time, so a recycled row unfollows the
             * shop it now shows.
             */
            init {
                cancelFollowButton.setOnClickListener { FollowListCancelFollowLambda(this@FollowListActivity)(merchant) }
            }

            fun bindData(merchant: Merchant) {
                // Assigned before the click listener can read the lateinit field.
                this.merchant = merchant
                // Cleared without an image so a reused row never keeps another shop's avatar.
                if (merchant.userInfo.headImage.isNullOrEmpty()) {
                    avatarView.setImageBitmap(null)
                } else {
                    Glide.with(avatarView).load(merchant.userInfo.headImage).centerCrop().into(avatarView)
                }
                nameLabel.text = merchant.name
            }
        }
    }
}
