/*
 * Feeds the city list to a RecyclerView as two kinds of row: section headers, recognised by
 * initials equal to cityName, and ordinary city rows. getItemViewType picks the kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder shows the initial for
 * headers or the name for cities. data is replaced or mutated from outside, so callers must notify
 * the adapter after each change.
 */
package com.pelranor.android.dashboard.ui.city

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jay.widget.StickyHeaders
import com.pelranor.android.R
import com.pelranor.android.model.CityModel
import kotlinx.android.extensions.LayoutContainer

class CityAdapter(context: Context, var data: List<CityModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    StickyHeaders {

    companion object {
        /**
         * Only these two view types are produced, and onCreateViewHolder throws for any other
         * value.
         */
        private const val STICKY_VIEW = 2
        private const val CITY_VIEW = 3
    }

    private val layoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            STICKY_VIEW -> StickHeaderViewHolder(
                layoutInflater.inflate(
                    R.layout.item_sticky,
                    parent,
                    false
                )
            )
            CITY_VIEW -> CityViewHolder(
                layoutInflater.inflate(
                    R.layout.item_city,
                    parent,
                    false
                )
            )
            else -> throw IllegalArgumentException()
        }
    }

    override fun getItemViewType(position: Int): Int {
        data[position].also {
            // This is the same header test the activity's click listener uses, so both must change
            // together.
            return if (it.initials == it.cityName) {
                STICKY_VIEW
            } else {
                CITY_VIEW
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CityViewHolder -> holder.bind(data[position])
            is StickHeaderViewHolder -> holder.bind(data[position])
        }
    }

    /**
     * Always false, so no row is ever pinned as a sticky header.
     */
    override fun isStickyHeader(position: Int): Boolean {
        return false
    }


    inner class CityViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        /**
         * The root of item_city must itself be a TextView, or this cast fails when the holder is
         * created.
         */
        private val textView: TextView = containerView as TextView

        private var cityModel: CityModel? = null

        fun bind(cityModel: CityModel) {
            this.cityModel = cityModel
            textView.text = cityModel.cityName
        }
    }

    inner class StickHeaderViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        /**
         * The root of item_sticky must itself be a TextView, or this cast fails when the holder is
         * created.
         */
        private val textView: TextView = containerView as TextView

        private var cityModel: CityModel? = null

        fun bind(cityModel: CityModel) {
            this.cityModel = cityModel
            // Headers show their initial, which for header rows equals their cityName.
            textView.text = cityModel.initials
        }
    }
}
