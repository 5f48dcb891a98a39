/*
 * Fills a session detail header with a backdrop image, an HTML title, a date line and a location
 * line, and can embed a webcast in a WebView in place of the plain title block. onViewCreated gets
 * the view model, copies mSessionAsInitParameter into it only when it holds no session, and sets
 * up the WebView with the two inner client classes before calling reloadTop. reloadTop reads the
 * session from the view model's in-memory object or, failing that, from a cursor the view model
 * loads by detailId. It then decides whether to keep the webcast URL and passes everything to
 * setupTopDetails, which writes both the normal and the "in case of video" views. The chrome
 * client and the fragment share mCustomView, customViewContainer and customViewCallback to swap
 * the WebView for a full-screen view and back, and onStop forces that swap back. A bottom-anchored
 * dialog offers sharing options, and getPlaceholder maps a session type string to a fallback
 * drawable.
 */
package com.galnotro.maa.ui.fragments.base

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.text.style.URLSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.SessionStatus
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.getSessionDateFormatter
import com.galnotro.maa.common.getSessionDisplayDate
import com.galnotro.maa.common.getSessionLocation
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.RoomDetailFragment

import java.util.Date
import java.util.Locale

/**
 * Open, with protected members, so a subclass can supply the initial session and call reloadTop
 * again with a SessionStatus.
 */
open class SessionTopDetailFragment : BaseTopDetailFragment() {
    /**
     * Set in onShowCustomView and called from onHideCustomView to tell the WebView that its
     * full-screen view has been removed.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Holds the full-screen custom view; it is visible only while one is being shown.
     */
    private var customViewContainer: FrameLayout? = null

    /**
     * Normal title block: shown when there is no webcast and hidden when a video is embedded.
     */
    private var detailsTitleContainer: View? = null

    /**
     * Non-null exactly while a custom view is attached; inCustomView reads it, and
     * onShowCustomView uses it to refuse a second view.
     */
    private var mCustomView: View? = null
    /**
     * Read once in onViewCreated and used only if the view model has no session yet, so a session
     * already held by the view model is not replaced.
     */
    protected var mSessionAsInitParameter: Toplink.Session? = null
    var mViewModel: SessionTopViewModel? = null
        protected set

    /**
     * Kept so hideCustomView can run the same restore path that the WebView triggers.
     */
    private var mWebChromeClient: myWebChromeClient? = null

    private var mWebViewClient: myWebViewClient? = null
    /**
     * Hidden in onViewCreated.
     */
    private var menuButttonMore: AppCompatImageView? = null
    private var webView: WebView? = null

    fun inCustomView(): Boolean {
        return mCustomView != null
    }

    /**
     * Does nothing before onViewCreated has created the chrome client.
     */
    fun hideCustomView() {
        if (mWebChromeClient != null) {
            mWebChromeClient!!.onHideCustomView()
        }
    }

    /**
     * Forwards the fragment lifecycle so the WebView pauses processing such as animations while
     * the fragment is not resumed.
     */
    override fun onPause() {
        super.onPause()
        if (webView != null) {
            webView!!.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (webView != null) {
            webView!!.onResume()
        }
    }

    /**
     * Leaves full screen when the fragment stops, so the custom view is not left attached in the
     * container.
     */
    override fun onStop() {
        super.onStop()
        if (inCustomView()) {
            hideCustomView()
        }
    }

    /**
     * Destroys the WebView before super and clears the field, so the null checks in onPause,
     * onResume and the chrome client skip the destroyed instance.
     */
    override fun onDestroyView() {
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    inner class myWebChromeClient : WebChromeClient() {
        private var mVideoProgressView: View? = null
        /**
         * Ignores the requested orientation and uses the two-argument path.
         */
        override fun onShowCustomView(
            view: View,
            requestedOrientation: Int,
            callback: WebChromeClient.CustomViewCallback
        ) {
            onShowCustomView(view, callback)
        }

        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            // A second request while a view is already shown is refused at once by reporting it as
            // hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden()
                return
            }
            mCustomView = view
            if (webView != null) {
                webView!!.setVisibility(View.GONE)
            }
            if (customViewContainer != null) {
                customViewContainer!!.setVisibility(View.VISIBLE)
            }
            if (customViewContainer != null) {
                customViewContainer!!.addView(view)
            }
            customViewCallback = callback
        }

        /**
         * Inflated on first request and reused on every later call.
         */
        override fun getVideoLoadingProgressView(): View? {
            if (mVideoProgressView == null) {
                mVideoProgressView =
                    LayoutInflater.from(context).inflate(R.layout.video_progress, null)
            }
            return mVideoProgressView
        }

        override fun onHideCustomView() {
            // The early return makes repeated calls harmless, for example onStop followed by the
            // WebView's own exit request.
            super.onHideCustomView()
            if (mCustomView == null) {
                return
            }
            if (webView != null) {
                webView!!.setVisibility(View.VISIBLE)
            }
            if (customViewContainer != null) {
                customViewContainer!!.setVisibility(View.GONE)
            }
            if (mCustomView != null) {
                mCustomView!!.setVisibility(View.GONE)
            }
            if (customViewContainer != null) {
                // Removes the view, tells the WebView through the stored callback, and only then
                // clears mCustomView, so inCustomView stays true until the restore is complete.
                customViewContainer!!.removeView(mCustomView)
            }
            if (customViewCallback != null) {
                customViewCallback!!.onCustomViewHidden()
            }
            mCustomView = null
        }
    }

