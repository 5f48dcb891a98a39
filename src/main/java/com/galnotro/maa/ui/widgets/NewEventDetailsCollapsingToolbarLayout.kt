/*
 * Header for an event details screen, built on a collapsing toolbar and bound to child views of
 * its own inflated layout. onFinishInflate looks up every child view once and stores it in a
 * nullable field. After that, callers push data in through the public methods: updateHeader fills
 * the expanded title, backdrop and subtitles, updateHeaderCardTopButtons sets up the card and its
 * three action buttons, updateHeaderCardStatistics chooses which statistic cards to show, and
 * showCompressedOnly switches between the collapsed and expanded look. onMeasure moves the
 * toolbar's menu once, before the first layout pass.
 */
package com.galnotro.maa.ui.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.toplink.Toplink

/**
 * Each public method only updates views that were found. A call made before inflation finishes, or
 * one that targets a view missing from the layout, does nothing for that view.
 */
class NewEventDetailsCollapsingToolbarLayout : CollapsingToolbarLayout {

    /**
     * Passes a null attribute set, so code-only construction gets the default styling.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // This runs after the children are inflated, so findViewById can see them here and not in
        // the constructors.
        initReferenceViews()
    }

    /**
     * A field stays null when its id is absent from the layout, which is why every later access
     * uses ?. and not !!.
     */
    private fun initReferenceViews() {
        mToolbar = findViewById(R.id.main_toolbar)
        mTitleContainerWhenExpanded = findViewById(R.id.test_header_container_when_expanded)
        mBackgroundImageView = findViewById(R.id.test_backdrop_background_image_view)
        mTitleWhenExpanded = findViewById(R.id.test_title_collapsing_toolbar_when_expanded)
        mSubtitle1WhenExpanded = findViewById(R.id.test_subtitle1_textview)
        mSubtitle2WhenExpanded = findViewById(R.id.test_subtitle2_textview)
        date_icon_header_event_details = findViewById(R.id.date_icon_header_event_details)
        location_icon_header_event_details = findViewById(R.id.location_icon_header_event_details)
        mTitleContainerWhenCompressed = findViewById(R.id.test_title_container_when_compressed)
        mTitleWhenCompressed = findViewById(R.id.test_title_collapsing_toolbar_when_compressed)
        menuMoreButton = findViewById(R.id.test_menu_button_more)
        cardTitleTextView = findViewById(R.id.test_card_title_textview)
        cardSubtitleTextView = findViewById(R.id.test_card_subtitle_textview)
        cardTitleRedDot = findViewById(R.id.test_card_title_red_dot)
        buttonsContainer = findViewById(R.id.test_buttons_container)
        followButtonContainer = findViewById(R.id.test_button_follow_container)
        followButtonTextView = findViewById(R.id.test_button_follow_textview)
        eventModeButtonContainer = findViewById(R.id.test_button_event_mode_container)
        eventModeButtonTextView = findViewById(R.id.test_button_event_mode_textview)
        feedbackButtonContainer = findViewById(R.id.test_button_feedback_container)
        feedbackButtonTextView = findViewById(R.id.test_button_feedback_textview)
        registerButtonContainer = findViewById(R.id.register_container)
        registerButtonTextView = findViewById(R.id.register_textview)
        statisticsContainer = findViewById(R.id.test_statistics_container)
        statisticsSessionsContainer = findViewById(R.id.test_statistics_card_sessions)
        statisticsSessionsTextView = findViewById(R.id.test_statistics_card_sessions_title)
        statisticsRecordedSessionsContainer = findViewById(R.id.test_statistics_card_recorded_sessions)
        statisticsRecordedSessionsTextView = findViewById(R.id.test_statistics_card_recorded_sessions_title)
        statisticsParticipantsContainer = findViewById(R.id.test_statistics_card_participants)
        statisticsParticipantsTextView = findViewById(R.id.test_statistics_card_participants_title)
        statisticsInitiativesContainer = findViewById(R.id.test_statistics_card_initiatives)
        statisticsInitiativesTextView = findViewById(R.id.test_statistics_card_initiatives_title)
        statisticsPeopleMetContainer = findViewById(R.id.test_statistics_card_people_met)
        statisticsPeopleMetTextView = findViewById(R.id.test_statistics_card_people_met_title)
    }

