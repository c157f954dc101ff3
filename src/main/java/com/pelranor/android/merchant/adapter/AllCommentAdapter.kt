/*
 * Shows a fixed list of comments, each with an avatar, name, time, text and a "more" label that
 * appears only when the comment has replies. Each holder keeps the comment it last bound. Its
 * click listeners, set once in init, pass that comment to one of three adapter-level callbacks:
 * more, report or reply. Those callbacks are lateinit and are assigned by the caller after
 * construction. A tap on a button whose callback was never assigned does nothing.
 */
package com.pelranor.android.merchant.adapter

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pelranor.android.R
import com.pelranor.android.model.Comment

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_comment_all.view.*

class AllCommentAdapter(private val context: Context, private val comments: List<Comment>) :
  RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  private val inflater: LayoutInflater = LayoutInflater.from(context)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val view = inflater.inflate(R.layout.item_comment_all, parent, false)
    return ViewHolder(view)
  }

  override fun getItemCount() = comments.size

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // The adapter is typed on the base holder class, so this check narrows it to ViewHolder before
    // binding.
    if (holder is ViewHolder) {
      holder.bindData(comments[position])
    }
  }

  inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
    LayoutContainer {
    /**
     * Listeners read this field at tap time, so a recycled holder always reports the comment it
     * currently shows.
     */
    lateinit var comment: Comment

    init {
      containerView.moreLabel.setOnClickListener {
        // The isInitialized check keeps a tap from throwing when the caller never assigned this
        // callback.
        if (::onClickMore.isInitialized) {
          onClickMore(comment)
        }
      }

      containerView.reportBtn.setOnClickListener {
        if (::onClickReport.isInitialized) {
          onClickReport(comment)
        }
      }

      containerView.replyCommentBtn.setOnClickListener {
        if (::onClickReply.isInitialized) {
          onClickReply(comment)
        }
      }

      containerView.avatarView.apply {
        // The avatar is clipped to its view's outline, so the image takes the shape of that
        // outline.
        clipToOutline = true
      }
    }

    fun bindData(comment: Comment) {
      this.comment = comment

      if (comment.userInfo.headImage != null) {
        Glide.with(context).load(comment.userInfo.headImage).centerCrop().into(containerView.avatarView)
      } else {
        containerView.avatarView.setImageBitmap(null)
      }

      containerView.titleLabel.text = comment.userInfo.nickName
      containerView.timeLabel.text = DateFormat.format("yyyy/MM/dd HH:mm", comment.createTime)
      containerView.contentLabel.text = comment.content

      // A positive count shows the label with the count inserted into the string resource. Zero or
      // less uses GONE, so the label also takes no layout space.
      if (comment.dynamicCommentCount > 0) {
        containerView.moreLabel.visibility = View.VISIBLE
        containerView.moreLabel.text = context.getString(R.string.more_comment, comment.dynamicCommentCount)
      } else {
        containerView.moreLabel.visibility = View.GONE
      }
    }
  }

  lateinit var onClickMore: ((Comment) -> Unit)
  lateinit var onClickReport: ((Comment) -> Unit)
  lateinit var onClickReply: ((Comment) -> Unit)
}