    inner class myWebViewClient : WebViewClient() {
        /**
         * Delegates to the default, so the WebView itself handles every navigation.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates the header layout and attaches the title container layout into its
        // top_container.
        val rootView = inflater.inflate(
            R.layout.session_top_detail_fragment_header,
            container,
            false
        )
        val top_container = rootView.findViewById<View>(R.id.top_container) as ViewGroup

        inflater.inflate(R.layout.details_title_container, top_container, true)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reuses an existing view model, and on first creation obtains the one scoped to this
        // fragment.
        if (mViewModel == null) {
            mViewModel = ViewModelProvider(this).get(
                SessionTopViewModel::class.java
            )
        }
        if (mViewModel?.session == null) {
            mViewModel?.session = mSessionAsInitParameter
        }
        // These casts throw if the layout lacks the ids, because findViewById returns null in that
        // case.
        customViewContainer = view.findViewById<View>(R.id.customViewContainer) as FrameLayout
        webView = view.findViewById<View>(R.id.video_web_view) as WebView
        val webViewClient = myWebViewClient()
        mWebViewClient = webViewClient
        webView?.setWebViewClient(webViewClient)
        val webChromeClient = myWebChromeClient()
        mWebChromeClient = webChromeClient
        webView?.setWebChromeClient(webChromeClient)
        val webSettings = webView?.settings
        if (webSettings != null) {
            // JavaScript is enabled for the embedded player, and LOAD_NO_CACHE makes each load
            // ignore the cache.
            webSettings.setJavaScriptEnabled(true)
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)
            webSettings.setBuiltInZoomControls(true)
            webSettings.setSaveFormData(true)
        }
        setHasOptionsMenu(true)
        detailsTitleContainer = view.findViewById(R.id.title_container)
        menuButttonMore = view.findViewById(R.id.menu_button_more)
        if (menuButttonMore != null) {
            menuButttonMore!!.visibility = View.GONE
        }
        // With a null status, a live session's webcast URL is dropped unless the session has
        // already ended.
        reloadTop(null)
    }

    private fun onMenuButtonMoreClick(v: View) {
        displayAlertToShareInFeedOrMessages()
    }

    override fun hideSubtitleOffsetValue(): Int {
        return resources
            .getDimensionPixelSize(R.dimen.session_details_fragment_events_mode_hide_title_subtitle_offset)
    }

    /**
     * Prefers the view model's in-memory session and falls back to loading a cursor for detailId.
     * Both paths apply the same location and webcast rules before calling setupTopDetails.
     */
    protected fun reloadTop(status: SessionStatus?) {
        if (mViewModel != null) {
            val s = mViewModel!!.session
            if (s != null) {
                val subtitle = s.getDisplayDate(null, null, null)
                var location: String?
                var locationIconRes: Int
                // Type checks are exact, case-sensitive matches against "Virtual" and "Hybrid". A
                // Virtual session shows a globe icon and fixed text, and a Hybrid one wraps its
                // location in the location_plus_online string.
                if (s.type == "Virtual") {
                    locationIconRes = R.drawable.outline_public_24
                    location = App.instance.getString(R.string.virtual_session)
                } else {
                    locationIconRes = R.drawable.icon_session_location
                    location = s.location()
                    if (location != null) {
                        val sessionType = s.type
                        if (sessionType == "Hybrid") {
                            location =
                                App.instance.getString(R.string.location_plus_online, location)
                        }
                    }
                }
                // The URL is kept if the session has ended, or if it is live and status reports
                // the virtual session as enabled. For example, a live session ending tomorrow
                // keeps it only with an enabled status; a non-live future session loses it; a
                // session that ended yesterday keeps it.
                var webCastUrl: String? = s.webcastUrl
                if (webCastUrl != null) {
                    val endDate = s.endDate()
                    // A missing end date counts as not yet ended.
                    if (endDate == null || !endDate.before(Date())) {
                        if (s.isLive && status != null) {
                            val vs = status.virtualSessionStatus
                            if (vs == null || !vs.enabled) {
                                webCastUrl = null
                            }
                        } else {
                            webCastUrl = null
                        }
                    }
                }
                setupTopDetails(
                    s.photoUrl,
                    getPlaceholder(s.format),
                    s.name,
                    subtitle,
                    location,
                    locationIconRes,
                    s.type,
                    s.roomId,
                    s.roomName,
                    webCastUrl
                )
                // Returns so the cursor path runs only when no in-memory session exists.
                return
            }
        }
        if (mViewModel != null) {
            // If the cursor is null, closed or empty, the callback sets nothing and the header
            // keeps its layout defaults.
            mViewModel!!.loadSessionTop(this, detailId) { cursor ->
                if (cursor != null && !cursor.isClosed && cursor.moveToFirst()) {
                    val backdropsUrl =
                        cursor.getString(cursor.getColumnIndex("session_photoUrl"))
                    val type =
                        cursor.getString(cursor.getColumnIndex("session_type"))
                    cursor.getString(cursor.getColumnIndex("session_eventTimezone"))
                    cursor.getString(cursor.getColumnIndex("session_eventTimezoneOffset"))
                    val placeholder = getPlaceholder(type)
                    val title =
                        cursor.getString(cursor.getColumnIndex("session_name"))
                    val endDateTime =
                        cursor.getString(cursor.getColumnIndex("session_endDatetime"))
                    val subtitle =
                        getSessionDisplayDate(cursor)
                    // Same location rules as the in-memory path, but the location comes from the
                    // session_fullLocation column.
                    var location: String?
                    var locationIconRes: Int
                    if (type == "Virtual") {
                        locationIconRes = R.drawable.outline_public_24
                        location = App.instance.getString(R.string.virtual_session)
                    } else {
                        locationIconRes = R.drawable.icon_session_location
                        location = getSessionLocation(
                            cursor,
                            "session_fullLocation"
                        )
                        if (location != null) {
                            val sessionType = type
                            if (sessionType == "Hybrid") {
                                location =
                                    App.instance.getString(R.string.location_plus_online, location)
                            }
                        }
                    }
                    val roomName =
                        cursor.getString(cursor.getColumnIndex("room_name"))
                    val roomId =
                        cursor.getString(cursor.getColumnIndex("room_id"))
                    // Same webcast rule as the in-memory path, written in negative form.
                    var webcastUrl: String? = cursor.getString(cursor.getColumnIndex("session_webcastUrl"))
                    if (webcastUrl != null) {
                        var isNotPast = true
                        if (endDateTime != null) {
                            val dateFormat =
                                getSessionDateFormatter(cursor)
                            // The end time is parsed with the formatter that
                            // getSessionDateFormatter derives from this cursor.
                            val endDate = dateFormat.parse(endDateTime)
                            isNotPast = endDate == null || !endDate.before(Date())
                        }
                        var isNotLive =
                            true //if not live, then do not care about live status and enabled status
                        // The live flag is stored as text, so only the exact string "true" counts
                        // as live.
                        if ("true" == cursor.getString(cursor.getColumnIndex("session_isLive"))) {
                            isNotLive =
                                status == null || status.virtualSessionStatus == null || !status.virtualSessionStatus!!
                                    .enabled
                        }
                        // Example: a session that has not ended and is not live gives isNotPast =
                        // true and isNotLive = true, so the URL is cleared.
                        if (isNotPast && isNotLive) { //not over & not live, no web cast
                            webcastUrl = null
                        }
                    }
                    setupTopDetails(
                        backdropsUrl,
                        placeholder,
                        title,
                        subtitle,
                        location,
                        locationIconRes,
                        type,
                        roomId,
                        roomName,
                        webcastUrl
                    )
                }
            }
        }
    }

    /**
     * Writes every header field twice, to the normal views and to the "in case of video" views,
     * then chooses which title block and container to show based on whether webCastUrl is null.
     */
    private fun setupTopDetails(
        bgUrl: String?,
        placeholderRes: Int,
        title: String?,
        subTitle: String?,
        location: String?,
        locationIconRes: Int?,
        type: String?,
        roomId: String?,
        roomName: String?,
        webCastUrl: String?
    ) {
        val backdrop = view?.findViewById<ImageView>(R.id.backdrop)
        // A null or empty URL puts the placeholder in directly instead of calling the image
        // loader.
        if (bgUrl != null && bgUrl.isNotEmpty()) {
            if (backdrop != null) {
                ImageUtils.loadImage(
                    backdrop,
                    bgUrl,
                    null,
                    placeholderRes,
                    null,
                    0f,
                    null
                )
            }
        } else if (backdrop != null) {
            backdrop.setImageResource(placeholderRes)
        }
        // The title is parsed as HTML, so markup in the name is rendered as styled text in both
        // title views.
        val titleCS: CharSequence? = Html.fromHtml(title)
        setTitle(titleCS)
        view?.findViewById<TextView>(R.id.test_title_in_case_of_video)?.text = titleCS
        val subTitleCS = subTitle
        setSubtitle1(subTitleCS)
        view?.findViewById<TextView>(R.id.test_subtitle1_in_case_of_video)?.text = subTitleCS
        subtitle1ImageView?.visibility = View.VISIBLE
        val subtitle2TextView = subtitle2TextView
        val sub2CS: CharSequence? = location
        // With no location, the icon and text become INVISIBLE rather than GONE, so they keep
        // their space in the layout.
        if (sub2CS != null) {
            subtitle2ImageView?.visibility = View.VISIBLE
            subtitle2TextView?.visibility = View.VISIBLE
            subtitle2TextView?.text = sub2CS
            if (locationIconRes != null) {
                view?.findViewById<ImageView>(R.id.location_icon)
                    ?.setImageResource(locationIconRes.toInt())
                subtitle2ImageView?.setImageResource(locationIconRes.toInt())
            }
        } else {
            subtitle2ImageView?.visibility = View.INVISIBLE
            subtitle2TextView?.visibility = View.INVISIBLE
        }

        // now the link part
        val _roomId: CharSequence? = roomId
        val _sub2CS: CharSequence? = location
        // The location is clickable only when both the room id and the location are non-blank and
        // the session is not Virtual; Hybrid sessions still link to the room.
        if (_roomId != null && !_roomId.isBlank() && _sub2CS != null && !_sub2CS.isBlank() && type != "Virtual") {
            // The span is given the location text as its URL, but onClick is overridden, so a tap
            // opens the room detail fragment and logs a tracking event.
            val clickSpan = object : URLSpan(location) {
                override fun onClick(view: View) {
                    // open room detail page
                    val fragment = RoomDetailFragment.newInstance(_roomId.toString())
                    if (activity != null) {
                        (activity as MainActivity?)!!.showDetail(fragment, false)
                    }
                    Tracker.track(
                        context,
                        "Browse page",
                        "page",
                        "Room",
                        "entityId",
                        roomId,
                        "entityName",
                        roomName,
                        "entityType",
                        "Room"
                    )
                }
            }
            // One span instance is applied to both location text views.
            Utils.setClickableText(subtitle2TextView, location, clickSpan)
            Utils.setClickableText(
                view?.findViewById(R.id.test_subtitle2_in_case_of_video),
                location,
                clickSpan
            )
        } else {
            // Otherwise both location views get plain text, which also replaces any span set by an
            // earlier call.
            subtitle2TextView?.text = sub2CS
            view?.findViewById<TextView>(R.id.test_subtitle2_in_case_of_video)?.text = sub2CS
        }
        // With no webcast the normal title block is shown and the video container is hidden;
        // otherwise the video title block and the container are shown instead.
        if (webCastUrl == null) {
            if (detailsTitleContainer != null) detailsTitleContainer!!.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.title_container_in_case_of_video)
                ?.setVisibility(View.GONE)
            view?.findViewById<View>(R.id.video_container)?.setVisibility(View.GONE)
        } else {
            view?.findViewById<View>(R.id.title_container_in_case_of_video)
                ?.setVisibility(View.VISIBLE)
            if (detailsTitleContainer != null) detailsTitleContainer!!.visibility = View.GONE
            view?.findViewById<View>(R.id.video_container)?.setVisibility(View.VISIBLE)
            val dm = context?.resources?.displayMetrics
            if (dm != null) {
                // Width is the screen width in density-independent units, and height is fixed at
                // 258. For example, 1080 px at density 3.0 gives the suffix
                // "&height=258.0&width=360.0", so the URL must already contain a query string.
                var height = 258f
                val width = dm.widthPixels / dm.density
                var url = "$webCastUrl&height=$height&width=$width"
                if (webView != null) {
                    webView!!.loadUrl(url)
                }
            }
        }
    }