    /**
     * Uses INVISIBLE rather than GONE, so the compressed title keeps its space and the layout does
     * not shift when toggled. The more button is tinted gray while the compressed title shows and
     * white otherwise.
     */
    public fun showCompressedOnly(shouldBeCompressed: Boolean) {
        if (shouldBeCompressed) {
            mTitleContainerWhenCompressed?.visibility = View.VISIBLE

            menuMoreButton?.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.gray_blue_most_used_new_font_color))
        } else {
            mTitleContainerWhenCompressed?.visibility = View.INVISIBLE
            menuMoreButton?.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.white))
        }
    }

    /**
     * Run this again for every new event: it replaces the click listener on the location subtitle
     * each time, so only the latest block fires.
     */
    public fun updateHeader(eventName: String?, photoUrl: String?, eventDate: String?, eventLocation: String?,
                            block: () -> Unit) {
        // A null eventName leaves both titles showing their previous text, because setMyTitle
        // skips null.
        setMyTitle(eventName)

        setBackgroundEventHeader(photoUrl)

        // Unlike the title, a null date or location is written as-is and clears the text. Both
        // icons are still made visible.
        mSubtitle1WhenExpanded?.text = eventDate
        mSubtitle2WhenExpanded?.text = eventLocation
        location_icon_header_event_details?.visibility = View.VISIBLE
        date_icon_header_event_details?.visibility = View.VISIBLE
        mSubtitle2WhenExpanded?.setOnClickListener { block() }
    }

    /**
     * Writes the same text to the expanded and compressed titles so that the two stay in step.
     */
    private fun setMyTitle(title: CharSequence?): Unit {

        if (title != null) {
            mTitleWhenCompressed?.text = title
            mTitleWhenExpanded?.text = title
        }
    }

    /**
     * Does nothing when the backdrop view was not found. Otherwise loading is handed to ImageUtils
     * with the event card placeholder drawable.
     */
    private fun setBackgroundEventHeader(url: String?) {
        mBackgroundImageView?.apply {
            ImageUtils.loadImage(
                this,
                url,
                R.drawable.event_card_placeholder,
                R.drawable.event_card_placeholder
            )
        }
    }

    /**
     * All view references are null until onFinishInflate has run.
     */
    private var mToolbar: Toolbar? = null
    /**
     * Not looked up in onFinishInflate. onMeasure fills it lazily from the toolbar's children.
     */
    private var mMenuView: ActionMenuView? = null
    private var mTitleWhenExpanded: AppCompatTextView? = null
    private var mSubtitle1WhenExpanded: AppCompatTextView? = null
    private var mSubtitle2WhenExpanded: AppCompatTextView? = null
    private var mTitleContainerWhenExpanded: View? = null
    private var mBackgroundImageView: ImageView? = null
    private var date_icon_header_event_details: View? = null

    private var location_icon_header_event_details: View? = null

    private var mTitleContainerWhenCompressed: View? = null
    private var mTitleWhenCompressed: AppCompatTextView? = null
    private var menuMoreButton: AppCompatImageView? = null

    private var cardTitleTextView: TextView? = null
    private var cardSubtitleTextView: TextView? = null
    private var cardTitleRedDot: View? = null
    private var buttonsContainer: View? = null
    private var followButtonContainer: View? = null
    private var followButtonTextView: TextView? = null
    private var eventModeButtonContainer: View? = null
    private var eventModeButtonTextView: TextView? = null
    private var feedbackButtonContainer: View? = null
    private var feedbackButtonTextView: TextView? = null
    private var registerButtonContainer: View? = null
    private var registerButtonTextView: TextView? = null
    private var statisticsContainer: View? = null
    private var statisticsSessionsContainer: View? = null
    private var statisticsSessionsTextView: TextView? = null
    private var statisticsRecordedSessionsContainer: View? = null
    private var statisticsRecordedSessionsTextView: TextView? = null
    private var statisticsParticipantsContainer: View? = null
    private var statisticsParticipantsTextView: TextView? = null
    private var statisticsInitiativesContainer: View? = null
    private var statisticsInitiativesTextView: TextView? = null
    private var statisticsPeopleMetContainer: View? = null
    private var statisticsPeopleMetTextView: TextView? = null

    /**
     * hasRedDot has a default but the parameters after it do not, so callers can only omit it by
     * using named arguments. A null button text hides that button with GONE. Its click listener is
     * still attached, so it takes effect whenever the button is shown later.
     */
    public fun updateHeaderCardTopButtons(title: String?, hasRedDot: Boolean = false, subtitle: String?,
                                          followButtonText: String?, followButtonAction: () -> Unit,
                                          eventModeButtonText: String?, eventModeButtonAction: () -> Unit,
                                          feedbackButtonText: String?, feedbackButtonAction: () -> Unit) {

        buttonsContainer?.visibility = View.VISIBLE
        cardTitleTextView?.text = title
        cardSubtitleTextView?.text = subtitle
        cardTitleRedDot?.visibility = if (hasRedDot) View.VISIBLE else View.GONE

        followButtonContainer?.visibility = if (followButtonText != null) View.VISIBLE else View.GONE
        followButtonTextView?.text = followButtonText
        followButtonContainer?.setOnClickListener { followButtonAction() }

        eventModeButtonContainer?.visibility = if (eventModeButtonText != null) View.VISIBLE else View.GONE
        eventModeButtonTextView?.text = eventModeButtonText
        eventModeButtonContainer?.setOnClickListener { eventModeButtonAction() }
        // Matching is exact string equality against the localized resources, so a null or any
        // other text gets the gray background. For example, the join_event string gives blue, and
        // null gives gray.
        if (eventModeButtonText == resources.getString(R.string.watch_highlights) ||
            eventModeButtonText == resources.getString(R.string.explore) ||
            eventModeButtonText == resources.getString(R.string.join_event)) {

            eventModeButtonContainer?.setBackgroundResource(R.drawable.rounded_shape_blue_classic)
        } else {
            eventModeButtonContainer?.setBackgroundResource(R.drawable.rounded_shape_gray_most_used_buttons_like_semitransparent)
        }

        feedbackButtonContainer?.visibility = if (feedbackButtonText != null) View.VISIBLE else View.GONE
        feedbackButtonTextView?.text = feedbackButtonText
        feedbackButtonContainer?.setOnClickListener { feedbackButtonAction() }
    }

    /**
     * Looks up the separator by tag inside the given container only. INVISIBLE keeps its width, so
     * the first visible card lines up with the others.
     */
    public fun showOrHideSeparator(didShowSomethingAlready: Boolean, inView: View?) {
        val separator = inView?.findViewWithTag<View>(resources.getString(R.string.vertical_separator_tag_event_details))
        if (didShowSomethingAlready) {
            separator?.visibility = View.VISIBLE
        } else {
            separator?.visibility = View.INVISIBLE
        }
    }

    /**
     * Every card is hidden first, so stale cards from an earlier call never stay visible. Each
     * count string must parse as a decimal integer, because toInt() throws on any other text.
     */
    public fun updateHeaderCardStatistics(stats: Toplink.EventStatistics?, eventIsOver: Boolean, peopleMet: String?) {
        statisticsSessionsContainer?.visibility = View.GONE
        statisticsParticipantsContainer?.visibility = View.GONE
        statisticsInitiativesContainer?.visibility = View.GONE
        statisticsRecordedSessionsContainer?.visibility = View.GONE
        statisticsPeopleMetContainer?.visibility = View.GONE
        // && binds tighter than ||, so this reads as (stats not null and has something) or (event
        // over and peopleMet above 0).
        if (stats != null && stats.hasSomethingToShow() || (eventIsOver && peopleMet != null && peopleMet!!.toInt() > 0)) {
            statisticsContainer?.visibility = View.VISIBLE

            // Finished events show recorded sessions and people met. Other events show sessions,
            // participants and initiatives.
            if (eventIsOver) {
                var showedSessions = false
                if (stats != null && stats.numberOfRecordedSessions != null && stats.numberOfRecordedSessions!!.toInt() > 0) {
                    // At this point showedSessions is always false, so the recorded-sessions
                    // separator is always INVISIBLE because it is the first card.
                    showOrHideSeparator(showedSessions, statisticsRecordedSessionsContainer)

                    statisticsRecordedSessionsContainer?.visibility = View.VISIBLE
                    statisticsRecordedSessionsTextView?.text = stats.numberOfRecordedSessions
                    showedSessions = true
                } else {
                    statisticsRecordedSessionsContainer?.visibility = View.GONE
                }

                // The people-met separator becomes visible only when the recorded-sessions card
                // was shown before it.
                if (peopleMet != null && peopleMet!!.toInt() > 0) {
                    showOrHideSeparator(showedSessions, statisticsPeopleMetContainer)

                    statisticsPeopleMetContainer?.visibility = View.VISIBLE
                    statisticsPeopleMetTextView?.text = peopleMet
                } else {
                    statisticsPeopleMetContainer?.visibility = View.GONE
                }
            } else {
                // Example: sessions "0", participants "12", projects "3". Sessions is hidden and
                // the participants separator is INVISIBLE. Participants then sets the flag, so the
                // initiatives separator is VISIBLE.
                var showedSessions = false
                if (stats != null && stats.numberOfSessions != null && stats.numberOfSessions!!.toInt() > 0) {
                    statisticsSessionsContainer?.visibility = View.VISIBLE
                    statisticsSessionsTextView?.text = stats.numberOfSessions
                    showedSessions = true
                } else {
                    // The sessions card never gets a separator because it is always first in this
                    // row.
                    statisticsSessionsContainer?.visibility = View.GONE
                }

                if (stats != null && stats.numberOfParticipants != null && stats.numberOfParticipants!!.toInt() > 0) {
                    showOrHideSeparator(showedSessions, statisticsParticipantsContainer)

                    statisticsParticipantsContainer?.visibility = View.VISIBLE
                    statisticsParticipantsTextView?.text = stats.numberOfParticipants
                    showedSessions = true
                } else {
                    statisticsParticipantsContainer?.visibility = View.GONE
                }

                if (stats != null && stats.numberOfProjects != null && stats.numberOfProjects!!.toInt() > 0) {
                    showOrHideSeparator(showedSessions, statisticsInitiativesContainer)

                    statisticsInitiativesContainer?.visibility = View.VISIBLE
                    statisticsInitiativesTextView?.text = stats.numberOfProjects
                } else {
                    statisticsInitiativesContainer?.visibility = View.GONE
                }
            }
        } else {
            statisticsContainer?.visibility = View.GONE
        }
    }

    /**
     * The lookup runs only while mMenuView is null. Once the menu is found this block is skipped
     * on later passes, but until then it is retried on every measure.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mMenuView == null) {
            // Takes the first child of the toolbar that is an ActionMenuView. If none exists yet,
            // mMenuView stays null.
            mMenuView = mToolbar?.children?.firstOrNull { it is ActionMenuView } as? ActionMenuView
            mMenuView?.let {
                val layoutParams = it.layoutParams as Toolbar.LayoutParams
                // Clears only the bits that Gravity.TOP sets and keeps the rest, such as
                // horizontal gravity, so the menu is no longer pinned to the top of the toolbar.
                layoutParams.gravity = layoutParams.gravity and Gravity.TOP.inv()
            }
        }

        // The gravity change has to happen before super.onMeasure so that this same pass lays the
        // menu out with it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
