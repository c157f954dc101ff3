package com.pelranor.android.dashboard.ui.follow

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelranor.android.R
import com.pelranor.android.model.Event
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Rows of events. The list is the caller's own, so the caller notifies after changing it.
 * businessTop picks which flag marks a row as pinned: the merchant's own pin (isBusinessTop) on a
 * merchant's page, the platform pin (isTop) in the feed. type is kept as the caller passes it.
 */
class EventAdapter(
    context: Context,
    private val businessTop: Boolean,
    private val events: MutableList<Event>,
    val type: Int
) : RecyclerView.Adapter<EventAdapter.ViewHolder>() {

    private val layoutInflater = LayoutInflater.from(context)
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    /**
     * Set by callers for media playback; events carry only a cover picture, so no row control calls it.
     */
    var onClickPlay: (Event) -> Unit = {}
    var onClickCollect: (ImageView, Event) -> Unit = { _, _ -> }
    var onClickMoreBtn: (Event) -> Unit = {}
    var onClickItem: (Event) -> Unit = {}

    /**
     * Applied to every row's merchant line on bind.
     */
    var merchantViewVisibility: Int = View.VISIBLE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(layoutInflater.inflate(R.layout.item_event, parent, false))

    override fun getItemCount() = events.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(events[position])
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val merchantView: View = view.findViewById(R.id.merchantView)
        private val avatarView: ImageView = view.findViewById(R.id.avatarView)
        private val merchantNameLabel: TextView = view.findViewById(R.id.merchantNameLabel)
        private val coverView: ImageView = view.findViewById(R.id.coverView)
        private val titleLabel: TextView = view.findViewById(R.id.titleLabel)
        private val typeLabel: TextView = view.findViewById(R.id.typeLabel)
        private val timeLabel: TextView = view.findViewById(R.id.timeLabel)
        private val topLabel: TextView = view.findViewById(R.id.topLabel)
        private val collectButton: ImageView = view.findViewById(R.id.collectButton)
        private val moreButton: ImageView = view.findViewById(R.id.moreButton)

        fun bind(event: Event) {
            merchantView.visibility = merchantViewVisibility
            Glide.with(avatarView).load(event.userInfo.headImage).into(avatarView)
            merchantNameLabel.text = event.businessInfo.name
            Glide.with(coverView).load(event.cover).into(coverView)
            titleLabel.text = event.title
            typeLabel.text = event.typeName
            timeLabel.text = "${dateFormat.format(event.startTime)} - ${dateFormat.format(event.endTime)}"
            topLabel.visibility =
                if (if (businessTop) event.isBusinessTop else event.isTop) View.VISIBLE else View.GONE
            collectButton.setImageResource(
                if (event.isCollection) R.drawable.collect_active else R.drawable.collect_inactive
            )
            collectButton.setOnClickListener { onClickCollect(collectButton, event) }
            moreButton.setOnClickListener { onClickMoreBtn(event) }
            itemView.setOnClickListener { onClickItem(event) }
        }
    }
}