    /**
     * Returns without showing anything when the fragment is detached. Otherwise it builds a
     * full-width dialog anchored to the bottom, with a messaging row and a feed row, and each row
     * dismisses the dialog after running its share action.
     */
    fun displayAlertToShareInFeedOrMessages() {
        if (context == null) {
            return
        }
        val dialog = Dialog(context!!, R.style.Dialog_Affiliated_Events)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.popup_session_details_share_options)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Changes the attributes object of the dialog window before show so the animation and
        // bottom gravity are applied.
        dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
        val wmlp = dialog.window?.attributes
        wmlp?.gravity = Gravity.BOTTOM

        // send in sendbird
        var topView = dialog.findViewById<View>(R.id.share_in_messages)
        // The private-message row appears only when SendbirdMessagesService reports messaging as
        // enabled; otherwise it is GONE.
        if (SendbirdMessagesService.isMessagingEnabled()) {
            topView?.visibility = View.VISIBLE
            val textView = topView.findViewById<TextView>(R.id.title)
            textView?.text = resources.getString(R.string.share_via_private_message)
            val imageView = topView.findViewById<ImageView>(R.id.image_icon)
            imageView?.setImageResource(R.drawable.icon_messaging)
            topView.setOnClickListener(View.OnClickListener {
                shareSessionInPrivateMessaging()
                dialog.dismiss()
            })
        } else {
            topView?.visibility = View.GONE
        }

