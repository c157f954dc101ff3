/*
 * Shows the user's coupons of type material_object_coupon as a paged list with pull-to-refresh and
 * load-more, and lets a coupon be claimed through a dialog. load() requests the current page of 20
 * through UserCoupon.query and appends the results. page, totalAmount and prizeList are shared
 * state that a refresh resets before asking for page 1 again. Tapping an unused coupon opens
 * GetPrizeDialog and starts refreshCouponStatus, which polls every two seconds while that dialog
 * is open and switches to PrizePickedDialog once the coupon reports as used.
 */
package com.pelranor.android.prize

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ConvertUtils
import com.google.gson.JsonObject
import com.pelranor.android.R
import com.pelranor.android.dialog.GetPrizeDialog
import com.pelranor.android.dialog.PrizePickedDialog
import com.pelranor.android.merchant.MerchantActivity
import com.pelranor.android.model.UserCoupon
import com.pelranor.android.rest.ListWrapper
import com.pelranor.android.view.CustomLoadMoreView
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import retrofit2.Call

class PrizeListFragment : Fragment() {
    private lateinit var prizeAdapter: CouponAdapter

    /**
     * Held by the fragment rather than the view, so the list survives view recreation and
     * onViewCreated can reuse it.
     */
    private val prizeList = mutableListOf<UserCoupon>()

    /**
     * Next page to request, starting at 1; it only advances after a successful response with a
     * body.
     */
    private var page = 1

    /**
     * Total count reported by the server, kept so load-more state can be restored without a new
     * request.
     */
    private var totalAmount = 0

    /**
     * Latest page request and latest coupon status poll, kept so onDestroyView can cancel them.
     */
    private var call: Call<*>? = null
    private var statusCall: Call<*>? = null

    /**
     * Non-null only while the claim dialog is open; the status poll keeps going only while this is
     * set.
     */
    var getPrizeDialog: GetPrizeDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_refresh_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter shares the prizeList instance, so later list changes only need a notify
        // call.
        prizeAdapter = CouponAdapter(context!!, prizeList)

        // A coupon with no usedTime is treated as unclaimed and gets the claim dialog; otherwise
        // the picked dialog is shown.
        prizeAdapter.onClickGetPrize = {
            if (it.usedTime == null) {
                getPrizeDialog = GetPrizeDialog(context!!,this, it).apply {
                    setOnDismissListener {
                        // Clearing the reference on dismiss makes the next poll result stop the
                        // polling loop.
                        getPrizeDialog = null
                    }
                    show()
                }
                refreshCouponStatus(it)
            } else {
                PrizePickedDialog(context!!,it).show()
            }
        }

        prizeAdapter.onClickEnterMerchantPage = {
            val intent = Intent(context, MerchantActivity::class.java).also { intent ->
                intent.putExtra("merchantId", it.coupon.businessInfo.businessId)
                intent.putExtra("userId", it.coupon.userInfo.userId)
            }
            startActivity(intent)
        }

        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)

        val loadMoreView = CustomLoadMoreView(context!!)

        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).setLoadMoreView(loadMoreView)
        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).addFooterView(loadMoreView)

        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).setLoadMoreListener {
            load()
        }

        // State is reset before load() so the callback sees page 1 and uses a full notify instead
        // of a range insert.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            totalAmount = 0
            page = 1
            prizeList.clear()
            prizeAdapter.notifyDataSetChanged()
            load()
        }

        // 16dp becomes the top gap, and each side gets half, 8dp.
        val offset = ConvertUtils.dp2px(16f)
        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
                outRect.top = offset
                outRect.left = offset/2
                outRect.right = offset/2
            }
        })

        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).adapter = prizeAdapter

        // If the list is already filled from an earlier view, no request is sent; for example,
        // with 40 loaded and totalAmount 45, load-more is re-enabled.
        if (prizeList.isEmpty()) {
            load()
        } else {
            requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).loadMoreFinish(prizeList.isEmpty(), totalAmount > prizeList.size)
        }
    }

    fun refreshCouponStatus(coupon: UserCoupon) {
        statusCall = coupon.refreshStatus { success, result: JsonObject?, msg ->
            if (success) {
                if (result != null) {
                    // A missing isUsed field gives null, which is not 0, so that case is also
                    // handled as used.
                    if (result["isUsed"]?.asInt != 0) {
                        getPrizeDialog?.dismiss()
                        PrizePickedDialog(context!!,coupon).show()
                    } else if (getPrizeDialog != null) {
                        // Poll again while the dialog is still open
                        view?.postDelayed({
                            // The retry is posted on the fragment's view, so once the view is gone
                            // no further poll is scheduled.
                            refreshCouponStatus(coupon)
                        }, 2000)
                    }
                }
            } else {
                // On failure the message is shown and no further poll is scheduled.
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the dialog reference ends the polling chain at its next result.
        getPrizeDialog = null

        call?.cancel()
        call = null
        statusCall?.cancel()
        statusCall = null
    }

    private fun load() {
        // A pull-to-refresh has already turned the spinner on; load-more and the first load turn
        // it on here.
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing.not()) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        }

        // A page request still in flight is cancelled, so its answer can't land on the reset list.
        call?.cancel()
        call = UserCoupon.query(params = mapOf(
            "page" to page.toString(),
            "page_size" to "20",
            "coupon_type" to "material_object_coupon"
        )) { success, result: ListWrapper<UserCoupon>?, msg ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            if (success) {
                if (result != null) {
                    // The old page value is compared before the increment. For example, page 1
                    // gets a full notify and becomes 2. If 20 items are loaded and page 2 returns
                    // 15, rows 20 to 34 are inserted.
                    if (page++ == 1) {
                        prizeList.addAll(result.data)
                        prizeAdapter.notifyDataSetChanged()
                    } else {
                        val oldSize = prizeList.size
                        prizeList.addAll(result.data)
                        prizeAdapter.notifyItemRangeInserted(oldSize, result.data.size)
                    }
                    totalAmount = result.total

                    // The second argument says whether more pages exist; for example, a total of
                    // 45 with 40 loaded leaves load-more on.
                    requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).loadMoreFinish(prizeList.isEmpty(), result.total > prizeList.size)
                }
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

                // page was not advanced on failure, so the next load-more asks for the same page
                // again.
                requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).loadMoreError(0, msg)
            }
        }
    }
}
