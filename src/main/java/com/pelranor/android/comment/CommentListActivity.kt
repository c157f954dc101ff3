/*
 * Shows a paged comment list in one of three views: all comments, comments filtered by
 * reply_user_id, or comments filtered by user_id, both set to the current user. Each view keeps
 * its own list, page counter and server total, so switching views keeps what was already loaded.
 * One adapter shows the list that matches currentType. The popup menu sets currentType and calls
 * switchType, while load-more and pull-to-refresh pick one of three load functions from
 * currentType. Each load fetches 12 items, appends them, advances the page and tells recyclerView
 * whether more remain.
 */
package com.pelranor.android.comment

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ConvertUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.merchant.adapter.CommentAdapter
import com.pelranor.android.model.Comment
import com.pelranor.android.model.User
import com.pelranor.android.rest.ListWrapper

import kotlinx.android.synthetic.main.activity_comment_list.*

import retrofit2.Call

class CommentListActivity : BaseActivity() {

  private lateinit var commentAdapter: CommentAdapter

  /**
   * Server-reported totals per view, compared with the list size to decide if load-more stays on.
   * For example, total 30 with 24 loaded gives 30 > 24, so more pages remain.
   */
  private var totalForAll = 0
  private var totalForSent = 0
  private var totalForTo = 0

  private val allCommentList = ArrayList<Comment>()
  private val toCommentList = ArrayList<Comment>()
  private val sentCommentList = ArrayList<Comment>()
  /**
   * Next page to request for each view, starting at 1. It rises only after a successful response,
   * so a failed load asks for the same page again.
   */
  private var pageForAll = 1
  private var pageForTo = 1
  private var pageForSent = 1

