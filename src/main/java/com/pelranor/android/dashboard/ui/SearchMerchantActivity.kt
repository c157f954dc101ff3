/*
 * Searches merchants by name and shows the paged results in a list, where a tap opens a merchant
 * screen. Query submits and text changes feed beginSearch. It resets state for a new term,
 * requests the current page through Merchant.search, and appends each accepted response to
 * merchantList before notifying the adapter. The list's load-more callback asks for the next page
 * of the same term while totalMerchant exceeds the loaded count. The search callback, the click
 * handler and the adapter all share merchantList, so adapter positions are indexes into it.
 */
package com.pelranor.android.dashboard.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.merchant.MerchantActivity
import com.pelranor.android.model.Merchant

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_search_merchant.*
import kotlinx.android.synthetic.main.item_merchant.*

class SearchMerchantActivity : BaseActivity() {

    private lateinit var merchantAdapter: MerchantAdapter
    // Server-reported total for the current term; it stays 0 until a response arrives, so
    // load-more requests nothing before the first page.
    private var totalMerchant: Int = 0
    // Next page to request, starting at 1; it advances only when a successful, non-stale response
    // is appended.
    private var page: Int = 1
    private val merchantList: MutableList<Merchant> = mutableListOf()
    // Term whose results merchantList holds; beginSearch compares against it to spot both a new
    // term and a stale response.
    private var name: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_merchant)
        setSupportActionBar(toolbar)
        cancelLabel.setOnClickListener {
            finish()
        }

        merchantAdapter = MerchantAdapter()

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                beginSearch(query)
                // Returning false leaves SearchView's own submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Typing searches only from two characters on: "a" keeps the old results, while
                // "ab" starts a search.
                if (newText.length >= 2) {
                    beginSearch(newText)
                }
                return false
            }
        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The click position indexes merchantList directly, which matches the adapter because both
        // read the same list.
        recyclerView.setOnItemClickListener { view, position ->
            startActivity(Intent(this, MerchantActivity::class.java).apply {
                putExtra(
                    "merchantId",
                    merchantList[position].businessId
                )
                putExtra(
                    "userId",
                    merchantList[position].userInfo.userId
                )

            })
        }

        recyclerView.setLoadMoreListener {
            // With a total of 45 and 20 loaded, this requests the next page of the same name; once
            // all 45 are loaded it does nothing.
            if (totalMerchant > merchantList.size)
                beginSearch(name)
        }
        recyclerView.setAutoLoadMore(true)
        recyclerView.adapter = merchantAdapter
    }

    private fun beginSearch(name: String) {
        // A new search term discards the previous results and starts over at page 1
        if (name != this.name) {
            val oldCount = merchantList.size
            merchantList.clear()
            // The count is taken before clear so the adapter removes exactly the rows it was
            // showing.
            merchantAdapter.notifyItemRangeRemoved(0, oldCount)
            page = 1
            totalMerchant = 0
        }

        this.name = name
        // Captured so the callback can tell whether page moved on while this request was in
        // flight.
        val requestedPage = page
        // The indicator cannot be cancelled and is dismissed in the callback on every outcome,
        // including dropped responses.
        val hud = showSpinIndicator(cancellable = false).setGraceTime(600).show()
        Merchant.search(name, page) { success, merchantResponse, message ->
            hud.dismiss()
            // A late answer for an earlier term, or for a page that another request already
            // loaded, is dropped.
            if (name != this.name || requestedPage != page) return@search
            if (success) {
                if (merchantResponse != null) {
                    page++
                    val startPosition = merchantList.size
                    merchantList.addAll(merchantResponse.data)
                    merchantAdapter.notifyItemRangeInserted(
                        startPosition,
                        merchantResponse.data.size
                    )
                    // Re-arms load-more while the server holds more than is loaded.
                    totalMerchant = merchantResponse.total
                    // Reports whether the list is empty and whether more remain: with a total of
                    // 45 and 40 loaded it passes false and true.
                    recyclerView.loadMoreFinish(merchantList.isEmpty(), totalMerchant > merchantList.size)
                }
            } else {
                // A failure leaves page and the list unchanged, so the next search or load-more
                // asks for the same page again.
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    inner class MerchantAdapter : RecyclerView.Adapter<MerchantAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val root = layoutInflater.inflate(R.layout.item_merchant, parent, false)
            return ViewHolder(root)
        }

        override fun getItemCount(): Int {
            return merchantList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindData(merchantList[position])
        }

        inner class ViewHolder(override val containerView: View) :
            RecyclerView.ViewHolder(containerView), LayoutContainer {

            lateinit var merchant: Merchant

            init {
                // Clips the avatar image to the view's outline shape.
                avatarView.clipToOutline = true
            }

            fun bindData(merchant: Merchant) {
                this.merchant = merchant
                if (!merchant.userInfo.headImage.isNullOrEmpty()) {
                    Glide.with(avatarView).load(merchant.userInfo.headImage).into(avatarView)
                } else {
                    // Clearing the image keeps a recycled holder from showing the previous
                    // merchant's avatar.
                    avatarView.setImageBitmap(null)
                }
                titleLabel.text = merchant.name
                // A merchant without tags gives an empty first argument instead of null.
                contentLabel.text = getString(
                    R.string.merchant_search_item,
                    merchant.businessTags?.firstOrNull()?.name ?: "",
                    merchant.address,
                    merchant.detailedAddress
                )
            }
        }
    }
}
