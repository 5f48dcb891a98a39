/*
 * Sets up a detail screen's toolbar and collapsing header. onViewCreated installs main_toolbar as
 * the activity's action bar with its title hidden. It then switches the header to title-only once
 * the app bar has collapsed farther than hideSubtitleOffsetValue pixels. The title setters and
 * view getters all go through the collapsing toolbar layout found in onViewCreated, so before that
 * call, or when the layout has no collapsing_toolbar_layout, they do nothing or return null.
 */
package com.galnotro.maa.ui.fragments.base

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.galnotro.maa.R
import com.galnotro.maa.ui.widgets.DetailsFragmentCollapsingToolbarLayout
import kotlin.math.absoluteValue

abstract class BaseTopDetailFragment : DetailFragment() {

	open fun hideSubtitleOffsetValue(): Int =
		resources.getDimensionPixelSize(R.dimen.details_fragment_events_mode_hide_title_subtitle_offset)

	private var mCollapsingToolbarLayout: DetailsFragmentCollapsingToolbarLayout? = null

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		mCollapsingToolbarLayout = view.findViewById(R.id.collapsing_toolbar_layout)

		val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
		(activity as AppCompatActivity?)?.run {
			setSupportActionBar(toolbar)
			supportActionBar?.setDisplayShowTitleEnabled(false)
			supportActionBar?.title = null
		}

		// The offset is read once per view, so a subclass override is sampled here and not on each
		// scroll.
		val showHideOffset = hideSubtitleOffsetValue()

		// Only the title stays visible once the app bar has collapsed past the offset
		view.findViewById<AppBarLayout>(R.id.app_bar_layout)?.addOnOffsetChangedListener { _, verticalOffset ->
			val offset = verticalOffset.absoluteValue.toFloat()
			// verticalOffset is zero when expanded and grows negative while collapsing; with a 100
			// px threshold, -120 shows only the title, while -80 brings the subtitles back.
			mCollapsingToolbarLayout?.showTitleOnly(offset > showHideOffset)
		}

		mCollapsingToolbarLayout?.initViewReferences()
	}

	fun setTitle(title: CharSequence?) {
		mCollapsingToolbarLayout?.setTitle(title)
	}

	fun setSubtitle1(subtitle1: CharSequence?) {
		mCollapsingToolbarLayout?.setSubtitle1(subtitle1)
	}

	val subtitle1ImageView: AppCompatImageView? get() = mCollapsingToolbarLayout?.getSubtitle1ImageView()

	val subtitle2ImageView: AppCompatImageView? get() = mCollapsingToolbarLayout?.getSubtitle2ImageView()


	val subtitle1TextView: TextView? get() = mCollapsingToolbarLayout?.getSubtitle1TextView()

	val subtitle2TextView: TextView? get() = mCollapsingToolbarLayout?.getSubtitle2TextView()

	val titleTextView: TextView? get() = mCollapsingToolbarLayout?.getTitleTextView()
}