        // share in feed
        topView = dialog.findViewById<View>(R.id.share_in_feed)
        topView?.visibility = View.VISIBLE
        val textView = topView.findViewById<TextView>(R.id.title)
        textView?.text = resources.getString(R.string.share_in_feed)
        val imageView = topView.findViewById<ImageView>(R.id.image_icon)
        imageView?.setImageResource(R.drawable.icon_share_affiliated)
        topView.setOnClickListener(View.OnClickListener {
            shareSessionInFeed()
            dialog.dismiss()
        })
        dialog.show()
    }

    fun shareSessionInFeed() {
    }

    fun shareSessionInPrivateMessaging() {
    }

    companion object {
        /**
         * Lowercases the type with Locale.ROOT, so "Opening Plenary" and "opening plenary" both
         * map to session_plenary. A null type or any unlisted type returns session_default.
         */
        fun getPlaceholder(type: String?): Int {
            if (type == null) {
                return R.drawable.session_default
            }
            val f: String = type.lowercase(Locale.ROOT)
            when (f) {
                "experience" -> {
                    return R.drawable.session_experience
                }

                "exhibit" -> {
                    return R.drawable.session_experience
                }

                "screening" -> {
                    return R.drawable.session_experience
                }

                "arena session" -> {
                    return R.drawable.session_debate
                }

                "forum debate" -> {
                    return R.drawable.session_debate
                }

                "one-on-one", "debate", "thinking ahead" -> {
                    return R.drawable.session_debate
                }

                "opening plenary" -> {
                    return R.drawable.session_plenary
                }

                "closing plenary" -> {
                    return R.drawable.session_plenary
                }

                "plenary session" -> {
                    return R.drawable.session_plenary
                }

                "ideaslab" -> {
                    return R.drawable.session_ideaslab
                }

                "interactive session" -> {
                    return R.drawable.session_regular
                }

                "issue briefing" -> {
                    return R.drawable.session_regular
                }

                "debriefing session" -> {
                    return R.drawable.session_regular
                }

                "betazone" -> {
                    return R.drawable.session_betazone
                }

                "transformation hub" -> {
                    return R.drawable.session_tm
                }

                "transformation map" -> {
                    return R.drawable.session_tm
                }

                "televised session" -> {
                    return R.drawable.session_tv
                }

                "community dinner", "dinner", "governors dinner", "community lunch", "lunch", "luncheon", "brunch", "governors lunch", "breakfast", "industry partners dinner", "interactive lunch session", "industry partners lunch", "meal", "governors breakfast", "interactive dinner session", "industry partners breakfast" -> {
                    return R.drawable.session_meal
                }

                "governors reception", "cocktail", "buffet", "reception", "industry partners reception" -> {
                    return R.drawable.session_dinning
                }

                "brainstorming session" -> {
                    return R.drawable.session_workshop
                }

                "working session" -> {
                    return R.drawable.session_workshop
                }

                "workshop" -> {
                    return R.drawable.session_workshop
                }

                "workspace" -> {
                    return R.drawable.session_workspace
                }

                "workstudio" -> {
                    return R.drawable.session_workstudio
                }
            }
            return R.drawable.session_default
        }
    }
}
