/*
 * Shows topics in a two-column grid under full-width section headers, with optional text search
 * and follow/unfollow buttons. Subclasses supply the starting sections and the click handling. The
 * fragment installs a TopicsAdapter that flattens the sections into one list of header strings and
 * Topic objects, and a Filter narrows that list by search term. A follow or unfollow click starts
 * a loader and updates the local list at once; when the loader result arrives, success writes the
 * change into the current User's followed ids and failure reverses the local change. Fragment
 * arguments switch on search, show the buttons and choose whether each change rebuilds every
 * section from initialData.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder
import com.galnotro.maa.ui.fragments.base.LoaderFragmentInterface
import com.galnotro.maa.ui.fragments.base.LoaderViewModel
import com.galnotro.maa.ui.widgets.RoundedCornersImageView
import java.util.Locale

abstract class TopicsBaseListFragment : Fragment(), LoaderFragmentInterface {
    /**
     * Found in onViewCreated and null before then, which is why the adapter getter and the span
     * lookup check it.
     */
    private var list: RecyclerView? = null
    /**
     * Used by follow and unfollow clicks to start loaders, and exposed through the loaderViewModel
     * property of LoaderFragmentInterface.
     */
    protected var mLoaderViewModel: LoaderViewModel? = null
    private var searchView: SearchView? = null
    /**
     * The adapter currently on the list, or null before onViewCreated has run.
     */
    val adapter: TopicsAdapter?
        get() {
            return if (list != null) {
                list!!.adapter as TopicsAdapter?
            } else {
                null
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.tl_topics_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLoaderViewModel()
        val toolbar = view.findViewById<View>(R.id.main_toolbar) as Toolbar?
        if (activity is EventsActivity) {
            toolbar?.visibility = View.GONE
        } else {
            if (toolbar != null) {
                toolbar.setTitle(R.string.topics)
            }
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
        }
        // Search stays hidden unless the ARG_ENABLE_SEARCH argument is true.
        if (arguments != null && arguments!!.getBoolean(ARG_ENABLE_SEARCH, false)) {
            searchView = view.findViewById<View>(R.id.search_view) as SearchView?
            if (searchView != null) {
                // When the query field gains focus, the soft keyboard is requested for the view
                // that currently holds focus.
                searchView!!.setOnQueryTextFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        val imm =
                            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                        imm?.showSoftInput(activity?.currentFocus, 0)
                    }
                }
            }
            if (searchView != null) {
                // Submitting and every keystroke run the same search, so results update while
                // typing. Returning false lets SearchView also carry out its default handling.
                searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        search(query)
                        return false
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        search(newText)
                        return false
                    }
                })
            }
            searchView?.visibility = View.VISIBLE
        }
        list = view.findViewById<View>(R.id.topics_list) as RecyclerView?
        val layoutManager = GridLayoutManager(context, 2)
        // Section headers (String items) take both grid columns and topics take one. Example: the
        // items ["Tech", A, B, C] lay out as a full-width header row, then A and B side by side,
        // then C alone.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (list != null) {
                    val adapter = list!!.adapter
                    if (adapter != null && adapter is TopicsAdapter) {
                        // Lookup errors, such as a position beyond filteredData, fall back to a
                        // span of 1.
                        try {
                            val objectAtPosition = adapter.filteredData[position]
                            if (objectAtPosition is String) {
                                return 2
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                }
                return 1
            }
        }
        if (list != null) {
            list!!.layoutManager = layoutManager
        }
        // Follow buttons show by default, and rebuilding all sections on each change is off by
        // default.
        val showFollowUnfollow: Boolean =
            if (arguments != null) arguments!!.getBoolean(ARG_SHOW_FOLLOW_UNFOLLOW, true) else true
        val shouldReloadAllSections =
            arguments != null && arguments!!.getBoolean(ARG_SHOULD_RELOAD_ALL_SECTIONS, false)
        if (list != null) {
            // The adapter starts from the subclass's initialData and passes topic clicks on to the
            // fragment's abstract onItemClick.
            list!!.adapter =
                object : TopicsAdapter(initialData, showFollowUnfollow, shouldReloadAllSections) {
                    override fun onItemClick(topic: Toplink.Topic) {
                        this@TopicsBaseListFragment.onItemClick(topic)
                    }
                }
        }
    }

    /**
     * Records the search event, then hands the term to the adapter's filter. The filter works
     * asynchronously, so the list changes only when its results are published.
     */
    private fun search(searchTerm: CharSequence?) {
        Tracker.track(
            context,
            "Search",
            "keyword",
            searchTerm,
            "count",
            -1,
            "page",
            "Insight Areas"
        )
        val adapter = this.adapter
        if (adapter != null && adapter.filter != null) {
            adapter.filter.filter(searchTerm)
        }
    }

    /**
     * Remove or add topicId to User.current followed topics, depending on the [following] flag.
     * If the topic is not cached, the dynamic data is updated instead.
     */
    open fun updateCachedListOfTopicsForTopicId(topicId: String, following: Boolean) {
        // Only topics held in Toplink.Topics change the user cache. For any other topic the
        // updateDynamicData hook is called, which does nothing unless a subclass overrides it.
        if (Toplink.Topics.get(topicId) != null) {
            val currentUser = User.current
            if (currentUser != null) {
                if (following) {
                    // Adding skips an id that is already present, so repeated follows create no
                    // duplicates, and the user is saved only when the list changed.
                    if (!currentUser.followedTopicsIds.contains(topicId)) {
                        currentUser.followedTopicsIds.add(topicId)
                        currentUser.saveCurrent()
                    }
                } else {
                    // Removal drops every copy of the id, and the user is saved even when nothing
                    // was removed.
                    currentUser.followedTopicsIds.removeAll { it == topicId }
                    currentUser.saveCurrent()
                }
            }
        } else {
            updateDynamicData()
        }
    }

    protected abstract fun onItemClick(topic: Toplink.Topic)
    /**
     * The sections the adapter starts with, read again to rebuild everything when
     * shouldReloadAllSections is set.
     */
    abstract val initialData: ArrayList<TopicsSection>?

    override var loaderViewModel: LoaderViewModel?
        get() = mLoaderViewModel
        set(value) {
            this.mLoaderViewModel = value
        }

    override val fragment: TopicsBaseListFragment get() {
        return this
    }

    /**
     * Runs the follow or unfollow service call for the topic id found in args. The payload carries
     * that id so onDataFinishedLoaded can find the topic again. A missing id or a
     * ConnectionException gives STATUS_ERROR, and an unknown loader id gives STATUS_ERROR with no
     * data.
     */
    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {
        if (loaderId == ASYNC_POST_TOPIC_FOLLOW) {
            var topicIdToFollow: String? = args?.getString(ARG_TOPIC_ID_FOLLOW_UNFOLLOW)
            if (topicIdToFollow != null) {
                try {
                    EventsServiceManager.instance.followTopicAndSaveToUserCache(topicIdToFollow)
                    return LoaderPayload(LoaderPayload.STATUS_OK, topicIdToFollow)
                } catch (e: ConnectionException) {
                    Utils.printStackTrace(e)
                }
            }
            return LoaderPayload(LoaderPayload.STATUS_ERROR, topicIdToFollow)
        } else if (loaderId == ASYNC_POST_TOPIC_UNFOLLOW) {
            var topicIdToFollow: String? = args?.getString(ARG_TOPIC_ID_FOLLOW_UNFOLLOW)
            if (topicIdToFollow != null) {
                try {
                    EventsServiceManager.instance
                        .unfollowTopicAndSaveToUserCache(topicIdToFollow)
                    return LoaderPayload(LoaderPayload.STATUS_OK, topicIdToFollow)
                } catch (e: ConnectionException) {
                    Utils.printStackTrace(e)
                }
            }
            return LoaderPayload(LoaderPayload.STATUS_ERROR, topicIdToFollow)
        }
        return LoaderPayload(LoaderPayload.STATUS_ERROR)
    }

    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {}
    /**
     * On STATUS_OK the change is written into the cached user. On any other status, the change
     * made locally at click time is undone by applying the opposite follow state. Payloads without
     * a topic id, and unknown loader ids, are ignored.
     */
    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {
        if (loaderId == ASYNC_POST_TOPIC_FOLLOW) {
            if (payload.data != null) {
                val topicId = payload.data as String
                if (payload.status == LoaderPayload.STATUS_OK) {
                    updateCachedListOfTopicsForTopicId(topicId, true)
                } else {
                    if (adapter != null) {
                        adapter!!.updateLocalTopicsListAndNotifyAdapterForDataChange(
                            topicId,
                            false
                        )
                    }
                }
            }
        } else if (loaderId == ASYNC_POST_TOPIC_UNFOLLOW) {
            if (payload.data != null) {
                val topicId = payload.data as String
                if (payload.status == LoaderPayload.STATUS_OK) {
                    updateCachedListOfTopicsForTopicId(topicId, false)
                } else {
                    if (adapter != null) {
                        adapter!!.updateLocalTopicsListAndNotifyAdapterForDataChange(
                            topicId,
                            true
                        )
                    }
                }
            }
        }
    }

    /**
     * Hook for topics not held in Toplink.Topics; it does nothing here.
     */
    open fun updateDynamicData() {}
    /**
     * A named group of topics. Both constructors sort the given list in place, so the caller's
     * ArrayList is reordered and then kept.
     */
    class TopicsSection {
        val name: String?
        val topics: ArrayList<Toplink.Topic>

        constructor(name: String?, topics: ArrayList<Toplink.Topic>) {
            this.name = name
            this.topics = topics
            // Sorts by name only, because no follow flags are passed.
            sort(null)
        }

        constructor(
            name: String,
            topics: ArrayList<Toplink.Topic>,
            compare: Comparator<Toplink.Topic>
        ) {
            this.name = name
            this.topics = topics
            topics.sortWith(compare)
        }

        /**
         * With follow flags, unfollowed topics come before followed ones and each group is ordered
         * by name, because the comparator returns 1 when only t1 is followed. Example: with a flag
         * for B, the topics [B, C, A] become [A, C, B]. With no flags or an empty list, topics are
         * sorted by name.
         */
        fun sort(followingObjects: ArrayList<Toplink.Flag>?) {
            if (followingObjects != null && !followingObjects.isEmpty()) {
                topics.sortWith(
                    Comparator { t1, t2 ->
                        // sort topics by name or by 'following'
                        val t1Following = isFollowing(followingObjects, t1.id)
                        val t2Following = isFollowing(followingObjects, t2.id)
                        if (t1Following && !t2Following) {
                            // t1 is following - higher than not following t2: return 1
                            1
                        } else if (!t1Following && t2Following) {
                            // t2 is following - higher than not following t1: return -1
                            -1
                        } else {
                            // both topics are of same following type (both false, or both true) - sort by name
                            compareBy<Toplink.Topic> { it.name }.compare(t1, t2)
                        }
                    })
            } else {
                if (topics.size > 1) {
                    // sort by name
                    topics.sortBy { it.name }
                }
            }
        }

        /**
         * True when any flag's targetId equals topicId.
         */
        private fun isFollowing(followingObjects: ArrayList<Toplink.Flag>?, topicId: String?): Boolean {
            if (followingObjects != null) {
                for (topic in followingObjects) {
                    if (topic.targetId == topicId) {
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * Adapter for the grid. It keeps the original sections in data and a flattened, possibly
     * filtered copy in filteredData whose items are String headers or Topic objects. Every
     * position and view type is read from filteredData.
     */
    inner abstract class TopicsAdapter constructor(
        data: ArrayList<TopicsSection>?,
        showFollowUnfollow: Boolean,
        shouldReloadAllSections: Boolean
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

        /**
         * View type codes returned by getItemViewType. onCreateViewHolder builds the empty-content
         * view for any code other than section or topic.
         */
        private var TYPE_SECTION = 0
        private val TYPE_TOPIC = 1
        private val TYPE_EMPTY_CONTENT = 2
        private val showFollowUnfollow: Boolean
        private val shouldReloadAllSections: Boolean
        fun getData(): ArrayList<TopicsSection>? {
            return data
        }

        /**
         * Replaces the sections and re-runs the current search over them. A null list counts as
         * empty. An empty list gets one unnamed section holding only Toplink.Topic.EMPTY_CONTENT,
         * so the grid shows the empty-content view instead of nothing. The constructor does not
         * add this placeholder.
         */
        fun setData(data: ArrayList<TopicsSection>?) {
            var data = data
            if (data == null) {
                data = ArrayList()
            }
            this.data = data
            // Show an empty-content placeholder when there are no sections.
            if (data!!.size == 0) {
                val topics = ArrayList<Toplink.Topic>()
                topics.add(Toplink.Topic.EMPTY_CONTENT)
                data.add(TopicsSection(null, topics))
            }
            filter.filter(mFilter)
        }

        /**
         * Set to the constructor's sections by the init block at the end of the class, which runs
         * after this null initializer.
         */
        private var data: ArrayList<TopicsSection>? = null
        /**
         * The last published search term. setData and follow updates apply it again, and it drives
         * the highlighting of matches in titles.
         */
        private var mFilter: CharSequence? = null
        /**
         * Starts as the unfiltered flattening of the constructor's sections, and after that only
         * publishResults replaces it.
         */
        var filteredData = getListOfItems(data)
            private set
        /**
         * Follow flags that decide which button a topic shows. While this is null, every topic
         * shows as not followed and local follow changes are not recorded.
         */
        private var mFollowingObjects: ArrayList<Toplink.Flag>? = null

        fun setFollowingObjects(followingObjects: ArrayList<Toplink.Flag>?) {
            mFollowingObjects = followingObjects
        }

        private fun isFollowing(topicId: String?): Boolean {
            if (topicId != null && mFollowingObjects != null) {
                for (topic in mFollowingObjects!!) {
                    if (topic.targetId == topicId) {
                        return true
                    }
                }
            }
            return false
        }

        override fun getItemCount(): Int {
            return filteredData.size
        }

        /**
         * An out-of-range position gives null from getOrNull, which falls through to TYPE_TOPIC.
         */
        override fun getItemViewType(position: Int): Int {
            val item = filteredData.getOrNull(position)
            return if (item is String) {
                TYPE_SECTION
            } else if (item === Toplink.Topic.EMPTY_CONTENT) TYPE_EMPTY_CONTENT else TYPE_TOPIC
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            if (viewType == TYPE_SECTION) {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.topic_list_section, parent, false)
                return SectionViewHolder(v)
            } else if (viewType == TYPE_TOPIC) {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.topic_list_item, parent, false)
                return TopicsViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.empty_content_view, parent, false)
                v!!.visibility = View.VISIBLE
                return EmptyContentViewHolder(v)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            if (viewType == TYPE_SECTION) {
                val sectionViewHolder = holder as SectionViewHolder
                sectionViewHolder.section.text = filteredData[position] as String
            } else if (viewType == TYPE_TOPIC) {
                val topicViewHolder = holder as TopicsViewHolder
                val topic = filteredData[position] as Toplink.Topic

                // Highlight if needed
                val textToSet =
                    Utils.getSpannableStringForTextIfHighlightIsFound(topic.name, mFilter, R.color.main_blue)
                // Falls back to the plain name when no highlighted text is returned.
                topicViewHolder.title.setText(if (textToSet != null) textToSet else topic.name)

                // Set image
                ImageUtils.loadImage(topicViewHolder.image,
                    topic.imageUrl,
                    R.drawable.insight_placeholder,
                    R.drawable.insight_placeholder,
                    ImageUtils.Transformation.ROUNDED_CORNERS,
                    25.0f)

                // Show follow or unfollow button
                if (showFollowUnfollow) {
                    // Visibility and listeners for both buttons are set on every bind, because
                    // recycled holders would otherwise keep the previous topic's state.
                    if (isFollowing(topic.id)) {
                        topicViewHolder.unfollowButton!!.visibility = View.VISIBLE
                        topicViewHolder.followButton!!.visibility = View.GONE
                        topicViewHolder.unfollowButton.setOnClickListener(View.OnClickListener { onUnfollowClick(topic) })
                    } else {
                        topicViewHolder.followButton!!.visibility = View.VISIBLE
                        topicViewHolder.unfollowButton!!.visibility = View.GONE
                        topicViewHolder.followButton.setOnClickListener(View.OnClickListener { onFollowClicked(topic) })
                    }
                } else {
                    topicViewHolder.followButton!!.visibility = View.GONE
                    topicViewHolder.unfollowButton!!.visibility = View.GONE
                }
                // Item clicks go to this adapter's abstract onItemClick, which the fragment's
                // adapter passes on to the fragment.
                holder.itemView.setOnClickListener(View.OnClickListener { onItemClick(topic) })
            }
        }

        /**
         * Applies a follow change locally. With shouldReloadAllSections, the user cache is updated
         * and all sections are rebuilt from initialData through setData. Otherwise the flag list
         * is edited, only the first section containing the topic is re-sorted and the current
         * filter is run again. If no section contains the topic, the list is not refreshed.
         */
        fun updateLocalTopicsListAndNotifyAdapterForDataChange(
            topicId: String,
            following: Boolean
        ) {
            if (shouldReloadAllSections) {
                updateCachedListOfTopicsForTopicId(topicId, following)
                setData(initialData)
            } else {
                // Add or remove the topic in followingObjects.
                if (following) {
                    if (mFollowingObjects != null) {
                        // A Flag with only targetId set is enough, since isFollowing compares
                        // targetId alone.
                        val topic: Toplink.Flag = Toplink.Flag()
                        topic.targetId = topicId
                        mFollowingObjects!!.add(topic)
                    }
                } else {
                    if (mFollowingObjects != null) {
                        // Only the first matching flag is removed.
                        val topic = mFollowingObjects!!.firstOrNull { it.targetId == topicId }
                        topic?.let {
                            mFollowingObjects!!.remove(topic)
                        }
                    }
                }
                if (data != null) {
                    for (topicsSection in data!!) {
                        for (topic in topicsSection.topics) {
                            if (topic.id == topicId) {
                                topicsSection.sort(mFollowingObjects)
                                filter.filter(mFilter)
                                return
                            }
                        }
                    }
                }
            }
        }

        /**
         * Asks loadAsyncData to run the follow loader, then updates the list at once without
         * waiting for the result; onDataFinishedLoaded later keeps or reverses the change. Without
         * a view model no loader starts, but the local change still happens.
         */
        private fun onFollowClicked(topic: Toplink.Topic) {
            // Call async task for execution if all good.
            val data = Bundle()
            data.putString(ARG_TOPIC_ID_FOLLOW_UNFOLLOW, topic.id)
            mLoaderViewModel?.let { loadAsyncData(it, data, ASYNC_POST_TOPIC_FOLLOW) }

            // Do this locally so we can see the results of our actions
            topic.id?.let { updateLocalTopicsListAndNotifyAdapterForDataChange(it, true) }
        }

        /**
         * Works like onFollowClicked but for unfollowing, using the unfollow loader id and the
         * opposite follow state.
         */
        private fun onUnfollowClick(topic: Toplink.Topic) {
            // Call async task for execution if all good.
            val data = Bundle()
            data.putString(ARG_TOPIC_ID_FOLLOW_UNFOLLOW, topic.id)
            mLoaderViewModel?.let { loadAsyncData(it, data, ASYNC_POST_TOPIC_UNFOLLOW) }

            // Do this locally so we can see the results of our actions
            topic.id?.let { updateLocalTopicsListAndNotifyAdapterForDataChange(it, false) }
        }

        override fun getFilter(): Filter = searchFilter

        /**
         * Builds the filtered list on Filter's worker thread and swaps it in on the main thread in
         * publishResults.
         */
        private val searchFilter: Filter = object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    var returnData: ArrayList<Any> = ArrayList()
                    // A null or blank term restores the full, unfiltered list.
                    if (constraint == null || constraint.isBlank()) {
                        returnData = getListOfItems(getData())
                    } else {
                        // Matching is a case-insensitive substring search in the default locale.
                        // The name is tried first, and the description only when the name has no
                        // match.
                        val searchTerm = constraint.toString().lowercase(Locale.getDefault())
                        for (section in getData().orEmpty()) {
                            var sectionName = section.name
                            for (topic in section.topics) {
                                var matchedAt: Int = -1
                                if (topic.name != null) {
                                    matchedAt = topic.name!!.lowercase(Locale.getDefault()).indexOf(searchTerm)
                                }

                                if (matchedAt == -1 && topic.description != null) {
                                    matchedAt = topic.description!!.lowercase(Locale.getDefault()).indexOf(searchTerm)
                                }

                                // A section's header is added once, just before its first matching
                                // topic, and then cleared. Sections with no matches disappear, and
                                // unnamed sections add their topics with no header. Example:
                                // searching "ai" in section "Tech" with topics AI Ethics and Cloud
                                // gives ["Tech", AI Ethics].
                                if (matchedAt != -1) {
                                    if (sectionName != null) {
                                        returnData.add(sectionName)
                                        sectionName = null
                                    }
                                    returnData.add(topic)
                                }
                            }
                        }
                    }
                    val results = FilterResults()
                    results.values = returnData
                    return results
                }

                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    filteredData = results!!.values as ArrayList<Any>
                    // The term is stored along with the results, so later rebuilds and
                    // highlighting use the same search.
                    mFilter = constraint
                    notifyDataSetChanged()
                }
        }

        /**
         * Flattens sections in order, each as its header string followed by its topics. Sections
         * with a null name add no header.
         */
        fun getListOfItems(data: ArrayList<TopicsSection>?): ArrayList<Any> {
            val listOfItems = ArrayList<Any>()
            if (data != null) {
                for (section in data) {
                    val sectionName = section.name
                    if (sectionName != null) {
                        listOfItems.add(sectionName)
                    }
                    val topics = section.topics
                    if (topics != null) {
                        listOfItems.addAll(topics)
                    }
                }
            }
            return listOfItems
        }

        protected abstract fun onItemClick(topic: Toplink.Topic)
        /**
         * The child views are looked up once, when the holder is created.
         */
        inner class TopicsViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            var image: RoundedCornersImageView =
                itemView.findViewById<View>(R.id.topic_image) as RoundedCornersImageView
            var title: TextView = itemView.findViewById<View>(R.id.topic_title) as TextView
            var followButton: View = itemView.findViewById(R.id.btn_follow)
            var unfollowButton: View = itemView.findViewById(R.id.btn_unfollow)
        }

        inner class SectionViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            /**
             * The root view of the section layout must itself be a TextView, since it is cast
             * directly.
             */
            internal var section: TextView

            init {
                section = itemView as TextView
            }
        }

        init {
            this.data = data
            this.showFollowUnfollow = showFollowUnfollow
            this.shouldReloadAllSections = shouldReloadAllSections
        }
    }

    companion object {
        private val CLASS: String = TopicsBaseListFragment::class.java.name
        /**
         * These loader ids tell the follow request from the unfollow request in getLoaderData and
         * onDataFinishedLoaded.
         */
        private val ASYNC_POST_TOPIC_FOLLOW: Int = 1
        private val ASYNC_POST_TOPIC_UNFOLLOW: Int = 2
        /**
         * Argument keys are prefixed with the class name.
         */
        val ARG_SHOW_FOLLOW_UNFOLLOW = CLASS + ".showFollowUnfollow"
        val ARG_SHOULD_RELOAD_ALL_SECTIONS  = CLASS + ".shouldReloadAllSections"
        val ARG_ENABLE_SEARCH: String = CLASS + ".enableSearch"
        private val ARG_TOPIC_ID_FOLLOW_UNFOLLOW: String = CLASS + ".topicIdToFollowUnfollow"
    }
}
