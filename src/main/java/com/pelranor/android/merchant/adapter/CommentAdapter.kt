/*
 * Lists comments as replies. Each row shows the replier's avatar, name, time and reply text, plus
 * the content of the related dynamic post. The list is held in a var, so it can be replaced. Each
 * holder keeps its bound comment, and tapping the reply label passes that comment to onClickReply.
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
import kotlinx.android.synthetic.main.item_comment.view.*

class CommentAdapter(val context: Context, var comments: List<Comment>) :
  RecyclerView.Adapter<CommentAdapter.ViewHolder>() {
  private val inflater: LayoutInflater = LayoutInflater.from(context)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = inflater.inflate(R.layout.item_comment, parent, false)
    return ViewHolder(view)
  }

  override fun getItemCount() = comments.size

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.bindData(comments[position])
  }

  inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
    LayoutContainer {
    /**
     * bindData sets this field before the row can be tapped, so the reply listener gets the
     * comment now shown.
     */
    lateinit var comment: Comment

    init {
      containerView.avatarView.apply {
        clipToOutline = true
      }

      containerView.replyLabel.setOnClickListener {
        // Nothing checks whether onClickReply was assigned, so it must be set before any reply
        // label can be tapped.
        onClickReply(comment)
      }
    }

    fun bindData(comment: Comment) {
      this.comment = comment

      // A local copy lets the null check smart-cast the value for the load call.
      val headImage = comment.userInfo.headImage
      if (headImage != null) {
        Glide.with(context).load(headImage).centerCrop().into(containerView.avatarView)
      } else {
        // Cleared so a reused row does not keep the previous user's avatar, nor get it later from a
        // load still running.
        Glide.with(context).clear(containerView.avatarView)
        containerView.avatarView.setImageBitmap(null)
      }
      containerView.titleLabel.text = comment.userInfo.nickName
      containerView.timeLabel.text = DateFormat.format("yyyy/MM/dd HH:mm", comment.createTime)
      containerView.replyContent.text = comment.content
      // With no dynamic post, the text is set to null, and the label shows nothing.
      containerView.originTextLabel.text = comment.dynamic?.content
    }
  }

  lateinit var onClickReply: ((Comment) -> Unit)
}
