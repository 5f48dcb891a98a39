/*
 * Runs a search screen that subclasses specialise by supplying the actual search call, an optional
 * cached result and default filters. A typed term from the SearchView, together with the filters
 * the view model holds as selected, goes into search(). search() either loads a cached result
 * through LoadCacheAsyncTask or runs SearchWithFiltersAsyncTask, which calls
 * getToplinkSearchResults off the main thread. Its onPostExecute stores the result in the shared
 * BaseSearchFeedViewModel, hands the rows to the SearchAdapter and rebuilds the horizontal filter
 * chips. Chip taps either change filter values and search again, or open a filter list fragment
 * whose answer returns through onActivityResult. initViewModel has to run before any search, so
 * onViewCreated calls it first.
 */
package com.galnotro.maa.ui.fragments.toplink

import kotlin.jvm.internal.Ref
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.OnSearchListener
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.common.strikeThru
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder
import com.galnotro.maa.ui.fragments.base.SessionTopDetailFragment
import com.galnotro.maa.ui.fragments.dialogs.FileDownloaderDialogFragment
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment

import java.util.Collections

import org.json.JSONArray

/**
 * Subclasses supply the search call, the cache, the default filters and the display switches, and
 * this class drives the views around them. Every abstract method is called by code in this class.
 */
abstract class BaseSearchFeedFragment : Fragment() {

    /**
     * Used only as a busy indicator: onViewCreated disables pulling, and each search sets
     * isRefreshing on and back off.
     */
    var swipeLayout: SwipeRefreshLayout? = null

    /**
     * Holds the filter chips. Its adapter is created lazily by the first updateFilterRecyclerView
     * call that has filters to show.
     */
    private var mFilterHorizontalRecyclerView: RecyclerView? = null
    /**
     * The paging listener currently attached to the result list. It is kept so that each new
     * result can remove the previous listener before adding its own, which leaves at most one
     * listener that requests the next page.
     */
    private var mNextPageScrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Read from ARG_USE_CACHE. When it is true, an empty term shows the subclass's cached result
     * instead of running a network search, unless the subclass searches on empty strings.
     */
    private var mUseCache: Boolean = false
    private var mSearchObjectType: String? = null
    /**
     * One-shot flag. The first time the search view gains focus while this is true, the soft
     * keyboard is shown and the flag is cleared, so later focus changes leave the keyboard alone.
     */
    protected var mShowKeyboard: Boolean = false
    /**
     * Holds the current term and the latest result with its parsed filters. It is null until
     * initViewModel runs, and ViewModelProvider(this) scopes it to this fragment.
     */
    var mViewModel: BaseSearchFeedViewModel? = null

    /**
     * Called from LoadCacheAsyncTask.doInBackground, so it runs on a background thread and must
     * not touch views.
     */
    abstract fun getCachedSearchResult(context: Context): Toplink.Search.Result?

    abstract fun getObjectTypeStringToBeSearchedIn(): String?

    abstract fun getDefaultFiltersForInit(): ArrayList<Toplink.FilterModelWithEverything>?

    protected fun getArgMixpanelPage(): String? = arguments?.getString(ARG_MIXPANEL_PAGE)

    /**
     * These getters read optional strings from the arguments bundle and give null when there are
     * no arguments or no such key. SearchWithFiltersAsyncTask sends their values with the "Search"
     * tracking event.
     */
    protected fun getArgMixpanelType(): String? = arguments?.getString(ARG_MIXPANEL_TYPE)

    protected fun getArgMixpanelName(): String? = arguments?.getString(ARG_ITEM_NAME)

    protected fun getArgMixpanelId(): String? = arguments?.getString(ARG_ITEM_ID)

    enum class ItemType {
        EVENT,
        SESSION,
        MEMBER
    }

    /**
     * When this returns false, onViewCreated hides the toolbar, the search view and the cancel
     * button. getCurrentSearchText then returns null if there is no view model.
     */
    open fun shouldDisplaySearchBar(): Boolean {
        return true
    }

    /**
     * When this returns false, shouldShowFiltersRecyclerView rejects every filter list, so the
     * chip row stays hidden.
     */
    open fun shouldDisplayAnyFilterHeader(): Boolean {
        return true
    }

    /**
     * When this returns false, first-level filters are left out of both the chip row and the list
     * given to the vertical filters screen.
     */
    abstract fun shouldDisplayLevel1Filters(): Boolean

