/*
 * Shows one top comment passed in through the companion field, lists its replies 15 per page, and
 * posts new replies to it or to a tapped reply. In onCreate, the comment fills the header views,
 * and loadData fetches the first page. After that, the scroll listener fetches later pages and
 * swipe-to-refresh reloads from page 1. Paging state (page, totalComment, comments) is shared by
 * loadData and refresh. The refresh layout's spinner also works as the in-flight flag. A
 * successful publish bumps the shown count, clears the reply target and reloads the list a second
 * later.
 */
package com.pelranor.android.merchant

import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.dialog.ReportCommentDialog
import com.pelranor.android.holder.calls
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.holder.showSuccessIndicator
import com.pelranor.android.merchant.adapter.AllCommentAdapter
import com.pelranor.android.model.Comment
import com.pelranor.android.rest.ListWrapper

class ReplyCommentActivity : BaseActivity() {

  /**
   * The comment must be set before this activity starts; otherwise the require in onCreate throws.
   */
  companion object {
    var comment: Comment? = null
  }

  /**
   * Keeps the non-null comment for loadData, which runs again after onCreate and does not read the
   * companion field.
   */
  private lateinit var boundComment: Comment
  private lateinit var allCommentAdapter: AllCommentAdapter
  var replyComment: Comment? = null
  /**
   * Total reported with the last loaded page; it is 0 after a refresh, so the scroll listener
   * loads nothing more until a page arrives.
   */
  var totalComment = 0
  /**
   * Backs allCommentAdapter directly, so each change here is followed by a matching notify call.
   */
  val comments = mutableListOf<Comment>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_reply_comment)

    findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
      onBackPressed()
    }
    findViewById<View>(R.id.blankView).setOnClickListener {
      onBackPressed()
    }

    // The local copy lets require smart-cast the value to non-null for the rest of onCreate.
    val comment = comment
    require(comment != null)
    boundComment = comment
    findViewById<TextView>(R.id.titleLabel).text = getString(R.string.moment_comment, comment.userInfo.nickName)
    findViewById<TextView>(R.id.authorLabel).text = comment.userInfo.nickName
    findViewById<ImageView>(R.id.avatarView).clipToOutline = true
    comment.userInfo.headImage?.let {
      Glide.with(this)
          .load(it)
          .centerCrop()
          .into(findViewById<ImageView>(R.id.avatarView))
    }
    findViewById<TextView>(R.id.timeLabel).text = DateFormat.format("yyyy/MM/dd HH:mm", comment.createTime)
    findViewById<TextView>(R.id.contentLabel).text = comment.content
    findViewById<TextView>(R.id.commentAmountLabel).text = getString( R.string.comment_amount, comment.dynamicCommentCount)

    allCommentAdapter = AllCommentAdapter(this, comments)
    allCommentAdapter.onClickReply = {
      replyComment = it
      findViewById<EditText>(R.id.contentField).apply {
        setText(null)
        append("@" + it.userInfo.nickName + ": ")
      }
    }
    allCommentAdapter.onClickReport = {
      ReportCommentDialog("DynamicComment", it.dynamicCommentId).show(supportFragmentManager, "")
    }
    findViewById<RecyclerView>(R.id.recyclerView).apply {
      layoutManager = LinearLayoutManager(this@ReplyCommentActivity)
      adapter = allCommentAdapter
      addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
          // Loads the next page only when scrolling stops, no page load is in flight, more
          // comments remain, and the last fully visible row is within two of the end. For example,
          // with 15 loaded and row 13 visible, 15 <= 15 triggers a load.
          if (newState == RecyclerView.SCROLL_STATE_IDLE
              && !this@ReplyCommentActivity.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing
              && totalComment > comments.size
              && comments.size <= (layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() + 2) {
              loadData()
          }
        }
      })
    }
    findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
      refresh()
    }

    loadData()
    findViewById<EditText>(R.id.contentField).hint = getString(R.string.reply_activity_field_hint, comment.userInfo.nickName)
    findViewById<TextView>(R.id.publishButton).setOnClickListener {
      val field = findViewById<EditText>(R.id.contentField)
      val content = field.text.toString().trim()
      // Input that is empty or only whitespace is ignored without a message.
      if (content.isEmpty()) {
        return@setOnClickListener
      }
      val hud = showSpinIndicator(this).setGraceTime(200).show()
      // A reply goes to the chosen reply's id, or to the top comment when none has been tapped
      // since the last reply.
      Comment.reply(content, comment.dynamicId, replyComment?.dynamicCommentId  ?: comment.dynamicCommentId ) { success, _, msg ->
        hud.dismiss()
        if (success) {
          findViewById<TextView>(R.id.commentAmountLabel).apply {
            // The count is updated locally rather than reloaded, so the header matches the server
            // only by this increment.
            comment.dynamicCommentCount += 1
            text = getString( R.string.comment_amount, comment.dynamicCommentCount)
          }
          findViewById<EditText>(R.id.contentField).setText(null)
          replyComment = null
          val successHud = showSuccessIndicator(this, getString(R.string.publish_success))
          // After one second, the success indicator closes and the list reloads from page 1, so
          // the new reply shows up.
          findViewById<EditText>(R.id.contentField).postDelayed({
            successHud.dismiss()
            refresh()
          }, 1 * 1000)
        } else {
          Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
      }
    }
  }

  override fun onDestroy() {
    // The shared comment is cleared when the screen closes, so each launch needs it set again; a
    // screen recreated after a configuration change still finds it.
    if (isFinishing) comment = null
    super.onDestroy()
  }

  private fun refresh() {
    // The old size is taken before clearing, so the removal notice covers every row that was
    // shown.
    val length = comments.size
    comments.clear()
    allCommentAdapter.notifyItemRangeRemoved(0, length)
    page = 1
    totalComment = 0
    // A page load still in flight is cancelled, so its page cannot land on the reset list.
    calls.forEach { it.cancel() }
    loadData()
  }

  private var page = 1
  private fun loadData() {
    val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
    // The spinner doubles as the loading flag that the scroll listener checks, so a second page
    // load is not started while this one runs.
    if (!refreshLayout.isRefreshing) {
      refreshLayout.isRefreshing = true
    }

    Comment.load(mapOf(
      "top_dynamic_comment_id" to boundComment.dynamicCommentId,
      "page" to page.toString(),
      "page_size" to "15",
      "sort" to "create_time,desc"
    )) { success, wrapper: ListWrapper<Comment>?, msg ->
      refreshLayout.isRefreshing = false
      if (success) {
        val preLength = comments.size
        // If the wrapper or its data is null, nothing is added and page is not advanced, so the
        // same page is requested next time.
        wrapper?.data?.let {
          comments.addAll(it)
          totalComment = wrapper.total
          allCommentAdapter.notifyItemRangeInserted(preLength, it.size)
          // Post-increment compares the old value. For example, page 1 matches, scrolls to the top
          // and becomes 2, so the next load requests page 2.
          if (page++ == 1) {
            findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
          }
        }
      } else {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
      }
      // Runs on both success and failure, so the list holds no finished call.
      calls.clear()
    }.apply { calls.add(this) }
  }
}
