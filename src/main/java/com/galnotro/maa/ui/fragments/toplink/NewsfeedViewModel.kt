package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.galnotro.maa.App
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.User
import com.galnotro.maa.data.parsers.ToplinkNewsfeedParser
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class NewsfeedViewModel : BaseLiveViewModel() {

    companion object {
        private fun putFirstEntries(count: Int, feedList: LinkedHashMap<String, Toplink.NewsfeedObject>?): LinkedHashMap<String, Toplink.NewsfeedObject> {
            val dataMap = LinkedHashMap<String, Toplink.NewsfeedObject>()
            val iter = feedList?.entries?.iterator()
            // The iterator check ends the copy early when feedList is shorter than count. A null
            // feedList yields an empty map, and entries keep the feed's iteration order.
            for (i in 0 until minOf(count, feedList?.size ?: 0)) {
                val e = if (iter?.hasNext() == true) iter.next() else null
                e?.let { dataMap[it.key] = e.value }
            }
            return dataMap
        }

        const val TYPE_UNKNOWN = -1
        const val TYPE_ALL = 0
        const val TYPE_COMMUNITY = 1
        const val TYPE_PROJECT = 2
        const val TYPE_TOPIC = 3
        const val TYPE_EVENT = 4
        const val TYPE_SESSION = 5
        const val TYPE_MEMBER = 6

        /**
         * Removes the stored main feed that init reads for TYPE_ALL.
         */
        fun clearCache() {
            // nuke preference data
            with(App.instance.sharedPrefs.edit()) {
                remove("toplinkNewsfeed")
                apply()
            }
        }
    }

    /**
     * The type of the viewmodel instance
     *
     * See type definitions in companion object
     */
    private var mType: Int = TYPE_ALL

    /**
     * ID of the object the newsfeed belongs to, or null for main newsfeed
     */
    private var mObjectId: String? = null

    /**
     * Indicator if is all items are loaded from feed
     */
    var allLoaded: Boolean = false
        private set

    // live data that backs the feed
    private val ldFeed = MutableLiveData<LinkedHashMap<String, Toplink.NewsfeedObject>>()
    private val ldHighlightedPosts = MutableLiveData<LinkedHashMap<String, Toplink.NewsfeedObject>>()
    private val ldRecentFeed = MutableLiveData<LinkedHashMap<String, Toplink.NewsfeedObject>>()

    //Attendee upcoming events
    private val ldEvents = MutableLiveData<ArrayList<Toplink.BaseEvent>>()
    val events: ArrayList<Toplink.BaseEvent>?
        get() = ldEvents.value

    /**
     * Returns all Toplink.NewsfeedObject items in the ldHightlightedPost
     *
     * Returns empty list if null is found in livedata
     */
    fun getAllHighlightedPostsAsArrayList(): ArrayList<Toplink.NewsfeedObject> {
        return ldHighlightedPosts.value?.let { ArrayList(it.values) } ?: ArrayList()
    }

    /**
     * Returns all IDs in the highlights liveData feed
     */
    fun getAllHighlightedIDs() = ldHighlightedPosts.value?.keys

    /**
     * Configures the instance for it's use as entirely, or as main feed for an object.
     *
     * @param type Type of the feed, use TYPE_* constants in companion object
     *
     * @param objectId The GUID of the object used in context of type
     */
    fun init(type: Int, objectId: String?) {
        mType = type

        // if it's not the main feed, ensure objectID is not empty or null.
        if (mType != TYPE_ALL && objectId.isNullOrBlank()) {
            throw IllegalArgumentException("Cannot configure view model for type: $mType, with empty/null objectId")
        }
        mObjectId = objectId

        if (mType == TYPE_ALL) {
            // is ldFeed null? Check if we have data in preferences, then use that. Otherwise, it continues by standard workings.
            if (ldFeed?.value.isNullOrEmpty()) {
                with(App.instance.sharedPrefs) {
                    val response = getString("toplinkNewsfeed", null)
                    if (!response.isNullOrEmpty()) {
                        val listType = object : TypeToken<LinkedHashMap<String, Toplink.NewsfeedObject>>() {}.type
                        // These deserializers are registered so the nested feed types are built by
                        // ToplinkNewsfeedParser when reading the cache.
                        ldFeed.value = GsonBuilder()
                                .registerTypeAdapter(Toplink.NewsfeedObject::class.java, ToplinkNewsfeedParser.FeedObjectDeserializer())
                                .registerTypeAdapter(Toplink.Container::class.java, ToplinkNewsfeedParser.ContainerDeserializer())
                                .registerTypeAdapter(Toplink.Point.Content::class.java, ToplinkNewsfeedParser.PointContentDeserializer())
                                .create().fromJson(response, listType)
                    }
                }
            }
        }
    }

    /**
     * Returns true if there are no items in the feed
     */
    fun feedIsEmpty(): Boolean = ldFeed.value.isNullOrEmpty()

    /**
     * Invoked when the instance is not used anymore.
     */
    override fun onCleared() {
        super.onCleared()

        if (mType == TYPE_ALL) {
            // save our LD data to preferences
            // check there is a logged user before.
            if ( User.getCurrent() != null ) {
                // The cache is written only while a user is logged in. Otherwise it is removed, so
                // the next session does not start from the previous user's feed.
                val gson = Gson()
                // Only the head of the feed is stored, to bound the size of the preference string.
                val mapSlice = putFirstEntries(40, ldFeed.value)
                val feedString = gson.toJson(mapSlice)
                with(App.instance.sharedPrefs.edit()) {
                    putString("toplinkNewsfeed", feedString)
                    apply()
                }
            } else {
                // There is no user cached. NUKE DATA
                clearCache()
            }
        }
    }

    // returns the data for the feed
    val feed: LinkedHashMap<String, Toplink.NewsfeedObject>?
        get() = ldFeed?.value

    fun removeFeedItem(pointId: String?){
        val currentFeed = ldFeed?.value
        currentFeed?.remove(pointId)
        // The same map instance is reposted after removal. A missing id leaves it unchanged.
        ldFeed.postValue(currentFeed)
    }

    /**
     * Loads the newsfeed posts for the corresponding type.
     *
     * @param offset Number of items to offset from the server side
     *
     * @return Array of NewsfeedObjects or null if none were found
     */
    @Throws(ConnectionException::class)
    private fun loadNewsfeed(offset: Int): Array<Toplink.NewsfeedObject>? {
        return when (mType) {
            TYPE_ALL -> ToplinkServiceManager.instance.getNewsfeed(offset)
            TYPE_COMMUNITY -> mObjectId?.let { id -> ToplinkServiceManager.instance.getCommunityNewsfeed(id, false, offset) }
            TYPE_PROJECT -> mObjectId?.let { id -> ToplinkServiceManager.instance.getCommunityNewsfeed(id, true, offset) }
            TYPE_TOPIC -> mObjectId?.let { id -> ToplinkServiceManager.instance.getTopicNewsfeed(id, offset) }
            TYPE_EVENT -> mObjectId?.let { id -> ToplinkServiceManager.instance.getEventNewsfeed(id, offset) }
            TYPE_SESSION -> mObjectId?.let { id -> ToplinkServiceManager.instance.getSessionNewsfeed(id, offset) }
            // This call takes no offset, so every page returns the same items. A second
            // loadMoreFeed then adds no new ids and sets allLoaded.
            TYPE_MEMBER -> mObjectId?.let { id -> ToplinkServiceManager.instance.getMemberNewsfeed(id) }
            else -> null
        }
    }

    fun loadMoreFeed() {
        if (allLoaded) {
            return
        }

        executeAsync {
            var returnVal: LinkedHashMap<String, Toplink.NewsfeedObject>? = null

            try {
                val currentFeed = LinkedHashMap(ldFeed?.value ?: LinkedHashMap<String, Toplink.NewsfeedObject>())

                // The offset is the number of items already held. Entries are added into a copy
                // of the map that ldFeed holds.
                loadNewsfeed(currentFeed.size)?.let { response ->
                    var newItems = 0

                    response.forEach { item ->
                        // items without an ID are skipped
                        item.id?.let { id ->
                            if (currentFeed.put(id, item) == null) {
                                newItems++
                            }
                        }
                    }

                    if (newItems == 0 || response.isEmpty()) {
                        allLoaded = true
                    }
                }

                returnVal = currentFeed
            } catch (e: Exception) {
                // On failure returnVal stays null, and the feed already held is posted again to ldFeed observers.
                Utils.printStackTrace(e)
            }
            ldFeed.postValue(returnVal ?: ldFeed?.value)
        }
    }

    fun loadHighlightedPosts(objectId: String, objectTypePath: String) {
        executeAsync {
            try {
                val highlightedPosts = ToplinkServiceManager
                        .instance
                        .getHighlightedNewsfeed(objectId,
                                objectTypePath)
                val newsfeedPostMap = LinkedHashMap<String, Toplink.NewsfeedObject>()
                highlightedPosts?.forEach {
                    it.let { newsfeedPost ->
                        newsfeedPost.id?.let { id ->
                            newsfeedPostMap[id] = newsfeedPost
                        }
                    }
                }

                // A null response posts an empty map. A failure posts nothing and keeps the
                // previous highlights.
                ldHighlightedPosts.postValue(newsfeedPostMap)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }

        }
    }

    fun removeIdFromHighligtedPosts(pointId: String?) {
        val newsfeedPostMap = ldHighlightedPosts.value

        newsfeedPostMap?.let {
            // The map is reposted only when an entry was actually removed.
            if (it.remove(pointId) != null) {
                ldHighlightedPosts.postValue(it)
            }
        }
    }

    fun isPointHighlighted(pointId: String?) =
            ldHighlightedPosts.value?.keys?.contains(pointId) ?: false

    fun reloadFeed() {
        // Reset before the async call so loadMoreFeed is not blocked while the reload is running.
        allLoaded = false
        executeAsync {
            var returnVal: LinkedHashMap<String, Toplink.NewsfeedObject>? = null

            try {
                val currentFeed = LinkedHashMap(ldFeed?.value ?: LinkedHashMap<String, Toplink.NewsfeedObject>())

                loadNewsfeed(0)?.let { response ->
                    if (response.isEmpty()) {
                        allLoaded = true
                    }

                    // The feed is cleared only when the server answered. A null response keeps the
                    // current items.
                    currentFeed.clear()

                    response.forEach { item ->
                        item.id?.let {
                            currentFeed[it] = item
                        }
                    }
                }

                returnVal = currentFeed
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
            ldFeed.postValue(returnVal ?: ldFeed?.value)
        }
    }

    fun mergeRecentFeed() {
        ldRecentFeed?.value?.let { recentFeed ->
            if (recentFeed.isNotEmpty()) {
                // replace the current feed with the recent one
                val feed = ldFeed?.value ?: LinkedHashMap<String, Toplink.NewsfeedObject>()
                // The map is cleared before merging because it may be the instance ldFeed already
                // holds.
                feed.clear()
                feed.putAll(recentFeed)
                ldFeed.postValue(feed)
                // nuke the recent feed data
                ldRecentFeed.postValue(null)
            }
        }
    }

    /**
     * Observers the Toplink.Object types feed and returns map in observer
     */
    fun observeFeed(owner: LifecycleOwner, observer: (LinkedHashMap<String, Toplink.NewsfeedObject>?) -> Unit) =
            ldFeed.observe(owner, Observer<LinkedHashMap<String, Toplink.NewsfeedObject>?> { map ->
                observer.invoke(map)
            })

    /**
     * Observers the highlighted posts and returns map in observer
     */
    fun observeHighlightedPoints(owner: LifecycleOwner, observer: (LinkedHashMap<String, Toplink.NewsfeedObject>) -> Unit) =
            ldHighlightedPosts.observe(owner, Observer { map ->
                observer.invoke(map)
            })

    /**
     * Observe a secondary feed that you can use to display latest posts to a user
     */
    fun observeRecentFeed(owner: LifecycleOwner, observer: (LinkedHashMap<String, Toplink.NewsfeedObject>) -> Unit) =
            ldRecentFeed.observe(owner, Observer { map ->
                observer.invoke(map)
            })

    /**
     * Observe attendee Events
     */
    fun getMyEvents(owner: LifecycleOwner, observable: Observer<ArrayList<Toplink.BaseEvent>>) {
        // Removing this owner's observers first keeps repeated calls from stacking observers.
        ldEvents.removeObservers(owner)
        ldEvents.observe(owner, observable)
        executeAsync {
            try {
                // Falls back to the stored profile when no current user exists, and treats unknown
                // as not staff.
                val isForumStaff = User.getCurrent()?.forum_staff ?: Profile.load()?.forumStaff ?: false
                var events = EventsServiceManager.instance.getMyEventsForNewsfeed(isForumStaff)

                val myCategoryEvent = events.filter {
                    it.eventLevel == "Category 1" ||
                            it.eventLevel == "Category 2" ||
                            it.registrationStatus != null
                }
                // forum staff only see the filtered events, if there are any
                if ( isForumStaff && myCategoryEvent.isNotEmpty() ) {
                    events = ArrayList<Toplink.BaseEvent>(myCategoryEvent)
                }
                if (events.size > 1) events.sortBy {
                    it.startDate()
                }

                // After sorting by start date, the five earliest are kept. For example, 8 events
                // give the first 5.
                val eventsList = events.take(5)
                ldEvents.postValue(ArrayList(eventsList))
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

}
