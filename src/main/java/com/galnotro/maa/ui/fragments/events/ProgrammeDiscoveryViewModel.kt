/*
 * Loads four lists of programme sessions and four filter lists for a discovery screen and exposes
 * them to the UI. Each session loader runs one request through executeAsync, stores the result, or
 * an empty list on a ConnectionException, and then sets its slot in one shared four-flag tuple,
 * which is posted to a LiveData. The session lists are plain fields, so observers of that LiveData
 * use programmeDiscoveryDataFinishedLoaded to learn when all four loads are done. loadObjects
 * fetches every filter list in one request and posts each to its own LiveData.
 */
package com.galnotro.maa.ui.fragments.events

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class ProgrammeDiscoveryViewModel: BaseLiveViewModel() {

    /**
     * These values are the type keys passed to getSessionsForProgrammeDiscovery, and each one also
     * picks the flag that postValueDiscoveryCallFinished sets.
     */
    companion object {
        const val TYPE_FEATURED = "featured"
        private const val TYPE_NEW = "recent"
        private const val TYPE_RECOMMENDED = "recommended_for_me"
        private const val TYPE_TRENDING = "most_popular"
    }

    /**
     * Each session list stays null until its load finishes, and it is assigned before its flag is
     * posted.
     */
    var featuredSessions: ArrayList<Toplink.Session>? = null
        private set
    var newSessions: ArrayList<Toplink.Session>? = null
        private set
    var recommendedSessions: ArrayList<Toplink.Session>? = null
        private set
    var trendingSessions: ArrayList<Toplink.Session>? = null
        private set
    var selectedChipIfAny: Int? = null

    // finished flags: new, featured, trending, recommended
    private var ldFinishedDiscoverSessionsGet = MutableLiveData<Tuple4<Boolean, Boolean, Boolean, Boolean>>()
    /**
     * One instance is reused for every post, so observers always receive the same object.
     */
    private val finishedFlags = Tuple4(false, false, false, false)

    @Synchronized
    private fun postValueDiscoveryCallFinished(eventType: String) {
        // The shared tuple is mutated in place under a lock, so each finished load keeps the flags
        // of earlier ones, even before the main thread has applied an earlier post.
        when (eventType) {
            TYPE_FEATURED -> finishedFlags._2 = true
            TYPE_NEW -> finishedFlags._1 = true
            TYPE_RECOMMENDED -> finishedFlags._4 = true
            TYPE_TRENDING -> finishedFlags._3 = true
        }
        ldFinishedDiscoverSessionsGet.postValue(finishedFlags)
    }

    /**
     * When a ConnectionException occurs, the list becomes empty and the flag is still set, so the
     * all-finished check can reach true even when requests fail. Only ConnectionException is
     * caught here.
     */
    fun loadNewSessions(eventId: String) = executeAsync {
        try {
            val newSessions = EventsServiceManager.instance.getSessionsForProgrammeDiscovery(eventId, TYPE_NEW)
            this@ProgrammeDiscoveryViewModel.newSessions = newSessions
            postValueDiscoveryCallFinished(TYPE_NEW)
        } catch (e: ConnectionException) {
            this@ProgrammeDiscoveryViewModel.newSessions = ArrayList()
            postValueDiscoveryCallFinished(TYPE_NEW)
            Utils.printStackTrace(e)
        }
    }

    /**
     * This follows the same pattern as loadNewSessions and sets flag _2.
     */
    fun loadFeaturedSessions(eventId: String) = executeAsync {
        try {
            val featuredSessions = EventsServiceManager.instance.getSessionsForProgrammeDiscovery(eventId, TYPE_FEATURED)
            this@ProgrammeDiscoveryViewModel.featuredSessions = featuredSessions
            postValueDiscoveryCallFinished(TYPE_FEATURED)
        } catch (e: ConnectionException) {
            this@ProgrammeDiscoveryViewModel.featuredSessions = ArrayList()
            postValueDiscoveryCallFinished(TYPE_FEATURED)
            Utils.printStackTrace(e)
        }
    }

    /**
     * This follows the same pattern as loadNewSessions and sets flag _3.
     */
    fun loadTrendingSessions(eventId: String) = executeAsync {
        try {
            val trendingSessions = EventsServiceManager.instance.getSessionsForProgrammeDiscovery(eventId, TYPE_TRENDING)
            this@ProgrammeDiscoveryViewModel.trendingSessions = trendingSessions
            postValueDiscoveryCallFinished(TYPE_TRENDING)
        } catch (e: ConnectionException) {
            this@ProgrammeDiscoveryViewModel.trendingSessions = ArrayList()
            postValueDiscoveryCallFinished(TYPE_TRENDING)
            Utils.printStackTrace(e)
        }
    }

    /**
     * This follows the same pattern as loadNewSessions and sets flag _4.
     */
    fun loadRecommendedSessions(eventId: String) = executeAsync {
        try {
            val recommendedSessions = EventsServiceManager.instance.getSessionsForProgrammeDiscovery(eventId, TYPE_RECOMMENDED)
            this@ProgrammeDiscoveryViewModel.recommendedSessions = recommendedSessions
            postValueDiscoveryCallFinished(TYPE_RECOMMENDED)
        } catch (e: ConnectionException) {
            this@ProgrammeDiscoveryViewModel.recommendedSessions = ArrayList()
            postValueDiscoveryCallFinished(TYPE_RECOMMENDED)
            Utils.printStackTrace(e)
        }
    }

    fun observeProgrammeDiscoveryDataLoad(lifecycleOwner: LifecycleOwner, observer: androidx.lifecycle.Observer<Tuple4<Boolean, Boolean,Boolean, Boolean>>) {
        ldFinishedDiscoverSessionsGet.observe(lifecycleOwner, observer)
    }

    // denotes all data has finished loading
    fun programmeDiscoveryDataFinishedLoaded(): Boolean {
        // It reads the value last applied on the main thread and returns false before the first
        // post. For example, (true, true, false, false) returns false.
        ldFinishedDiscoverSessionsGet.value?.let {
            return it._1 && it._2 && it._3 && it._4
        } ?: run {
            return false
        }
    }

    fun programmeDiscoveryDataHasAtLeastOneSessionToBeDisplayed(): Boolean {
        // A list that is still null because its load has not finished counts as empty, so calling
        // this early can return false.
        return !(featuredSessions.isNullOrEmpty() && newSessions.isNullOrEmpty() && trendingSessions.isNullOrEmpty() && recommendedSessions.isNullOrEmpty())
    }


    /*
    filters
     */
    private val ldInitiatives = MutableLiveData<ArrayList<Toplink.Project>>()
    private val ldSpeakers = MutableLiveData<ArrayList<Toplink.Member>>()
    private val ldThemes = MutableLiveData<ArrayList<Toplink.Theme>>()
    private val ldFormats = MutableLiveData<ArrayList<Toplink.SessionFormat>>()

    /**
     * All four filter lists come from one response, looked up by key in its filters map. Each
     * entry map is passed to a model constructor.
     */
    fun loadObjects() = executeAsync {
        try {
            val response = EventsServiceManager.instance.getObjectsForProgrammeDiscovery()

            // initiatives
            val initiatives: ArrayList<Toplink.Project>? =
                (response?.filters?.get("sessionInitiatives") as Array<HashMap<String, String>>?)?.map { Toplink.Project(it) } as? ArrayList
            ldInitiatives.postValue(initiatives)

            // speakers
            val speakers: ArrayList<Toplink.Member>? =
                (response?.filters?.get("speakers") as Array<HashMap<String, String>>?)?.map { Toplink.Member(it) } as? ArrayList
            ldSpeakers.postValue(speakers)

            // topics
            val topics: ArrayList<Toplink.Theme>? =
                (response?.filters?.get("sessionThemes") as Array<HashMap<String, String>>?)?.map{ Toplink.Theme(it) } as? ArrayList
            ldThemes.postValue(topics)

            // formats
            val formats: ArrayList<Toplink.SessionFormat>? =
            (response?.filters?.get("formats") as Array<HashMap<String, String>>?)?.map { Toplink.SessionFormat(it) } as? ArrayList
            ldFormats.postValue(formats)
        } catch (e: ConnectionException) {
            Utils.printStackTrace(e)
            ldInitiatives.postValue(ArrayList<Toplink.Project>())
            ldSpeakers.postValue(ArrayList<Toplink.Member>())
            ldThemes.postValue(ArrayList<Toplink.Theme>())
            ldFormats.postValue(ArrayList<Toplink.SessionFormat>())
        }
    }

    fun observeInitiatives(lifecycleOwner: LifecycleOwner, observer: androidx.lifecycle.Observer<ArrayList<Toplink.Project>>) {
        ldInitiatives.observe(lifecycleOwner, observer)
    }

    fun observeSpeakers(lifecycleOwner: LifecycleOwner, observer: androidx.lifecycle.Observer<ArrayList<Toplink.Member>>) {
        ldSpeakers.observe(lifecycleOwner, observer)
    }

    fun observeThemes(lifecycleOwner: LifecycleOwner, observer: androidx.lifecycle.Observer<ArrayList<Toplink.Theme>>) {
        ldThemes.observe(lifecycleOwner, observer)
    }

    fun observeFormats(lifecycleOwner: LifecycleOwner, observer: androidx.lifecycle.Observer<ArrayList<Toplink.SessionFormat>>) {
        ldFormats.observe(lifecycleOwner, observer)
    }

    /**
     * These getters stay null until a value posted by loadObjects has been delivered on the main
     * thread.
     */
    val speakers get() = ldSpeakers.value

    val initiatives get() = ldInitiatives.value

    val themes get() = ldThemes.value

    val formats get() = ldFormats.value
}
