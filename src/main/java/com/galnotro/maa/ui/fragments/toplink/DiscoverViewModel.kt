/*
 * Loads each section of a discover screen in the background through executeAsync, mostly from
 * EventsServiceManager, and posts each result to its own LiveData. A null platformId selects the
 * general view; a platform id selects that platform's data, and some sections load only in one of
 * the two cases. Failed loads are logged and usually posted as null, so the section's observer
 * still fires. The observe methods drop all earlier observers of the same owner before adding the
 * new one, so calling them again never stacks observers. DiscoverObserver adds one to ldProgress
 * after each handled result, so callers can count finished sections.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class DiscoverViewModel : BaseLiveViewModel() {

    companion object {
        const val CALLS = 4
        /**
         * Built once when the companion object is first used, so App.instance must already be set;
         * only shortName is filled in, from a string resource.
         */
        val FOR_YOU = Toplink.Platform().apply {
            shortName = App.instance.getString(R.string.for_you)
        }
    }

    private val ldPlatforms = MutableLiveData<Array<Toplink.Platform>?>()
    internal val ldUpcomingEvents = MutableLiveData<ArrayList<Toplink.BaseEvent>?>()
    private val ldRecommendedProjects = MutableLiveData<ArrayList<Toplink.Project>?>()
    private val ldLighthouseProjects = MutableLiveData<ArrayList<Toplink.Project>?>()
    /**
     * The Boolean is true when the list was loaded with a null platformId, so the observer can
     * tell the general list from a platform's list.
     */
    internal val ldForumPlatformProjects = MutableLiveData<Pair<ArrayList<Toplink.Project>?, Boolean>>()
    private val ldRelatedCommunities = MutableLiveData<ArrayList<Toplink.Community>?>()
    internal val ldFeaturedProjects = MutableLiveData<ArrayList<Toplink.Project>?>()
    /**
     * Holds the experts, the ids of followed participants read from the local database, and the
     * same general-view flag as ldForumPlatformProjects.
     */
    private val ldExperts = MutableLiveData<Triple<ArrayList<Toplink.Member>?, ArrayList<String>?, Boolean>>()
    /**
     * Stays null until setProgress is called; while it is null, DiscoverObserver does not count
     * anything.
     */
    private val ldProgress = MutableLiveData<Int?>()

    /**
     * Uses the value setter, so it must be called on the main thread, unlike the postValue calls
     * in the load methods.
     */
    fun setProgress(progress: Int) {
        ldProgress.value = progress
    }

    fun observeProgress(lifecycleOwner: LifecycleOwner, observer: Observer<Int?>) {
        ldProgress.removeObservers(lifecycleOwner)
        ldProgress.observe(lifecycleOwner, observer)
    }

    var selectedPlatform: Toplink.Platform? = null

    // Counts each finished load by bumping the progress value after the result is handled
    abstract class DiscoverObserver<T>(private val discoverViewModel: DiscoverViewModel) : Observer<T> {
        /**
         * onFinished runs first, so a progress observer sees the new count only after the section
         * has handled its data. For example, setProgress(0) followed by three delivered results
         * leaves the progress at 3.
         */
        override fun onChanged(data: T) {
            onFinished(data)
            val value = discoverViewModel.ldProgress.value
            if (value != null) {
                // LiveData calls onChanged on the main thread, so writing value directly is
                // allowed here.
                discoverViewModel.ldProgress.value = value + 1
            }
        }

        abstract fun onFinished(data: T)
    }

    /**
     * Only ConnectionException is caught; in that case nothing is posted, and platform observers
     * receive no callback.
     */
    fun loadPlatforms() {
        executeAsync {
            try {
                var platforms: Array<Toplink.Platform>? = load()
                // An empty cached array counts as a miss, just as a missing or stale one does.
                if (platforms == null || platforms.isEmpty()) {
                    platforms = EventsServiceManager.instance.getPlatforms()
                    // Stamps the current time, so the next hour of load calls counts as a cache
                    // hit.
                    save(platforms)
                }
                ldPlatforms.postValue(platforms)
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
            }
        }
    }

    fun observePlatforms(lifecycleOwner: LifecycleOwner, observer: Observer<Array<Toplink.Platform>?>) {
        ldPlatforms.removeObservers(lifecycleOwner)
        ldPlatforms.observe(lifecycleOwner, observer)
    }

    /**
     * Any exception, including a failed cast of the platform result, ends with null being posted.
     */
    fun loadUpcomingEvents(platformId: String?) {
        executeAsync {
            val upcomingEvents: ArrayList<Toplink.BaseEvent>?
            upcomingEvents = try {
                // The platform result is cast to the list type so that both branches give the same
                // type.
                if (platformId == null) EventsServiceManager.instance.getUpcomingEvents() else EventsServiceManager.instance.getPlatformUpcomingEvents(platformId) as ArrayList<Toplink.BaseEvent>
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                null
            }
            ldUpcomingEvents.postValue(upcomingEvents)
        }
    }

    fun observeUpcomingEvents(lifecycleOwner: LifecycleOwner, observer: Observer<ArrayList<Toplink.BaseEvent>?>) {
        ldUpcomingEvents.removeObservers(lifecycleOwner)
        ldUpcomingEvents.observe(lifecycleOwner, observer)
    }

    fun loadFeaturedProjects(platformId: String?) {
        executeAsync {
            val featuredProjects: ArrayList<Toplink.Project>?
            featuredProjects = try {
                // A null platformId fetches the general featured list; otherwise a search for that
                // platform is made, and any failure posts null.
                if (platformId == null) EventsServiceManager.instance.getFeaturedProjects() else EventsServiceManager.instance.searchFeaturedProjects(platformId)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                null
            }
            ldFeaturedProjects.postValue(featuredProjects)
        }
    }

    fun observeFeaturedProjects(lifecycleOwner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Project>?>) {
        ldFeaturedProjects.removeObservers(lifecycleOwner)
        ldFeaturedProjects.observe(lifecycleOwner, observer)
    }

    /**
     * Recommended projects come only in the general view; with a platform id, null is posted so
     * that section receives an empty result.
     */
    fun loadRecommendedProjects(platformId: String?) {
        executeAsync {
            var recommendedProjects: ArrayList<Toplink.Project>? = null
            if (platformId == null) {
                try {
                    val listRecommended = EventsServiceManager.instance.getRecommendedProjects()
                    if (listRecommended != null) {
                        val listProjects = ArrayList<Toplink.Project>()
                        // Flattens the groups into one list: groups holding 3 and 2 projects give
                        // 5, and a group whose projects are null is skipped.
                        for (recommenededProject: Toplink.RecommenededProject in listRecommended!!) {
                            if (recommenededProject.projects != null) listProjects.addAll(recommenededProject.projects!!.toList())
                        }
                        recommendedProjects = listProjects
                    }
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }
            }
            ldRecommendedProjects.postValue(recommendedProjects)
        }
    }

    fun observeRecommendedProjects(lifecycleOwner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Project>?>) {
        ldRecommendedProjects.removeObservers(lifecycleOwner)
        ldRecommendedProjects.observe(lifecycleOwner, observer)
    }

    /**
     * Like the recommended projects, loads only when platformId is null and otherwise posts null;
     * any failure also leaves null.
     */
    fun loadLighthouseProjects(platformId: String?) {
        executeAsync {
            var lighthouseProjects: ArrayList<Toplink.Project>? = null
            if (platformId == null) {
                try {
                    lighthouseProjects = EventsServiceManager.instance.searchlighthouseProjects(6)
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }
            }
            ldLighthouseProjects.postValue(lighthouseProjects)
        }
    }

    fun observeLighthouseProjects(lifecycleOwner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Project>?>) {
        ldLighthouseProjects.removeObservers(lifecycleOwner)
        ldLighthouseProjects.observe(lifecycleOwner, observer)
    }

    fun loadForumPlatformProjects(platformId: String?) {
        executeAsync {
            val forumProjects: ArrayList<Toplink.Project>? = try {
                // The general view searches forum projects, and a platform id gets that platform's
                // projects instead.
                if (platformId == null) EventsServiceManager.instance.searchForumProjects() else EventsServiceManager.instance.getPlatformProjects(platformId!!)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                null
            }
            ldForumPlatformProjects.postValue(Pair(forumProjects, platformId == null))
        }
    }

    fun observeForumPlatformProjects(lifecycleOwner: LifecycleOwner, observer: Observer<Pair<ArrayList<Toplink.Project>?, Boolean>?>) {
        ldForumPlatformProjects.removeObservers(lifecycleOwner)
        ldForumPlatformProjects.observe(lifecycleOwner, observer)
    }

    /**
     * The reverse of the lighthouse and recommended rules: related communities load only when a
     * platform id is given, and the general view gets null.
     */
    fun loadRelatedCommunities(platformId: String?) {
        executeAsync {
            var relatedCommunities: ArrayList<Toplink.Community>? = null
            if (platformId != null) {
                try {
                    relatedCommunities = EventsServiceManager.instance.getPlatformRelatedCommunities(platformId!!)
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }
            }
            ldRelatedCommunities.postValue(relatedCommunities)
        }
    }

    fun observeRelatedCommunities(lifecycleOwner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Community>?>) {
        ldRelatedCommunities.removeObservers(lifecycleOwner)
        ldRelatedCommunities.observe(lifecycleOwner, observer)
    }

    /**
     * The database read and the expert fetch share one try, so if either fails, two nulls are
     * posted with the flag. The observer still fires, and the section is still counted.
     */
    fun loadExperts(platformId: String?) {
        executeAsync {
            try {
                // Reads the followed participant ids from the followedParticipant table, with no
                // filter or ordering.
                val cr = DbProvider.getInstance().query(false, DbHelper.Tables.from("followedParticipant", null).toString(), arrayOf("followedParticipant._id", "followedParticipant_id"), null, null, null, null, null, null)
                val followedProjects: ArrayList<String> = DbHelper.getColumnArrayList(cr, "followedParticipant_id")
                // The followed ids are read before the experts are fetched, so the observer can
                // match the two lists in one delivery.
                val experts: ArrayList<Toplink.Member>? = if (platformId == null) EventsServiceManager.instance.getExperts() else EventsServiceManager.instance.getPlatformExperts(platformId!!)
                ldExperts.postValue(Triple(experts, followedProjects, platformId == null))
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldExperts.postValue(Triple<ArrayList<Toplink.Member>?, ArrayList<String>?, Boolean>(null, null, platformId == null))
            }
        }
    }

    fun observeExperts(lifecycleOwner: LifecycleOwner, observer: Observer<Triple<ArrayList<Toplink.Member>?, ArrayList<String>?, Boolean>>) {
        ldExperts.removeObservers(lifecycleOwner)
        ldExperts.observe(lifecycleOwner, observer)
    }

    /**
     * Serves as a cache check. If the stored timestamp is under an hour old, the values held in
     * Toplink.Platforms.all are returned; otherwise null is returned. For example, 30 minutes
     * after save, 1,800,000 ms is below 3,600,000 ms and the check hits; after 61 minutes it
     * misses.
     */
    fun load(): Array<Toplink.Platform>? {
        // save stores the time as a digits-only string, and Gson parses it back to a Long; a
        // missing key gives null here, which counts as a miss.
        val lm = Gson().fromJson(App.Companion.instance.sharedPrefs.getString("toplinkPlatformsTime", null), Long::class.java)
        if (lm != null && System.currentTimeMillis() - lm < 1000 * 60 * 60) { // 1 hour
            return Toplink.Platforms.all.values.toTypedArray<Toplink.Platform>()
        }
        return null
    }


    /**
     * Makes two separate edits, both applied asynchronously. The timestamp is written even when
     * platforms is null, and the array is stored as Gson JSON under its own key.
     */
    fun save(platforms: Array<Toplink.Platform>?) {
        App.Companion.instance.sharedPrefs.edit().putString("toplinkPlatformsTime", System.currentTimeMillis().toString()).apply()
        App.Companion.instance.sharedPrefs.edit().putString("toplinkPlatforms", Gson().toJson(platforms)).apply()
    }
}
