/*
 * A RecyclerView adapter lists members, showing each one's avatar, name, position with
 * organization, session count and a follow button. Follow state lives in `followed`, keyed by
 * member id. Tapping the button switches that row to a spinner and reports the request through
 * `onFollow`. The row stays busy until `setFollowed` records the result and redraws the row.
 * Tapping anywhere else on a row opens that member's detail screen through `MainActivity`.
 */
package com.galnotro.maa.ui.fragments.events

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.setTint
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

import java.util.Hashtable

class CoChairsAdapter(data: ArrayList<Toplink.Member>) : RecyclerViewArrayListAdapter<Toplink.Member, CoChairsAdapter.MemberViewHolder>(data) {
  var onFollow: ((String?, Boolean) -> Unit)? = null
  
  /**
   * Holds one state per member: true means followed, false means not followed, and no entry makes
   * the row show a spinner.
   */
  val followed = Hashtable<String?, Boolean>()
  
  /**
   * A null result is stored as false, so the row goes back to an active follow button instead of
   * staying on the spinner. Only the first row whose id matches is redrawn.
   */
  fun setFollowed(memberId: String, isFollowed: Boolean?) {
    followed[memberId] = isFollowed ?: false
    data?.indexOfFirst {it?.id == memberId}?.let {notifyItemChanged(it)}
  }
  
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder = MemberViewHolder(with(ToplinkUtils) {parent.inflate(R.layout.co_chair_list_item)})
  
  override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
    data?.let {it[position]}?.let {
      with(ImageUtils) {holder.avatar.loadImage(it.photo_url, R.drawable.john_doe, R.drawable.john_doe)}
      holder.name.text = it.name
      holder.position.text = "${it.positionTitle()}, ${it.organizationName}"
      
      // INVISIBLE keeps the label's space in the layout when the count is null, so rows stay
      // aligned. A count of 3 shows "3 sessions".
      holder.sessionsCount.visibility =
          it.nrOfSessions.let {sessionsCount ->
            sessionsCount?.run {
              holder.sessionsCount.text = "$sessionsCount sessions"
              View.VISIBLE
            } ?: View.INVISIBLE
          }
      
      // A missing entry means the follow state is still being loaded
      when (followed[it.id]) {
        // The last argument is what `onFollow` receives on tap. It is false for a followed member,
        // so the tap asks to unfollow.
        true -> showFollow(holder, it.id, R.drawable.follow_checkmark, R.color.green_border, false)
        false -> showFollow(holder, it.id, R.drawable.ic_person_add_24, R.color.blue_classic, true)
        null -> showProgress(holder)
      }
      
      holder.itemView.setOnClickListener {view ->
        val fragment = MemberDetailFragment.newInstance(it, null, null, "Event")
        (view.context as MainActivity?)?.showDetail(fragment)
      }
    }
  }
  
  /**
   * A tap shows the spinner at once and then calls `onFollow`. The button stays busy until
   * `setFollowed` rebinds the row.
   */
  private fun showFollow(holder: MemberViewHolder, memberId: String?, imgRes: Int, colorRes: Int, follow: Boolean) {
    holder.followProgress.visibility = View.GONE
    holder.followImage.visibility = View.VISIBLE
    holder.followImage.setImageResource(imgRes)
    holder.followImage.setTint(colorRes)
    holder.follow.setOnClickListener {
      showProgress(holder)
      memberId?.let {onFollow?.invoke(it, follow)}
    }
  }
  
  private fun showProgress(holder: MemberViewHolder) {
    holder.followImage.visibility = View.GONE
    holder.followProgress.visibility = View.VISIBLE
    holder.followProgress.setTint(R.color.blue_classic)
    // Removing the listener blocks repeat taps while a follow request is pending.
    holder.follow.setOnClickListener(null)
  }
  
  /**
   * Looks up each row's views once, so binding a row does no view searches.
   */
  class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var avatar: ImageView = itemView.findViewById(R.id.avatar)
    var name: TextView = itemView.findViewById(R.id.name)
    // Renamed getter so it does not clash with RecyclerView.ViewHolder.getPosition()
    @get:JvmName("getPositionView")
    var position: TextView = itemView.findViewById(R.id.position)
    var sessionsCount: TextView = itemView.findViewById(R.id.sessions_count)
    var follow: View = itemView.findViewById(R.id.follow)
    var followImage: ImageView = itemView.findViewById(R.id.follow_image)
    var followProgress: ProgressBar = itemView.findViewById(R.id.follow_progress)
  }
}
