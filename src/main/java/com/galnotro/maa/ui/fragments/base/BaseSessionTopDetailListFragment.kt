/*
 * Fills the collapsing header of a session detail list with the session's photo, title, date range
 * and location. onCreateView inflates the title container into the base layout's top_container.
 * onViewCreated then asks the view model to load the session and reads the first cursor row by
 * column name. It passes those values to setupTopDetails, which writes them into the header views.
 * When the session has a room and is not virtual, the location line becomes a link to that room's
 * detail page.
 */
package com.galnotro.maa.ui.fragments.base

import android.os.Bundle
import android.text.Html
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.getSessionLocation
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.RoomDetailFragment

abstract class BaseSessionTopDetailListFragment : BaseDetailListFragment() {
	protected var mViewModel: SessionTopViewModel? = null

	companion object {
		private val CLASS = BaseSessionTopDetailListFragment::class.java.name
		/**
		 * Key of the argument that holds the session id; without it onViewCreated loads nothing
		 * and the header stays unfilled.
		 */
		val ARG_SESSION_ID = "$CLASS.sessionId"
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
		super.onCreateView(inflater, container, savedInstanceState).apply {
			// The base layout must contain a top_container ViewGroup, because the non-null cast
			// throws otherwise.
			val topContainer = this?.findViewById<View>(R.id.top_container) as ViewGroup
			inflater.inflate(R.layout.details_title_container, topContainer, true)
		}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// An existing view model is kept when the view is recreated on the same fragment instance.
		if (mViewModel == null) {
			mViewModel = ViewModelProvider(this).get(SessionTopViewModel::class.java)
		}

		val sessionId = arguments?.getString(ARG_SESSION_ID)

		if (sessionId != null) {
			mViewModel?.loadSessionTop(this, sessionId) { cursor ->
				if (cursor != null && !cursor.isClosed && cursor.moveToFirst()) {
					val photoUrl = cursor.getString(cursor.getColumnIndex("session_photoUrl"))
					val type = cursor.getString(cursor.getColumnIndex("session_type"))
					val image = SessionTopDetailFragment.getPlaceholder(type)
					val title = cursor.getString(cursor.getColumnIndex("session_name"))
					// Built as display date, a space, then start and end time, so start 09:00 and
					// end 10:30 end the line with "09:00 - 10:30".
					val date = cursor.getString(cursor.getColumnIndex("session_displayDate")) +
							" " +
							cursor.getString(cursor.getColumnIndex("session_startTime")) +
							" - " +
							cursor.getString(cursor.getColumnIndex("session_endTime"))
					// Virtual sessions show a fixed string, Hybrid sessions wrap the formatted
					// location in location_plus_online, and any other type shows the location
					// alone.
					val location = if (type == "Virtual") {
						App.instance.getString(R.string.virtual_session)
					} else {
						val sessionLocation = getSessionLocation(cursor, "session_fullLocation")
						if (type == "Hybrid") {
							App.instance.getString(R.string.location_plus_online, sessionLocation)
						} else {
							sessionLocation
						}
					}
					val roomId = cursor.getString(cursor.getColumnIndex("room_id"))
					val roomName = cursor.getString(cursor.getColumnIndex("room_name"))
					setupTopDetails(photoUrl, image, title, date, location, roomId, roomName, type)
				}
			}
		}
	}

	protected fun setupTopDetails(
			photoUrl: String?,
			imageResId: Int,
			title: String?,
			date: String?,
			location: String?,
			roomId: String?,
			roomName: String?,
			type: String?
	) {
		val image = view?.findViewById<ImageView>(R.id.backdrop)
		// With no photo URL the type placeholder is shown directly; otherwise the placeholder
		// stands in while the URL loads.
		if (!photoUrl.isNullOrEmpty()) {
			image?.run {
				with(ImageUtils) {
					loadImage(photoUrl, placeholderResId = imageResId)
				}
			}
		} else {
			image?.setImageResource(imageResId)
		}
		// The title is parsed as HTML, so markup in session names is rendered rather than shown
		// literally.
		titleTextView?.text = Html.fromHtml(title)
		view?.findViewById<TextView>(R.id.test_subtitle1_collapsing_toolbar)?.text = date
		val locationTextView = view?.findViewById<TextView>(R.id.test_subtitle2_collapsing_toolbar)
		// Physical rooms get a link to their detail page
		if (!roomId.isNullOrBlank() && type != "Virtual") {
			// Tapping the location opens the room detail without replacing the current detail and
			// records a Room browse event with the room's id and name.
			Utils.setClickableText(locationTextView, location, object : URLSpan(location) {
				override fun onClick(widget: View) {
					val fragment = RoomDetailFragment.newInstance(roomId)
					(activity as MainActivity?)?.showDetail(fragment, false)
					Tracker.track(
							context,
							"Browse page",
							"page", "Room",
							"entityId", roomId,
							"entityName", roomName,
							"entityType", "Room"
					)
				}
			})
		} else {
			locationTextView?.text = location
		}
	}
}