  /**
   * Holds only the most recent request and its spinner. Starting a new load cancels the request
   * and dismisses the spinner before replacing them, and onDestroy does the same.
   */
  private var call: Call<*>? = null
  private var callSpin: KProgressHUD? = null
  /**
   * Chooses the list the adapter shows and the loader that load-more and refresh call. It is
   * public, and switchType must run after it changes so the adapter matches.
   */
  var currentType = Type.ALL
  /**
   * Bottom gap in pixels under every item, converted from 0.8dp.
   */
  private val itemDividerSize = ConvertUtils.dp2px(0.8f)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_comment_list)
    setSupportActionBar(toolbar)
    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
    }

    // The adapter starts on allCommentList to match the initial Type.ALL. switchType later swaps
    // its comments reference.
    commentAdapter = CommentAdapter(this, allCommentList)
    // Reply opens ReplayCommentActivity with the comment id, its moment id and the author's
    // nickname as extras.
    commentAdapter.onClickReply = {
      Intent(this@CommentListActivity, ReplayCommentActivity::class.java).apply {
        putExtra("commentId", it.dynamicCommentId)
        putExtra("momentId", it.dynamicId)
        putExtra("nickname", it.userInfo.nickName)
        startActivity(this)
      }
    }

    // The arrow points up while the menu is open. The popup's dismiss listener turns it back down.
    groupView.setOnClickListener {
      popupMenu.show()
      groupView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
          R.drawable.ic_keyboard_arrow_up_black_24dp, 0)
    }
    recyclerView.setAutoLoadMore(true)
    recyclerView.setLoadMoreListener {
      when (currentType) {
        Type.ALL -> loadAllComment()
        Type.TO -> loadToComment()
        Type.SENT -> loadSentComment()
      }
    }
    recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
      override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        outRect.bottom = itemDividerSize
      }
    })
    recyclerView.useDefaultLoadMore()
    recyclerView.adapter = commentAdapter

    // Refresh resets only the current view: total to 0, page to 1, and its list emptied. Removal
    // is notified with the old count before reloading, so the adapter's item count matches the
    // empty list before the new first page is inserted.
    refreshLayout.setOnRefreshListener {
      when (currentType) {
        Type.ALL -> {
          totalForAll = 0
          pageForAll = 1

          val count = allCommentList.size
          allCommentList.clear()
          commentAdapter.notifyItemRangeRemoved(0, count)
          loadAllComment()
        }
        Type.TO -> {
          totalForTo = 0
          pageForTo = 1

          val count = toCommentList.size
          toCommentList.clear()
          commentAdapter.notifyItemRangeRemoved(0, count)
          loadToComment()
        }
        Type.SENT -> {
          totalForSent = 0
          pageForSent = 1

          val count = sentCommentList.size
          sentCommentList.clear()
          commentAdapter.notifyItemRangeRemoved(0, count)
          loadSentComment()
        }
      }
    }

    // The first page of the all view loads as soon as the screen is built.
    loadAllComment()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Up behaves like back, then the item still goes to the superclass.
    if (item.itemId == android.R.id.home) onBackPressed()
    return super.onOptionsItemSelected(item)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cancels any pending request and dismisses the spinner so neither outlives the activity.
    call?.cancel()
    call = null
    callSpin?.dismiss()
  }

  enum class Type {
    ALL, TO, SENT
  }

  /**
   * Points the adapter at the chosen view's list. An empty list loads from its current page
   * counter. Otherwise only the load-more state is restored; for example, 12 loaded of 20 gives
   * loadMoreFinish(false, true).
   */
  fun switchType() {
    when (currentType) {
      Type.ALL -> {
        commentAdapter.comments = allCommentList
        commentAdapter.notifyDataSetChanged()
        if (allCommentList.isEmpty()) {
          loadAllComment()
        } else {
          recyclerView.loadMoreFinish(allCommentList.isEmpty(), totalForAll > allCommentList.size)
        }
      }
      Type.TO -> {
        commentAdapter.comments = toCommentList
        commentAdapter.notifyDataSetChanged()
        if (toCommentList.isEmpty()) {
          loadToComment()
        } else {
          recyclerView.loadMoreFinish(toCommentList.isEmpty(), totalForTo > toCommentList.size)
        }
      }
      Type.SENT -> {
        commentAdapter.comments = sentCommentList
        commentAdapter.notifyDataSetChanged()
        if (sentCommentList.isEmpty()) {
          loadSentComment()
        } else {
          recyclerView.loadMoreFinish(sentCommentList.isEmpty(),
              totalForSent > sentCommentList.size)
        }
      }
    }
  }

  /**
   * Requests the all view with user_comment=1 and no user filter, newest first. For example, page
   * 1 returning 12 items of total 30 sets pageForAll to 2, inserts rows 0 to 11 and keeps
   * load-more on.
   */
  private fun loadAllComment() {
    // The indicator can't be cancelled by the user. It is dismissed in the callback whether the
    // request succeeds or fails, or when a newer load cancels the request.
    call?.cancel()
    callSpin?.dismiss()
    val spin = showSpinIndicator(cancellable = false).setGraceTime(600).show().also { callSpin = it }
    call = Comment.load(mapOf(
        "sort" to "create_time,desc",
        "page" to "$pageForAll",
        "page_size" to "12",
        "top_dynamic_comment_id" to "",
        "user_comment" to "1"
    )) { success: Boolean, wrapper: ListWrapper<Comment>?, msg: String ->
      spin.dismiss()
      // The refresh indicator stops whether the request succeeded or not.
      refreshLayout.isRefreshing = false
      if (success) {
        // A success with a null wrapper leaves the page, total and list unchanged.
        wrapper?.apply {
          pageForAll++
          totalForAll = total
          val start = allCommentList.size
          allCommentList.addAll(data)
          // New rows are inserted after the old end, so existing rows are not rebound.
          commentAdapter.notifyItemRangeInserted(start, data.size)
          recyclerView.loadMoreFinish(allCommentList.isEmpty(),
              total > allCommentList.size)
        }
      } else {
        // On failure the server message is shown and the page counter stays put for a retry.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Same flow as loadAllComment, but filtered by reply_user_id set to the current user. User.self
   * must be set, or the !! throws.
   */
  private fun loadToComment() {
    call?.cancel()
    callSpin?.dismiss()
    val spin = showSpinIndicator(cancellable = false).setGraceTime(600).show().also { callSpin = it }
    // The user id is read at call time, so each request uses whoever is current then.
    val userId = User.self!!.userId
    call = Comment.load(mapOf(
        "sort" to "create_time,desc",
        "page" to "$pageForTo",
        "page_size" to "12",
        "reply_user_id" to userId,
        "top_dynamic_comment_id" to ""
    )) { success: Boolean, wrapper: ListWrapper<Comment>?, msg: String ->
      spin.dismiss()
      refreshLayout.isRefreshing = false
      if (success) {
        wrapper?.apply {
          pageForTo++
          totalForTo = total
          val start = toCommentList.size
          toCommentList.addAll(data)
          commentAdapter.notifyItemRangeInserted(start, data.size)
          recyclerView.loadMoreFinish(toCommentList.isEmpty(),
              total > toCommentList.size)
        }
      } else {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Same flow again, but filtered by user_id set to the current user, with its own page, total and
   * list.
   */
  private fun loadSentComment() {
    call?.cancel()
    callSpin?.dismiss()
    val spin = showSpinIndicator(cancellable = false).setGraceTime(600).show().also { callSpin = it }
    val userId = User.self!!.userId
    call = Comment.load(mapOf(
        "sort" to "create_time,desc",
        "page" to "$pageForSent",
        "page_size" to "12",
        "user_id" to userId,
        "top_dynamic_comment_id" to ""
    )) { success: Boolean, wrapper: ListWrapper<Comment>?, msg: String ->
      spin.dismiss()
      refreshLayout.isRefreshing = false
      if (success) {
        wrapper?.apply {
          pageForSent++
          totalForSent = total
          val start = sentCommentList.size
          sentCommentList.addAll(data)
          commentAdapter.notifyItemRangeInserted(start, data.size)
          recyclerView.loadMoreFinish(sentCommentList.isEmpty(),
              total > sentCommentList.size)
        }
      } else {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Built lazily on the first tap of groupView. Picking an item copies its title to groupView,
   * sets currentType and calls switchType.
   */
  private val popupMenu: PopupMenu by lazy {
    PopupMenu(this, groupView, Gravity.START).apply {
      with(menu) {
        add(Menu.NONE, R.id.menu_all_comment, 0, R.string.all_comment)
        add(Menu.NONE, R.id.menu_comment_me, 1, R.string.comment_me)
        add(Menu.NONE, R.id.menu_comment_sent, 2, R.string.comment_sent)
      }
      setOnMenuItemClickListener { item ->
        groupView.text = item.title
        when (item.itemId) {
          R.id.menu_all_comment -> {
            currentType = Type.ALL
            switchType()
          }
          R.id.menu_comment_me -> {
            currentType = Type.TO
            switchType()
          }
          R.id.menu_comment_sent -> {
            currentType = Type.SENT
            switchType()
          }
        }
        // Dismissing fires the dismiss listener, which restores the down arrow.
        dismiss()
        // Returning true marks the click as handled.
        return@setOnMenuItemClickListener true
      }
      setOnDismissListener {
        groupView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
            R.drawable.ic_keyboard_arrow_down_black_24dp, 0)
      }
    }
  }
}