    /**
     * Once a view model exists, its currentSearchTerm is returned even when that term is null, and
     * the search view is not read. The live query is read only when there is no view model and the
     * search bar is shown.
     */
    internal fun getCurrentSearchText(): String? {
        return if (mViewModel != null) mViewModel!!.currentSearchTerm else if (!shouldDisplaySearchBar()) {
            null
        } else try {
            // Any exception thrown while finding the toolbar or the search view makes the method
            // return null.
            val toolbar = view?.findViewById<Toolbar>(R.id.main_toolbar)
            val searchView = toolbar?.findViewById<SearchView>(R.id.search_view)
            searchView?.query.toString()
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Adapter for the horizontal filter chips. Subclasses decide what a tap does; the fragment's
     * own anonymous subclass forwards the tap to BaseSearchFeedFragment.onFilterClick.
     */
    abstract class SimpleFilterAdapter(list: ArrayList<Toplink.FilterModelWithEverything>) :
            RecyclerViewArrayListAdapter<Toplink.FilterModelWithEverything, SimpleFilterAdapter.SimpleFilterViewHolder>(list) {

        protected abstract fun onFilterClick(filterModelWithEverything: Toplink.FilterModelWithEverything)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleFilterViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.tl_filter_rounded_textview, parent, false)
            return SimpleFilterViewHolder(view)
        }

        /**
         * Chips come in three shapes, and one colour rule applies to all of them. A filter with no
         * valueToBeSentToTheServer gets a blue background with white content; a filter with a
         * value gets a white background with main_blue content. For example, an unselected
         * second-level filter shows a blue chip with its text and an arrow, and after a value is
         * picked it turns white and the arrow disappears.
         */
        override fun onBindViewHolder(holder: SimpleFilterViewHolder, i: Int) {
            val filterModelWithEverything = getData()?.get(i)

            filterModelWithEverything?.apply {
                // Identity comparison is used because the sentinel is one shared object.
                // updateFilterRecyclerView copies into it the value of the last selected filter,
                // so this icon-only chip turns white whenever any filter is set.
                if (this === Toplink.FilterModelWithEverything.FILTERS_VERTICAL_CURRENTLY_APPLIED) {
                    holder.itemView.setOnClickListener { onFilterClick(this) }
                    holder.textView.visibility = View.GONE
                    holder.arrowImageView.visibility = View.GONE
                    holder.currentlyAppliedFiltersImageView.visibility = View.VISIBLE
                    val linearLayout = holder.itemView as LinearLayout
                    if (this.valueToBeSentToTheServer == null) {
                        linearLayout.setBackgroundResource(R.drawable.rounded_background_filter_blue)
                        holder.currentlyAppliedFiltersImageView.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.white))
                    } else {
                        linearLayout.setBackgroundResource(R.drawable.rounded_background_filter_white)
                        holder.currentlyAppliedFiltersImageView.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.main_blue))
                    }
                } else if (this.isFirstLevelFilter) {
                    holder.itemView.setOnClickListener { onFilterClick(this) }
                    holder.textView.visibility = View.VISIBLE
                    holder.arrowImageView.visibility = View.GONE
                    holder.currentlyAppliedFiltersImageView.visibility = View.GONE

                    holder.textView.text = this.displayValue
                    val linearLayout = holder.itemView as LinearLayout
                    if (this.valueToBeSentToTheServer == null) {
                        linearLayout.setBackgroundResource(R.drawable.rounded_background_filter_blue)
                        holder.textView.setTextColor(App.instance.resources.getColor(R.color.white))
                    } else {
                        linearLayout.setBackgroundResource(R.drawable.rounded_background_filter_white)
                        holder.textView.setTextColor(App.instance.resources.getColor(R.color.main_blue))
                    }
                } else {
                    holder.itemView.setOnClickListener { onFilterClick(this) }

                    holder.textView.visibility = View.VISIBLE
                    holder.currentlyAppliedFiltersImageView.visibility = View.GONE
                    // The arrow marks a chip that opens a list of values, and it is hidden once a
                    // value has been chosen.
                    if (this.valueToBeSentToTheServer == null) {
                        holder.arrowImageView.visibility = View.VISIBLE
                    } else {
                        holder.arrowImageView.visibility = View.GONE
                    }
                    val linearLayout = holder.itemView as LinearLayout
                    if (this.valueToBeSentToTheServer == null) {
                        linearLayout.setBackgroundResource(R.drawable.rounded_background_filter_blue)
                        holder.textView.setTextColor(App.instance.resources.getColor(R.color.white))
                    } else {
                        linearLayout.setBackgroundResource(R.drawable.rounded_background_filter_white)
                        holder.textView.setTextColor(App.instance.resources.getColor(R.color.main_blue))
                    }
                    holder.textView.text = this.displayValue
                }
            }


        }

        /**
         * The casts assume that tl_filter_rounded_textview has these ids with these view types; a
         * missing id fails when the holder is created.
         */
        class SimpleFilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var textView: TextView = itemView.findViewById<View>(R.id.text) as TextView
            var currentlyAppliedFiltersImageView: ImageView = itemView.findViewById<View>(R.id.all_currently_applied_filter_icon) as ImageView
            var arrowImageView: ImageView = itemView.findViewById<View>(R.id.arrow_expand_filter_values) as ImageView
        }
    }

    /**
     * The null check lets repeated calls configure the view model only once per fragment instance.
     * Default filters are wrapped in an otherwise empty Result so that updateFilterRecyclerView
     * and onFilterClick can find them before any search returns. getDefaultFiltersForInit is
     * called twice, and only the list from the second call is stored.
     */
    protected fun initViewModel() {
        // Configure the view model
        if (mViewModel == null) {
            mViewModel = ViewModelProvider(this).get(BaseSearchFeedViewModel::class.java)

            //check if there are filters for init
            if (getDefaultFiltersForInit() != null) {
                val resultForInit = Toplink.Search.Result()
                resultForInit.filtersParsedArray = getDefaultFiltersForInit()
                mViewModel?.resultForCurrentSearchWithFilters = resultForInit
            }
        }
    }

    /**
     * Returns the adapter already attached to search_list, and the cast requires it to be a
     * SearchAdapter. When none is attached, as on the first call from onViewCreated, a new adapter
     * is built whose item clicks open showDetail. Subclasses may override this to supply their own
     * adapter.
     */
    open fun getMainAdapter(): SearchAdapter {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.search_list)
        val adapter = recyclerView?.adapter
        return if (adapter != null)
            adapter as SearchAdapter
        else
            object : SearchAdapter(null) {
                override fun onItemClick(`object`: Toplink.Search.Object) {
                    showDetail(`object`)
                }
            }
    }

    /**
     * Shows search results as a flat list of section headers, items and an empty-content row. It
     * keeps the last result in mResult so that later pages can be appended, and keeps the search
     * term in mSearchString so that matches in titles and subtitles can be highlighted.
     */
    abstract class SearchAdapter(list: ArrayList<Toplink.Search.Object>?) : RecyclerViewArrayListAdapter<Toplink.Search.Object, RecyclerView.ViewHolder>(list) {
        private var mSearchString: String? = null
        private var mResult: Toplink.Search.Result? = null

        /**
         * The EMPTY_CONTENT sentinel is tested first, by identity. After that, an object without
         * metadata is a header. For example, [object without metadata, session, article] gives the
         * types 0, 1, 1.
         */
        override fun getItemViewType(position: Int): Int {
            val `object` = getData()?.get(position)
            return when {
                `object` === Toplink.Search.Object.EMPTY_CONTENT -> {
                    TYPE_EMPTY_CONTENT
                }
                `object`?.metadata == null -> {
                    TYPE_SECTION_HEADER
                }
                else -> {
                    TYPE_ITEM
                }
            }
        }

        /**
         * Called after the tapped object has been recorded in Toplink.Search.recent.
         */
        protected abstract fun onItemClick(`object`: Toplink.Search.Object)

        /**
         * Used to hightlight search text
         */
        fun setSearchString(searchString: String?) {
            this.mSearchString = searchString
        }

        /**
         * Any view type other than header or item falls to the else branch and gets the empty-feed
         * layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View

            return when (viewType) {
                TYPE_SECTION_HEADER -> {
                    view = LayoutInflater.from(parent.context).inflate(R.layout.search_section_header, parent, false)
                    SectionHeaderViewHolder(view)
                }
                TYPE_ITEM -> {
                    view = LayoutInflater.from(parent.context).inflate(R.layout.search_list_item, parent, false)
                    SearchViewHolder(view)
                }
                else -> {
                    view = LayoutInflater.from(parent.context).inflate(R.layout.empty_feed_view, parent, false)
                    EmptyContentViewHolder(view)
                }
            }
        }

        /**
         * Each branch casts object.document to the class that matches the row's kind or metadata
         * type. A document of another class would throw ClassCastException here.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val `object` = getData()?.get(position)

            if (`object` != null) {
                when (getItemViewType(position)) {
                    TYPE_SECTION_HEADER -> {
                        holder as SectionHeaderViewHolder
                        holder.tvTitle.text = (`object`.document as Toplink.Search.SectionHeader).name
                        holder.ivImage.setImageResource((`object`.document as Toplink.Search.SectionHeader).resId)
                    }
                    TYPE_ITEM -> {
                        var image: String?
                        var title: String?
                        var subtitle: String?
                        var status: String? = null
                        var description: String?
                        var locationString: String? = null
                        var locationIconId: Int? = null
                        var strikeThrou: Boolean
                        var isForum = false
                        var placeholderImageId = R.drawable.john_doe

                        // The tapped object is stored in the recent map under its metadata id,
                        // replacing any earlier entry with the same id. Objects without an id are
                        // not stored but still reach onItemClick.
                        holder.itemView.setOnClickListener {
                            if (`object`.metadata != null && `object`.metadata!!.id != null) {
                                Toplink.Search.recent.put(`object`.metadata!!.id!!, `object`)
                            }
                            onItemClick(`object`)
                        }

                        // Each branch fills the local variables from its document type, and they
                        // are then passed together to SearchViewHolder.set. A missing or unknown
                        // type takes the else branch.
                        when (`object`.metadata?.type) {
                            Toplink.Search.Object.Type.session -> {
                                val session = `object`.document as Toplink.Session
                                image = session.photoUrl()
                                title = session.name
                                // Null parts are dropped before joining. For example, with the
                                // event name "Summit" the subtitle is "Session", the escaped
                                // separator, then "Summit"; with no event name on either field it
                                // is just "Session".
                                subtitle = arrayOf("Session", session.eventName ?: session.event?.name)
                                        .filterNotNull()
                                        .joinToString(" \u2022 ")
                                description = session.getDisplayDate("d MMMM yyyy,")
                                placeholderImageId = SessionTopDetailFragment.getPlaceholder(session.format)
                                // A cancelled session has its title, subtitle, description and
                                // location struck through by set().
                                strikeThrou = session.cancelled
                            }
                            Toplink.Search.Object.Type.article -> {
                                val article = `object`.document as Toplink.Article
                                image = article.image
                                title = article.title
                                subtitle = article.publisher
                                description = null
                                placeholderImageId = R.drawable.article_placeholder
                                strikeThrou = false
                            }
                            Toplink.Search.Object.Type.insightArea -> {
                                val topic = `object`.document as Toplink.Topic
                                image = topic.imageUrl
                                title = topic.name
                                subtitle = "Topic"
                                // "Following" makes set() show the status icon. The empty string
                                // hides the icon, because set() tests the status with
                                // TextUtils.isEmpty.
                                status = if (User.current?.followedTopicsIds?.contains(topic.id) == true) "Following" else ""
                                description = topic.description
                                placeholderImageId = R.drawable.insight_placeholder
                                strikeThrou = false
                            }
                            Toplink.Search.Object.Type.event -> {
                                val event = `object`.document as Toplink.Event
                                image = event.photoUrl()
                                title = event.name

                                // Both dates are parsed with the pattern yyyy-MM-dd. The subtitle
                                // is the start day of the month, a dash, then the full end date,
                                // and it stays null when either date is empty.
                                val startDate = event.startDate
                                val endDate = event.endDate
                                subtitle = null
                                val sb = StringBuilder()
                                if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
                                    sb.append(Utils.formatDateTime(startDate, "yyyy-MM-dd", "dd"))
                                            .append(" - ")
                                            .append(Utils.formatDateTime(endDate, "yyyy-MM-dd", "dd MMMM yyyy"))
                                    subtitle = sb.toString()
                                }

                                description = event.description
                                placeholderImageId = R.drawable.event_placeholder
                                strikeThrou = false
                            }
                            Toplink.Search.Object.Type.member -> {
                                val member = `object`.document as Toplink.Member
                                image = member.photoUrlToDisplay
                                title = member.name
                                // Null and blank parts are dropped and the rest are joined with
                                // the default ", ". For example, "Director" and "Acme" give
                                // "Director, Acme"; a blank organisation gives "Director"; when
                                // both are missing the subtitle is the empty string, not null.
                                subtitle = arrayOf<String?>(member.positionTitle(), member.organizationName)
                                        .filter { o -> o != null && o.isNotBlank() }
                                        .joinToString()

                                description = member.profile
                                placeholderImageId = R.drawable.account_placeholder
                                strikeThrou = false
                            }
                            Toplink.Search.Object.Type.community -> {
                                val community = `object`.document as Toplink.Community
                                image = community.imageUrl
                                // The publishable name is preferred, and the plain name is used
                                // only when it is null or blank.
                                title = if (community.publishable_name.isNullOrBlank()) community.name else community.publishable_name
                                // For example, 12 members gives "12 members".
                                subtitle = community.number_of_members.toString() + " members"
                                description = community.description
                                placeholderImageId = R.drawable.community_placeholder
                                strikeThrou = false
                            }
                            Toplink.Search.Object.Type.organization -> {
                                val organization = `object`.document as Toplink.Organization
                                image = organization.thumbnailUrl
                                title = organization.name
                                // City and country give "City, Country". Only a country gives the
                                // country. Otherwise the city is used, which can be null.
                                subtitle = if (organization.city != null && organization.country != null) {
                                    String.format("%s, %s", organization.city, organization.country)
                                } else if (organization.country != null) {
                                    organization.country
                                } else {
                                    organization.city
                                }
                                description = null
                                placeholderImageId = R.drawable.organization_placeholder
                                strikeThrou = false
                            }
                            Toplink.Search.Object.Type.project -> {
                                val project = `object`.document as Toplink.Project
                                image = project.thumbnailUrl
                                title = project.title
                                subtitle = project.membersCount.toString() + " members"
                                description = project.goals
                                placeholderImageId = R.drawable.project_placeholder
                                strikeThrou = false
                                // The only branch that can set isForum, which makes set() show the
                                // forum icon.
                                isForum = project.isForumProject
                            }
                            Toplink.Search.Object.Type.document -> {
                                val document = `object`.document as Toplink.Document
                                image = null
                                title = document.name
                                subtitle = null
                                description = document.description
                                placeholderImageId = R.drawable.document_placeholder
                                strikeThrou = false
                            }
                            else -> {
                                image = null
                                title = null
                                subtitle = null
                                description = null
                                strikeThrou = false
                            }
                        }

                        (holder as SearchViewHolder).set(image, title, subtitle, status, description, mSearchString, strikeThrou, locationString, locationIconId, placeholderImageId, isForum)
                    }
                    TYPE_EMPTY_CONTENT -> {
                        (holder as EmptyContentViewHolder).itemView.visibility = View.VISIBLE
                    }
                }
            }
        }

        /**
         * Replaces every row. When the result has no data, a single EMPTY_CONTENT row is shown
         * instead, so the list displays the empty view rather than nothing. The result is kept in
         * mResult so that addResult can extend it with later pages.
         */
        fun setResult(result: Toplink.Search.Result) {
            mResult = result
            if (mResult != null) {
                val data: ArrayList<Toplink.Search.Object>
                if (mResult!!.data != null && !mResult!!.data!!.isEmpty())
                    data = mResult!!.data!!
                else {
                    data = ArrayList()
                    data.add(Toplink.Search.Object.EMPTY_CONTENT)
                }

                setData(data)
                notifyDataSetChanged()
            }
            //set search string
            setSearchString(result.searchTerm)
        }

        /**
         * Appends a later page. Its objects are added to the data list held in mResult, which
         * setResult passed to setData, and the filters, next page URL and term are taken from the
         * new page. When either list is null, the rows are replaced by a single EMPTY_CONTENT row.
         * For example, 20 shown rows plus a page of 20 give 40.
         */
        fun addResult(result: Toplink.Search.Result) {
            if (mResult == null) {
                mResult = Toplink.Search.Result()
                mResult!!.data =
                        ArrayList()
            }

            if (mResult!!.data != null && result.data != null) {
                if (result.data != null) {
                    mResult!!.data?.addAll(result.data!!)
                }
                mResult!!.filters = result.filters
                mResult!!.nextPageUrl = result.nextPageUrl
                mResult!!.searchTerm = result.searchTerm
                notifyDataSetChanged()
            } else {
                val data =
                        ArrayList<Toplink.Search.Object>()
                data.add(Toplink.Search.Object.EMPTY_CONTENT)
                setData(data)
            }
            //set search string
            setSearchString(result.searchTerm)
        }

        class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private var ivImage: ImageView = itemView.findViewById(R.id.image)
            private var tvTitle: TextView = itemView.findViewById(R.id.title)
            private var tvSubtitle: TextView = itemView.findViewById(R.id.subtitle)
            private var tvStatus: TextView = itemView.findViewById(R.id.status)
            private var tvDescription: TextView = itemView.findViewById(R.id.description)
            private var statusIcon: ImageView = itemView.findViewById(R.id.status_icon)
            private var locationIconImageView: ImageView = itemView.findViewById(R.id.session_list_location_icon)
            private var locationTextView: TextView = itemView.findViewById(R.id.test_session_list_location)
            private var locationContainer: View = itemView.findViewById(R.id.session_list_location_container)
            private var forumIcon: View = itemView.findViewById(R.id.forum_icon)

            /**
             * Binds one item row. Title and subtitle get highlighted spans when the helper returns
             * a spannable for the search text, and plain text otherwise. The description is
             * converted from HTML to plain text. Every text view is passed through strikeThru with
             * this row's flag on each bind.
             */
            operator fun set(imageUrl: String?,
                             title: String?,
                             subtitle: String?,
                             status: String?,
                             description: String?,
                             textToHighlight: String?,
                             isStrikeThrou: Boolean,
                             locationString: String?,
                             locationIconRes: Int?,
                             placeholderResId: Int,
                             isForumProject: Boolean) {

                ImageUtils.loadImage(ivImage, imageUrl, placeholderResId, placeholderResId)

                //Check for hightlight
                val titleSpannable = Utils.getSpannableStringForTextIfHighlightIsFound(title, textToHighlight, R.color.main_blue)
                val subtitleSpannable = Utils.getSpannableStringForTextIfHighlightIsFound(subtitle, textToHighlight, R.color.main_blue)

                if (titleSpannable != null) {
                    tvTitle.setText(titleSpannable, TextView.BufferType.SPANNABLE)
                } else {
                    tvTitle.text = title
                }
                // strikeThru is called on every bind with the row's flag, whether that flag is
                // true or false.
                strikeThru(tvTitle, isStrikeThrou)

                if (subtitleSpannable != null) {
                    tvSubtitle.setText(subtitleSpannable, TextView.BufferType.SPANNABLE)
                } else {
                    tvSubtitle.text = subtitle
                }
                strikeThru(tvSubtitle, isStrikeThrou)

                // The icon follows the status text, so both null and "" hide it.
                if (TextUtils.isEmpty(status)) {
                    statusIcon.visibility = View.GONE
                } else {
                    statusIcon.visibility = View.VISIBLE
                }
                tvStatus.text = status

                // Html.fromHtml(...).toString() keeps only the text of the markup. Null or empty
                // descriptions are assigned as they are.
                if (!TextUtils.isEmpty(description)) {
                    tvDescription.text = Html.fromHtml(description).toString()
                } else {
                    tvDescription.text = description
                }
                strikeThru(tvDescription, isStrikeThrou)

                // The icon resource is changed only when one is given, so the view keeps whatever
                // image it already had.
                if (locationString != null) {
                    locationContainer.visibility = View.VISIBLE
                    locationTextView.text = locationString

                    if (locationIconRes != null) {
                        locationIconImageView.setImageResource(locationIconRes)
                    }
                } else {
                    locationContainer.visibility = View.GONE
                }

                strikeThru(locationTextView, isStrikeThrou)

                // Set on every bind so that reused rows do not keep another row's forum icon.
                forumIcon.visibility = if (isForumProject) View.VISIBLE else View.GONE
            }
        }

        class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var ivImage: ImageView = itemView.findViewById(R.id.search_section_header_image)
            var tvTitle: TextView = itemView.findViewById(R.id.search_section_header_title)
        }

        /**
         * The view-type codes that getItemViewType returns and that onCreateViewHolder and
         * onBindViewHolder switch on.
         */
        companion object {

            private const val TYPE_SECTION_HEADER = 0
            const val TYPE_ITEM = 1
            private const val TYPE_EMPTY_CONTENT = 2
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.search_feed, container, false)
    }

    /**
     * The order of steps matters here. The view model is created first so that the query listener
     * has somewhere to store the term. The arguments, including mUseCache, are read before the
     * first setQuery so that the search it triggers sees them. The adapter is attached before any
     * result can arrive.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViewModel()

        swipeLayout = view.findViewById(R.id.swipe_layout)
        // Pulling to refresh is turned off, and the layout only shows progress while a search
        // runs.
        swipeLayout?.isEnabled = false

        val args = arguments
        if (args != null) {
            mSearchObjectType = args.getString(ARG_SEARCH_OBJECT_TYPE)
            mUseCache = args.getBoolean(ARG_USE_CACHE)
        }

        val list = view.findViewById<RecyclerView>(R.id.search_list)
        list?.layoutManager = LinearLayoutManager(context)
        // On first creation no adapter is attached yet, so getMainAdapter builds the default one,
        // which opens showDetail on click.
        list?.adapter = getMainAdapter()
        list?.setHasFixedSize(true)

        mFilterHorizontalRecyclerView = view.findViewById(R.id.filter_horizontal_recycler_view)
        mFilterHorizontalRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        val searchView = toolbar?.findViewById<SearchView>(R.id.search_view)
        // This non-null cast requires the layout to contain a cancel_button TextView even when the
        // search bar is hidden.
        val cancelButton = view.findViewById<View>(R.id.cancel_button) as TextView

        //If shouldDisplaySearchBar() is false, never display these components
        if (shouldDisplaySearchBar()) {
            toolbar?.visibility = View.VISIBLE
            searchView?.visibility = View.VISIBLE
            cancelButton.visibility = View.VISIBLE
        } else {
            toolbar?.visibility = View.GONE
            searchView?.visibility = View.GONE
            cancelButton.visibility = View.GONE
        }

        // Together with mShowKeyboard, this shows the keyboard only on the first focus gain after
        // a subclass has set the flag.
        searchView?.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (hasFocus && mShowKeyboard) {
                mShowKeyboard = false
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(activity?.currentFocus, 0)
            }
        }
        searchView?.requestFocus()


        // OnSearchListener is built with 500 and calls onSearch with the text. The term is stored
        // in the view model before searching, and nothing happens if there is no view model.
        searchView?.setOnQueryTextListener(object : OnSearchListener(500) {
            override fun onSearch(s: String?) {

                mViewModel?.let {
                    it.currentSearchTerm = s
                    search(s, it.getCurrentSelectedFiltersByTheUserToBeUsedForNextSearch())
                }
            }
        })

        // The keyboard is hidden before the back stack is popped, using the search view's window
        // token.
        cancelButton.setOnClickListener {
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(searchView?.windowToken, 0)
            activity?.supportFragmentManager?.popBackStack()
        }
        // Only on first creation: the term from ARG_SEARCH_TERM, or "" when it is absent, is put
        // into the search view and submitted. A recreated fragment keeps its restored state
        // instead.
        if (savedInstanceState == null) {
            val s = arguments?.getString(ARG_SEARCH_TERM, "")
            searchView?.setQuery(s, true)
        }

        // Touching the list hides the keyboard. Returning false lets the list still handle the
        // touch for scrolling and clicks.
        list?.setOnTouchListener { _, _ ->
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(searchView?.windowToken, 0)
            false
        }
    }

    /**
     * Builds the list for the vertical filters screen: every parsed filter when level-1 filters
     * are shown, otherwise only the non-first-level ones. It returns an empty list when there is
     * no result yet.
     */
    fun getFiltersToBeSetToVerticalFilters(): ArrayList<Toplink.FilterModelWithEverything> {
        val firstLevelFiltersToBeSetToFilters = ArrayList<Toplink.FilterModelWithEverything>()
        val allFiltersFromServerForCurrentSearch = mViewModel?.resultForCurrentSearchWithFilters?.filtersParsedArray
        allFiltersFromServerForCurrentSearch?.also {
            if (shouldDisplayLevel1Filters()) {
                firstLevelFiltersToBeSetToFilters.addAll(it)
            } else {
                for (m in it) {
                    //Add only second level filters
                    if (!m.isFirstLevelFilter) {
                        firstLevelFiltersToBeSetToFilters.add(m)
                    }
                }
            }
        }

        return firstLevelFiltersToBeSetToFilters
    }

    /**
     * Handles every chip tap. The sentinel opens the vertical list of all filters, and its answer
     * returns as REQUEST_MULTIPE_VALUE. Any other chip is matched against the parsed filters with
     * isEqualToFilter, and the action depends on whether it is first-level and whether it already
     * has a value. updateFilterRecyclerView then runs straight away, so the chips reflect local
     * changes before a new search returns.
     */
    fun onFilterClick(filterModelWithEverything: Toplink.FilterModelWithEverything) {
        //Check if filterModelWithEverything is FILTERS_VERTICAL_CURRENTLY_APPLIED
        if (filterModelWithEverything === Toplink.FilterModelWithEverything.FILTERS_VERTICAL_CURRENTLY_APPLIED) {
            // Setting the target fragment is what routes the picked filters back into this
            // fragment's onActivityResult.
            val args = BaseVerticalFiltersListFragment.newInstance(getFiltersToBeSetToVerticalFilters(), getCurrentSearchText())
            args.setTargetFragment(this, REQUEST_MULTIPE_VALUE)
            val activity = this.activity as MainActivity?
            activity?.showDetail(args, false)
        } else {
            val allFiltersFromServerForCurrentSearch = mViewModel?.resultForCurrentSearchWithFilters?.filtersParsedArray
            allFiltersFromServerForCurrentSearch?.also {
                for (m in allFiltersFromServerForCurrentSearch) {
                    if (m.isEqualToFilter(filterModelWithEverything)) {
                        // A selected first-level chip acts as a toggle. Turning it off clears
                        // every filter, not only this one, before searching again.
                        if (m.isFirstLevelFilter && m.valueToBeSentToTheServer != null) {
                            //deselect filter by clearing all filters
                            mViewModel?.clearAllFilters()

                            search(getCurrentSearchText(), mViewModel?.getCurrentSelectedFiltersByTheUserToBeUsedForNextSearch())
                        } else if (m.isFirstLevelFilter && m.valueToBeSentToTheServer == null) {
                            //check if there is at least one possible value
                            val possibleValues = m.possibleValues
                            // The elvis binds before the comparison, so a null list counts as 0.
                            // For example, two possible values auto-select the filter's preset
                            // value, while a null list leaves it unset. The search below runs
                            // either way.
                            if (possibleValues?.size ?: 0 >= 1) {
                                //automatically select the appropriate value
                                m.valueToBeSentToTheServer = m.appropriateSelectedValueToBeSetWhenSelectedFirstLevelFilter
                            }

                            search(getCurrentSearchText(), mViewModel?.getCurrentSelectedFiltersByTheUserToBeUsedForNextSearch())
                        } else if (m.valueToBeSentToTheServer != null) {
                            // A filter that already has a value opens the values screen with true,
                            // the searched object type and the item id from the arguments. An
                            // unset filter opens it with false and no type or id.
                            val src_object_id = arguments?.getString(BaseSearchFeedFragment.ARG_ITEM_ID)
                            val args = ValuesVerticalFiltersListFragment.newInstance(mViewModel?.resultForCurrentSearchWithFilters?.filtersParsedArray, filterModelWithEverything, true, getCurrentSearchText(), getObjectTypeStringToBeSearchedIn(), src_object_id)
                            args.setTargetFragment(this, REQUEST_SINGLE_VALUE)
                            val activity = this.activity as MainActivity?
                            activity?.showDetail(args, false)
                        } else {
                            val args = ValuesVerticalFiltersListFragment.newInstance(mViewModel?.resultForCurrentSearchWithFilters?.filtersParsedArray, filterModelWithEverything, false, getCurrentSearchText(), null, null)
                            args.setTargetFragment(this, REQUEST_SINGLE_VALUE)
                            val activity = this.activity as MainActivity?
                            activity?.showDetail(args, false)
                        }
                    }
                }
            }
            // Redraws the chips straight after any change made above, including the auto-selection
            // of a first-level value.
            updateFilterRecyclerView()
        }
    }

    /**
     * Reads the cache on a background thread. The term is cleared so that setResult stores a null
     * search string and nothing is highlighted. The class is open because search() overrides
     * onPostExecute to deliver the result.
     */
    open class LoadCacheAsyncTask constructor(private val fragment: BaseSearchFeedFragment, private val ctx: Context) : AsyncTask<Void, Void, Toplink.Search.Result?>() {
        override fun doInBackground(vararg params: Void?): Toplink.Search.Result? {
            val result = fragment.getCachedSearchResult(ctx)
            if (result != null) {
                result.searchTerm = null
            }
            return result
        }
    }

    /**
     * Results that arrive without data are ignored. A downloaded document opens
     * DocumentDetailFragment with the returned file path, and the two filter request codes apply
     * the chosen values and search again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data != null) {
            when (requestCode) {
                RequestCode.DOWNLOAD_DOCUMENT -> {
                    val extras = data.extras
                    val filePath = extras?.getString(FileDownloaderDialogFragment.ARG_FILE_PATH)

                    val documentDetailsFragment = DocumentDetailFragment.newInstance(filePath)

                    val activity = this.activity as MainActivity?
                    activity?.showDetail(documentDetailsFragment, false)
                }
                REQUEST_SINGLE_VALUE -> {
                    refreshSearchFromSingleValueIntent(data)
                }
                REQUEST_MULTIPE_VALUE -> {
                    refreshSearchFromMultipleValuesIntent(data)
                }
            }
        }
    }


    /**
     * The extra is a map from filter key to chosen value. "Any" clears a filter by setting its
     * value to null, and keys that match no parsed filter are ignored. A single search runs after
     * all values are applied; keys or values that are not Strings make the casts throw.
     */
    private fun refreshSearchFromMultipleValuesIntent(data: Intent) {
        val extras = data.extras
        val multiHashMap =
                extras?.getSerializable(BaseVerticalFiltersListFragment.ARG_ALL_SELECTED_FILTERS) as HashMap<*, *>?

        multiHashMap?.let {

            for ((key, value) in multiHashMap) {
                val selectedKey = key as String
                val selectedValue = value as String

                //refresh data
                mViewModel?.resultForCurrentSearchWithFilters?.filtersParsedArray?.forEach {

                    if (selectedKey == it.keyWhichIsFilterCriteria) {
                        it.valueToBeSentToTheServer = if (selectedValue == "Any") null else selectedValue
                    }
                }
            }

            search(getCurrentSearchText(), mViewModel?.getCurrentSelectedFiltersByTheUserToBeUsedForNextSearch())
        }
    }


    /**
     * The chosen value is applied to each filter whose key matches, with "Any" turning into null.
     * The search call is inside the loop, so one search starts for each matching filter.
     */
    private fun refreshSearchFromSingleValueIntent(data: Intent) {
        val extras = data.extras
        val currentFilterKeyWhichIsFilterCriteria = extras?.getString(ValuesVerticalFiltersListFragment.ARG_CURRENT_FILTER_KEY) //filterCriteria
        val currentFilterSelectedValue = extras?.getString(ValuesVerticalFiltersListFragment.ARG_CURRENT_FILTER_SELECTED_VALUE)

        //refresh data
        mViewModel?.resultForCurrentSearchWithFilters?.filtersParsedArray?.forEach {
            if (currentFilterKeyWhichIsFilterCriteria == it.keyWhichIsFilterCriteria) {
                it.valueToBeSentToTheServer = if (currentFilterSelectedValue == "Any") null else currentFilterSelectedValue
                search(getCurrentSearchText(), mViewModel?.getCurrentSelectedFiltersByTheUserToBeUsedForNextSearch())
            }
        }
    }

    /**
     * True when the header is allowed and at least one filter would stay visible. For example, a
     * list that holds only first-level filters, with level-1 display off, gives false and hides
     * the row. Filters marked isAOneValueFalseFilterAndShouldNotBeDisplayed still count here.
     */
    private fun shouldShowFiltersRecyclerView(allFilters: ArrayList<Toplink.FilterModelWithEverything>?): Boolean {
        return if (!shouldDisplayAnyFilterHeader()) {
            false
        } else allFilters != null && allFilters.any { !(it.isFirstLevelFilter && !shouldDisplayLevel1Filters()) }
    }

    /**
     * Rebuilds the chip row from the view model's parsed filters. The sentinel chip is added,
     * filters that should not be displayed are dropped, and the list is sorted. The existing
     * adapter is reused when there is one.
     */
    fun updateFilterRecyclerView() {
        if (mViewModel?.resultForCurrentSearchWithFilters == null) {
            mFilterHorizontalRecyclerView?.visibility = View.GONE
            return
        }
        val resultForCurrentSearchWithFilters = mViewModel?.resultForCurrentSearchWithFilters ?: return
        val allFiltersFromServerForCurrentSearch = resultForCurrentSearchWithFilters.filtersParsedArray

        if (shouldShowFiltersRecyclerView(allFiltersFromServerForCurrentSearch)) {
            mFilterHorizontalRecyclerView?.visibility = View.VISIBLE
            val adapter = mFilterHorizontalRecyclerView?.adapter as RecyclerViewArrayListAdapter<Toplink.FilterModelWithEverything, *>?

            //Create filters model to be used as list
            val filtersToDisplay = ArrayList<Toplink.FilterModelWithEverything>()
            filtersToDisplay.add(Toplink.FilterModelWithEverything.FILTERS_VERTICAL_CURRENTLY_APPLIED)
            // The sentinel is a shared object that keeps its value across calls. Resetting it
            // first means that clearing every filter turns its chip blue again, and the loop below
            // sets it to the value of the last selected filter.
            Toplink.FilterModelWithEverything.FILTERS_VERTICAL_CURRENTLY_APPLIED.valueToBeSentToTheServer = null

            //if there is a any filter selected - set all filters selected to FILTERS_VERTICAL_CURRENTLY_APPLIED
            allFiltersFromServerForCurrentSearch?.forEach {
                if (it.valueToBeSentToTheServer != null) {
                    Toplink.FilterModelWithEverything.FILTERS_VERTICAL_CURRENTLY_APPLIED.valueToBeSentToTheServer = it.valueToBeSentToTheServer
                }
            }

            if (shouldDisplayLevel1Filters()) {
                allFiltersFromServerForCurrentSearch?.also {
                    filtersToDisplay.addAll(allFiltersFromServerForCurrentSearch.filter { !it.isAOneValueFalseFilterAndShouldNotBeDisplayed })
                }
            } else {
                allFiltersFromServerForCurrentSearch?.forEach {
                    if (!it.isFirstLevelFilter && !it.isAOneValueFalseFilterAndShouldNotBeDisplayed) {
                        filtersToDisplay.add(it)
                    }
                }
            }

            // The sentinel is sorted together with the real filters, so where it ends up depends
            // entirely on filterComparator.
            Collections.sort(filtersToDisplay, BaseSearchFeedViewModel.filterComparator)

            if (adapter == null) {
                mFilterHorizontalRecyclerView?.adapter = object : SimpleFilterAdapter(filtersToDisplay) {
                    override fun onFilterClick(filterModelWithEverything: Toplink.FilterModelWithEverything) {
                        this@BaseSearchFeedFragment.onFilterClick(filterModelWithEverything)
                    }
                }
            } else {
                adapter.setData(filtersToDisplay)
            }

        } else {
            mFilterHorizontalRecyclerView?.visibility = View.GONE
        }
    }

    /**
     * Maps a tapped result to its detail screen. Documents go to the download dialog, whose file
     * path returns through onActivityResult as DOWNLOAD_DOCUMENT. Several types are gated behind
     * checkUserPermissionAndAccessFeature. A screen is shown only if a branch has assigned
     * fragment by the time the when ends.
     */
    fun showDetail(`object`: Toplink.Search.Object) {
        var fragment: Fragment? = null
        when (`object`.metadata?.type) {

            Toplink.Search.Object.Type.document -> {
                val document = `object`.document as Toplink.Document

                val fileDownloaderDialogFragment = FileDownloaderDialogFragment(document.url, document.extension)
                fileDownloaderDialogFragment.setTargetFragment(this, RequestCode.DOWNLOAD_DOCUMENT)
                // The dialog is shown through ShowFileDownloaderAction inside the runIfStarted
                // block.
                runIfStarted {
                    ShowFileDownloaderAction(fileDownloaderDialogFragment, this@BaseSearchFeedFragment).run()
                }
            }

            Toplink.Search.Object.Type.session -> {
                val session = `object`.document as Toplink.Session
                fragment = SessionDetailFragment.newInstance(session, "Search")
            }
            Toplink.Search.Object.Type.member -> {
                checkUserPermissionAndAccessFeature(activity, "people:access", "User") {
                    // The Ref.ObjectRef box is handed to the SearchDetail helper, whose invoke may
                    // fill in element. That element becomes the fragment to show.
                    fragment = Ref.ObjectRef<Fragment>().also { SearchDetailMember(`object`, it).invoke() }.element
                }
            }
            Toplink.Search.Object.Type.community -> {
                val community = `object`.document as Toplink.Community
                // Platform communities need the discover permission; every other community needs
                // the communities permission.
                if (community.isPlatform) {
                    checkUserPermissionAndAccessFeature(activity, "discover:access", "Discover") {
                        fragment = Ref.ObjectRef<Fragment>().also { SearchDetailDiscover(it, community).invoke() }.element
                    }
                } else {
                    checkUserPermissionAndAccessFeature(activity, "communities:access", "Community") {
                        fragment = Ref.ObjectRef<Fragment>().also { SearchDetailCommunity(it, community).invoke() }.element
                    }
                }
            }
            Toplink.Search.Object.Type.insightArea -> {
                val topic = `object`.document as Toplink.Topic
                fragment = TopicDetailsFragment.newInstance(topic.id, topic.name, topic.imageUrl, false)
            }
            Toplink.Search.Object.Type.event -> {
                val event = `object`.document as Toplink.Event
                fragment = EventDetailsFragment.newInstance(event)
            }
            Toplink.Search.Object.Type.article -> {
                val article = `object`.document as Toplink.Article
                fragment = ArticleDetailsFragment.newInstance(context, article, "Search")
            }
            Toplink.Search.Object.Type.organization -> {
                checkUserPermissionAndAccessFeature(activity, "organizations:access", "Organisation") {
                    fragment = Ref.ObjectRef<Fragment>().also { SearchDetailOrganization(`object`, it, this@BaseSearchFeedFragment).invoke() }.element
                }

            }
            Toplink.Search.Object.Type.project -> {
                checkUserPermissionAndAccessFeature(activity, "projects:access", "Initiatives") {
                    fragment = Ref.ObjectRef<Fragment>().also { SearchDetailProject(`object`, it, this@BaseSearchFeedFragment).invoke() }.element
                }
            }
            else -> {

            }
        }

        if (fragment != null) {
            val activity = this.activity as MainActivity?
            activity?.showDetail(fragment!!, false)
        }
    }

    /**
     * Does nothing once the view is gone. An empty term, when the subclass does not search on
     * empty strings, first clears every filter and redraws the chips. Then either the cache is
     * loaded (when mUseCache is set and the same empty-term condition holds) or a first-page
     * network search starts. For example, an empty term with mUseCache false still runs the
     * request, but its onPostExecute drops the result because the query is empty.
     */
    private fun search(searchTerm: String?, filtersToBeUsedForSearch: ArrayList<Toplink.FilterModelWithEverything>?) {
        val view = view ?: return

        if (TextUtils.isEmpty(searchTerm) && !shouldMakeSearchWithEmptyString()) {
            mViewModel?.let {
                it.clearAllFilters()
                updateFilterRecyclerView()
            }
        }


        if (mUseCache && TextUtils.isEmpty(searchTerm) && !shouldMakeSearchWithEmptyString()) {
            swipeLayout?.isRefreshing = true

            val context: Context = view.context
            val task = object : LoadCacheAsyncTask(this@BaseSearchFeedFragment, context) {
                override fun onPostExecute(result: Toplink.Search.Result?) {
                    super.onPostExecute(result)
                    // The task can finish after the view is destroyed, and the result is then
                    // discarded.
                    if (getView() == null) return
                    if (result != null) {
                        getMainAdapter().setResult(result)
                    }
                    swipeLayout?.isRefreshing = false
                }
            }
            task.execute()
        } else {
            swipeLayout?.isRefreshing = true
            val searchAsyncTask = SearchWithFiltersAsyncTask(searchTerm, null, filtersToBeUsedForSearch)
            searchAsyncTask.execute()
        }
    }

    /**
     * Inner, so it can reach the fragment's view, view model and subclass hooks. A null
     * mNextPageUrl marks a first-page search, which replaces the rows; a non-null one appends a
     * page.
     */
    inner class SearchWithFiltersAsyncTask internal constructor(private val mSearchTerm: String?, private val mNextPageUrl: String?, private val mFiltersToBeUsedForThisSearch: java.util.ArrayList<Toplink.FilterModelWithEverything>?) : AsyncTask<Void?, Void?, Toplink.Search.Result?>() {

        /**
         * Builds two parallel arrays of key and value for each filter that has a value. For
         * example, A=x, B unset and C=y give ["A","C"] and ["x","y"].
         */
        private fun getMixpanelFiltersFrom(filtersUsedForSearch: ArrayList<Toplink.FilterModelWithEverything>?): Pair<JSONArray, JSONArray> {
            val mixpanelFiltersType = JSONArray()
            val mixpanelFiltersValue = JSONArray()

            if (filtersUsedForSearch != null) {
                for (m in filtersUsedForSearch) {
                    if (m.valueToBeSentToTheServer != null) {
                        mixpanelFiltersType.put(m.keyToBeSentToTheServer)
                        mixpanelFiltersValue.put(m.valueToBeSentToTheServer)
                    }
                }
            }

            return Pair(mixpanelFiltersType, mixpanelFiltersValue)
        }

        /**
         * A null term becomes "", and a null result becomes an empty Result. The searched term is
         * stamped onto the result so that onPostExecute can compare it with the live query. A
         * ConnectionException gives null, and onPostExecute then only stops the spinner.
         */
        override fun doInBackground(vararg params: Void?): Toplink.Search.Result? {
            val searchedString = mSearchTerm ?: ""
            try {
                val result = getToplinkSearchResults(searchedString, this.mNextPageUrl, mFiltersToBeUsedForThisSearch)
                        ?: Toplink.Search.Result()
                result.searchTerm = searchedString
                val count = result.data?.size ?: 0

                // Empty-term searches return without sending a tracking event.
                if (TextUtils.isEmpty(searchedString)) return result

                val mixpanelFiltersType_mixpanelFiltersValue = getMixpanelFiltersFrom(mFiltersToBeUsedForThisSearch)
                // This runs on the background thread, and the fragment's context is read here, at
                // the moment of tracking.
                Tracker.track(this@BaseSearchFeedFragment.context, "Search",
                        "keyword", searchedString,
                        "count", count,
                        "page", this@BaseSearchFeedFragment.getArgMixpanelPage(),
                        "entityId", this@BaseSearchFeedFragment.getArgMixpanelId(),
                        "entityName", this@BaseSearchFeedFragment.getArgMixpanelName(),
                        "entityType", this@BaseSearchFeedFragment.getArgMixpanelType(),
                        "filtersType", mixpanelFiltersType_mixpanelFiltersValue.first,
                        "filtersValue", mixpanelFiltersType_mixpanelFiltersValue.second)

                return result
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                return null
            }

            val emptyResult = Toplink.Search.Result()
            emptyResult.searchTerm = searchedString
            return emptyResult
        }

        /**
         * A result is applied only if it still matches the screen: the query is empty and the
         * subclass searches on empty strings, or the query is non-empty and equal to the result's
         * term. For example, typing "ab" then "abc" drops a late result for "ab".
         */
        override fun onPostExecute(result: Toplink.Search.Result?) {
            super.onPostExecute(result)

            // skip if the view is already destroyed
            if (view == null) return

            if (result != null) {
                val toolbar = view?.findViewById<Toolbar>(R.id.main_toolbar)
                val searchView = toolbar?.findViewById<SearchView>(R.id.search_view)
                val query = searchView?.query
                // only apply the result if it still matches the current query
                if (TextUtils.isEmpty(query) && shouldMakeSearchWithEmptyString()
                        || !TextUtils.isEmpty(query) && !TextUtils.isEmpty(result.searchTerm) && query.toString() == result.searchTerm) {

                    // A result without parsed filters, such as a later page,
                    // keeps the filters of the result it replaces. Without this, the filter header
                    // would disappear and the user's selected values would be lost once the line
                    // below overwrites the view model's result.
                    if (result.filtersParsedArray.isNullOrEmpty() && mViewModel != null && mViewModel?.resultForCurrentSearchWithFilters != null) {
                        result.filtersParsedArray = mViewModel?.resultForCurrentSearchWithFilters?.filtersParsedArray
                    }
                    // The stored result now drives updateFilterRecyclerView, onFilterClick and the
                    // filter-list screens.
                    mViewModel?.resultForCurrentSearchWithFilters = result

                    val list = view?.findViewById<RecyclerView>(R.id.search_list)

                    val mainAdapter = getMainAdapter()
                    // A first page replaces the list, and a later page is appended through
                    // addResult.
                    if (mNextPageUrl == null) {
                        mainAdapter.setResult(result)
                    } else {
                        mainAdapter.addResult(result)
                    }
                    updateFilterRecyclerView()
                    // load the next page once the end of the list is reached
                    mNextPageScrollListener?.let { list?.removeOnScrollListener(it) }
                    list?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            // canScrollVertically(1) being false means the bottom has been
                            // reached. The listener removes itself before starting the request, so
                            // each page is requested once, and the new task's onPostExecute
                            // attaches the next listener. The page uses the result's term and the
                            // filters currently selected.
                            if (!recyclerView.canScrollVertically(1) && result.nextPageUrl != null) {
                                recyclerView.removeOnScrollListener(this)
                                swipeLayout?.isRefreshing = true
                                SearchWithFiltersAsyncTask(result.searchTerm, result.nextPageUrl, mViewModel?.getCurrentSelectedFiltersByTheUserToBeUsedForNextSearch()).execute()
                            }
                        }
                    }.also { mNextPageScrollListener = it })
                }
            }
            // Runs for every outcome, including stale, dropped and failed results.
            swipeLayout?.isRefreshing = false
        }
    }

    /**
     * Called on a background thread from SearchWithFiltersAsyncTask with a term that is never
     * null. It may return null, which is treated as an empty result, and a ConnectionException it
     * throws is caught by the caller.
     */
    @Throws(ConnectionException::class)
    abstract fun getToplinkSearchResults(searchTerm: String, nextPageUrl: String?, currentSelectedFiltersByUserToBeUsedForNextSearch: java.util.ArrayList<Toplink.FilterModelWithEverything>?): Toplink.Search.Result?

    abstract fun shouldMakeSearchWithEmptyString(): Boolean

    /**
     * Argument keys are prefixed with this class's name, so they do not share names with other
     * keys in the same Bundle.
     */
    companion object {

        protected val CLASS = BaseSearchFeedFragment::class.java.name
        val ARG_SEARCH_TERM = "$CLASS.searchTerm"
        val ARG_ITEM_ID = "$CLASS.itemId"
        val ARG_ITEM_TYPE = "$CLASS.itemType"
        val ARG_ITEM_NAME = "$CLASS.itemName"
        val ARG_MIXPANEL_PAGE = "$CLASS.mixpannelPage"
        val ARG_MIXPANEL_TYPE = "$CLASS.mixpannelType"
        val ARG_SEARCH_OBJECT_TYPE = "$CLASS.searchObjectType"
        val ARG_USE_CACHE = "$CLASS.useCache"

        /**
         * These codes tell the single-value and the multiple-value filter answers apart in
         * onActivityResult. They have to differ from each other and from
         * RequestCode.DOWNLOAD_DOCUMENT, because the when there takes the first branch that
         * matches.
         */
        internal const val REQUEST_SINGLE_VALUE = 2006
        internal const val REQUEST_MULTIPE_VALUE = 2007
    }
}
