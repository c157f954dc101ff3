/*
 * Shows the comments of one moment, identified by the "momentId" extra, as a paged list with
 * pull-to-refresh and load-more. A bottom input field lets the user post a top-level comment or a
 * reply. loadData fetches the next page and advances page; refresh clears the list and page state
 * and then calls loadData again. The publish button posts through Comment.reply. replyComment is
 * shared between the adapter's reply tap and the publish callback: it picks the comment being
 * answered and decides whether a successful post reloads the whole list or only bumps that
 * comment's reply count.
 */
package com.pelranor.android.merchant

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.KeyboardUtils
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.dialog.ReportCommentDialog
import com.pelranor.android.holder.calls
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.holder.showSuccessIndicator
import com.pelranor.android.merchant.adapter.AllCommentAdapter
import com.pelranor.android.model.Comment
import com.pelranor.android.rest.ListWrapper
import com.pelranor.android.view.CustomLoadMoreView
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import retrofit2.Call

class AllCommentActivity : BaseActivity() {

    private lateinit var momentId: String
    /**
     * Set by a reply tap and cleared only after a successful post, so every post until then is
     * sent as a reply to this comment.
     */
    var replyComment: Comment? = null
    /**
     * Backing list handed to the adapter; it is changed in place, and each change is followed by a
     * matching notify call.
     */
    val comments = ArrayList<Comment>()
    private lateinit var allCommentAdapter: AllCommentAdapter
    /**
     * Total reported by the server for the current listing; refresh resets it to 0.
     */
    private var totalComment = 0
    /**
     * Next page number to request, starting at 1; loadData advances it after each successful page.
     */
    private var page = 1
    /**
     * Latest page request, kept so that refresh can cancel it.
     */
    private var loadCall: Call<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_comment)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // A missing extra becomes an empty id and onCreate throws, so callers must always pass
        // "momentId".
        momentId = intent.getStringExtra("momentId") ?: ""
        if (momentId.isEmpty()) {
            throw IllegalArgumentException("momentId can not be empty")
        }

        allCommentAdapter = AllCommentAdapter(this, comments).apply {
            // The tapped comment reaches ReplyCommentActivity through its comment field rather
            // than the intent, and it is assigned before the activity starts.
            onClickMore = {
                val intent = Intent(this@AllCommentActivity, ReplyCommentActivity::class.java)
                ReplyCommentActivity.comment = it
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this@AllCommentActivity).toBundle())
            }

            // Clears the input and prefixes it with "@nickname: "; this prefix is part of the text
            // sent on publish.
            onClickReply = {
                replyComment = it
                findViewById<EditText>(R.id.contentField).apply {
                    setText(null)
                    append("@${it.userInfo.nickName}: ")
                }
            }

            onClickReport = {
                ReportCommentDialog("DynamicComment", it.dynamicCommentId).show(supportFragmentManager, "")
            }
        }
        findViewById<SwipeRecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@AllCommentActivity)
            val customLoadMoreView = CustomLoadMoreView(this@AllCommentActivity)
            setLoadMoreView(customLoadMoreView)
            addFooterView(customLoadMoreView)
            customLoadMoreView.setOnClickListener {
                KeyboardUtils.hideSoftInput(this@AllCommentActivity)
            }
            setLoadMoreListener {
                loadData()
            }
            adapter = allCommentAdapter
            // Returning false leaves the event to the list, so scrolling still works; the keyboard
            // is hidden when the finger lifts.
            setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    KeyboardUtils.hideSoftInput(this@AllCommentActivity)
                }
                return@setOnTouchListener false
            }
            setOnClickListener {
                KeyboardUtils.hideSoftInput(this@AllCommentActivity)
            }
        }
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            setOnRefreshListener {
               refresh()
            }
        }

        val publishButton = findViewById<TextView>(R.id.publishButton)
        publishButton.setOnClickListener {
            // Input made only of whitespace trims to empty, and nothing is sent.
            val content = findViewById<EditText>(R.id.contentField).text.toString().trim()
            if (content.isEmpty()) {
                return@setOnClickListener
            }

            // The grace time keeps the spinner hidden for replies that finish within 200 ms.
            val hud = showSpinIndicator(cancellable = false).setGraceTime(200).show()
            // A null reply id posts a top-level comment on the moment.
            Comment.reply(content, momentId, replyComment?.dynamicCommentId) { success, comment, msg ->
                hud.dismiss()
                if (success) {
                    findViewById<EditText>(R.id.contentField).setText(null)
                    val successHud = showSuccessIndicator(this, getString(R.string.publish_success))
                    // The success indicator stays up for 1000 ms before the list update below
                    // runs.
                    findViewById<EditText>(R.id.contentField).postDelayed({
                        successHud.dismiss()

                        // 没有回复任何评论的，直接刷新页面。回复评论的，只更新单个列表项
                        if (replyComment == null) {
                            refresh()
                        } else {
                            replyComment!!.dynamicCommentCount += 1
                            allCommentAdapter.notifyItemChanged(comments.indexOf(replyComment!!))
                            // Cleared after the count update, so the next post is top-level unless
                            // reply is tapped again.
                            replyComment = null
                        }
                    }, 1000)
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }

        loadData()
    }

    fun refresh() {
        val oldSize = comments.size
        comments.clear()
        // The removal is notified with the old size before page and total reset, so the adapter
        // sees an empty list before the first page reloads.
        allCommentAdapter.notifyItemRangeRemoved(0, oldSize)
        page = 1
        totalComment = 0
        // A page load still in flight is cancelled, so its page cannot land on the reset list.
        loadCall?.cancel()
        loadData()
    }

    private fun loadData() {
        // The spinner is switched on only when pull-to-refresh has not already shown it.
        if (!findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        }
        // Requests 15 comments per page, newest first.
        loadCall = Comment.load(mapOf(
            "dynamic_id" to momentId,
            "page" to page.toString(),
            "page_size" to "15",
            "sort" to "create_time,desc"
        )) { success, listWrapper: ListWrapper<Comment>?, msg ->
            findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            if (success) {
                listWrapper?.run {
                    comments.addAll(listWrapper.data)
                    totalComment = listWrapper.total
                    // Post-increment: the old value is tested, then page moves on. Page 1 redraws
                    // the whole list and scrolls to the top. Later pages notify only the appended
                    // range; for example, 30 comments after 15 new ones gives an insert at
                    // position 15 with a count of 15.
                    if (page++ == 1) {
                        allCommentAdapter.notifyDataSetChanged()
                        findViewById<SwipeRecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
                    } else {
                        allCommentAdapter.notifyItemRangeInserted(comments.size - listWrapper.data.size, listWrapper.data.size)
                    }

                    // The first argument flags an empty list and the second says whether more
                    // pages remain. With a total of 40 and 30 loaded, load-more stays active.
                    findViewById<SwipeRecyclerView>(R.id.recyclerView).loadMoreFinish(comments.isEmpty(),
                        listWrapper.total > comments.size)
                }
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every request in the shared calls collection and then empties it.
        calls.forEach {
            it.cancel()
        }
        calls.clear()
    }
}
