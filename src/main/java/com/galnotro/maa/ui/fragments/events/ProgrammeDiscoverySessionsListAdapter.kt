/*
 * Shows sessions as cards. Each bound row gets an image, a status badge, a webcast icon, a name, a
 * date and a location, and tapping the row opens that session's detail screen. The image is the
 * remote photo when one exists, otherwise a placeholder chosen by the session's format. The screen
 * width is read once when the adapter is built, and every inflated card is sized from it.
 * setStatus styles the badge for the countdown, live and featured cases, and
 * ProgrammeDiscoverSessionViewHolder keeps the card's child views so binding skips the lookups.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Context
import android.content.res.ColorStateList
import android.util.DisplayMetrics
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils.loadImage
import com.galnotro.maa.common.ToplinkUtils.inflate
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.SessionTopDetailFragment

class ProgrammeDiscoverySessionsListAdapter(data: ArrayList<Toplink.Session>? = null): RecyclerViewArrayListAdapter<Toplink.Session, ProgrammeDiscoverySessionsListAdapter.ProgrammeDiscoverSessionViewHolder>(data) {

    /**
     * Screen width in pixels, read once at construction from the default display.
     */
    val width: Int

    init {
        val displayMetrics = DisplayMetrics()
        val wm = App.instance.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(displayMetrics)
        width = displayMetrics.widthPixels;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgrammeDiscoverSessionViewHolder {
        val view = parent.inflate(R.layout.session_card)
        // Cards take 90% of the screen width, e.g. a 1080 px screen gives (1080 * 0.9).toInt() =
        // 972 px.
        view.layoutParams.width = (width * 0.9).toInt()
        return ProgrammeDiscoverSessionViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProgrammeDiscoverSessionViewHolder,
                                  position: Int) {
        // A null list or a position past its end leaves the holder untouched.
        data?.getOrNull(position)?.let {
            val placeholder = SessionTopDetailFragment.getPlaceholder(it.format)
            // A null or empty photo URL skips loading and sets the placeholder resource directly.
            it.photoUrl?.takeIf { it.isNotEmpty() }?.let {
                holder.image.loadImage(it, placeholder, placeholder)
            } ?: holder.image.setImageResource(placeholder)
            // Reset on every bind because a recycled holder may have had the badge hidden by an
            // earlier row.
            holder.status.visibility = VISIBLE
            if(it.isLive) {
                it.startDate()?.let {
                    // Milliseconds until the start. Integer division floors to whole minutes, so
                    // 150000 ms shows "2".
                    val diff = it.time - System.currentTimeMillis()
                    // A future start shows a countdown with the flag icon in orange. A start now
                    // or in the past shows the live badge with a red dot. If startDate() is null,
                    // neither branch runs.
                    if (diff > 0L) {
                        val diffInMin = (diff / 1000) / 60
                        val statusText = App.instance.getString(R.string.starts_in, diffInMin.toString())
                        setStatus(holder, statusText, R.drawable.ic_flag_24, R.color.orange)
                    } else {
                        val statusText = App.instance.getString(R.string.live)
                        setStatus(holder, statusText, R.drawable.red_dot, R.color.red_declined)
                    }
                }
            } else if(it.featured) {
                val statusText = App.instance.getString(R.string.featured)
                setStatus(holder, statusText, R.drawable.star_full, R.color.orange)
            } else {
                holder.status.visibility = GONE
            }
            holder.video.visibility = if(it.webcastUrl.isNullOrBlank()) GONE else VISIBLE
            holder.name.text = it.name
            holder.date.text = it.getDisplayDate()
            // "Virtual" shows a fixed label. "Hybrid" inserts location() into
            // location_plus_online. Any other type shows location() unchanged.
            holder.location.text = when (it.type) {
                "Virtual" -> {
                    App.instance.getString(R.string.virtual_session)
                }
                "Hybrid" -> {
                    it.location().let { App.instance.getString(R.string.location_plus_online, it) }
                }
                else -> {
                    it.location()
                }
            }
            // Needs the card's context to be MainActivity, and passes "Spotlight" as the detail
            // fragment's second argument.
            holder.itemView.setOnClickListener { _ ->
                (holder.itemView.context as MainActivity?)
                    ?.showDetail(SessionDetailFragment.newInstance(it, "Spotlight"))
            }
        }
    }

    /**
     * Puts the text in the badge with the drawable on its left and tints that drawable with the
     * given color resource.
     */
    private fun setStatus(holder: ProgrammeDiscoverSessionViewHolder, statusText: String, drawableId: Int, colorId: Int) {
        holder.status.text = statusText
        holder.status.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0)
        TextViewCompat.setCompoundDrawableTintList(holder.status, ColorStateList.valueOf(App.instance.getColor(colorId)))
    }

    class ProgrammeDiscoverSessionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val image = itemView.findViewById<ImageView>(R.id.live_session_image)
        val status = itemView.findViewById<TextView>(R.id.live_session_status)
        val video = itemView.findViewById<ImageView>(R.id.live_session_video)
        val name = itemView.findViewById<TextView>(R.id.live_session_name)
        val date = itemView.findViewById<TextView>(R.id.live_session_date)
        val location = itemView.findViewById<TextView>(R.id.live_session_location)
    }

}
