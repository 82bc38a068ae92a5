/*
 * Shows events in a RecyclerView, one card per event, and sends card taps to the listener passed
 * to the constructor. addEventList swaps in a new list and redraws every row. onCreateViewHolder
 * inflates a row, and onBindViewHolder fills it through bindData from the list entry at that
 * position. The inner holder class shares the adapter's single date formatter.
 */
package com.sollelia.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.sollelia.R
import com.sollelia.entity.Event

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Adapter for events
 */
class EventAdapterRV(private val eventClickListener: OnEventClickListener) :
    RecyclerView.Adapter<EventAdapterRV.ViewHolderEvent>() {

    /**
     * Starts empty, so getItemCount returns 0 until a list is added.
     */
    private var mEventList: List<Event> = ArrayList()

    /**
     * With only a pattern, the formatter uses the device's default locale and time zone.
     */
    private val formatDate = SimpleDateFormat("MMM dd yyyy, HH:mm")

    /**
     * The given list reference is kept, not copied.
     */
    fun addEventList(eventList: List<Event>?) {
        // A null list keeps the current list, but notifyDataSetChanged still runs and rebinds
        // every row.
        if (eventList != null) {
            mEventList = eventList
        }
        notifyDataSetChanged()
    }

    interface OnEventClickListener {
        fun onClickEvent(view: View, event: Event)
    }

    inner class ViewHolderEvent(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val cardView: CardView = itemView.findViewById(R.id.cardLayer)
        private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvAddress: TextView = itemView.findViewById(R.id.tvAddress)
        private val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        private val tvParticipantsCount: TextView = itemView.findViewById(R.id.tvParticipantsCount)
        private val layoutParticipants: LinearLayout = itemView.findViewById(R.id.layoutParticipants)

        /**
         * Every bind hides the avatar and the participants row again, so reused rows never show
         * them.
         */
        fun bindData(event: Event?) {
            ivAvatar.visibility = View.GONE
            layoutParticipants.visibility = View.GONE
            // A null event throws here.
            tvName.text = event!!.name
            tvAddress.text = event.address
            // whenStart is in seconds and Date needs milliseconds, so 90 becomes 90000 ms.
            tvDate.text = formatDate.format(Date(event.whenStart * 1000))
            // Each bind replaces the click listener, so a reused card reports the event it now
            // shows.
            cardView.setOnClickListener {
                eventClickListener.onClickEvent(it, event)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderEvent {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_event, parent, false)
        return ViewHolderEvent(view)
    }

    override fun onBindViewHolder(holder: EventAdapterRV.ViewHolderEvent, position: Int) {
        holder.bindData(mEventList[position])
    }

    override fun getItemCount(): Int = mEventList.size
}
