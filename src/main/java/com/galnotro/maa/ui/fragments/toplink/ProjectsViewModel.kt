/*
 * Loads project data for project screens and exposes it as LiveData, usually in pairs of a value
 * and an exception. Each load method hands a block to executeAsync from BaseLiveViewModel, calls
 * EventsServiceManager or ToplinkServiceManager, and publishes the result with postValue. The
 * matching observe method binds a caller's observer and error observer to a LifecycleOwner, while
 * the plain getters read the latest value, which stays null until a load has posted. A few loaders
 * take a callback instead, replace that owner's observers themselves and post null on failure.
 * Secondary constructors seed the selected topic, project, project list, engagement offer or
 * recommended projects before any load runs.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import kotlin.reflect.KFunction

/**
 * General LiveData View model for usage within any project fragment
 */
class ProjectsViewModel() : BaseLiveViewModel() {

    /**
     * In most value/error pairs below, a failed load posts only to the error side, so the value
     * side keeps whatever it last held; loadProjectFollowing is the one loader that also clears
     * its value.
     */
    private val ldFeaturedProjects = MutableLiveData<ArrayList<Toplink.Project>?>()
    private val ldFeaturedProjectsError = MutableLiveData<Exception?>()

    /**
     * Public, so callers can observe it directly. loadEventProjects posts each page here as
     * returned, and posts null when the search is absent or throws.
     */
    val ldEventProjectsResult = MutableLiveData<ArrayList<Toplink.Project>?>()
    /**
     * Paging cursor shared by both loadEventProjects overloads. It grows by the size of each
     * non-empty page and is set to -1 after an empty, null or failed fetch. Nothing in this class
     * sets it back to 0, so a caller restarting the list assigns it.
     */
    var listOffset = 0

    private val ldInitiativesTopics = MutableLiveData<ArrayList<Toplink.Topic>?>()
    private val ldInitiativesTopicsError = MutableLiveData<Exception?>()

    private val ldForumOwnedProjects = MutableLiveData<ArrayList<Toplink.Project>?>()
    private val ldForumOwnedProjectsError = MutableLiveData<Exception?>()

    /**
     * Has no error partner: loadSupportSeekingProjectsProjects posts null here when the fetch
     * throws.
     */
    private val ldSupportSeeingProjects = MutableLiveData<ArrayList<Toplink.Project>?>()

    private val ldLighthouseProjects = MutableLiveData<ArrayList<Toplink.Project>?>()
    private val ldLighthouseProjectsError = MutableLiveData<Exception?>()

    private val ldForumOwnedFirst4Projects = MutableLiveData<ArrayList<Toplink.Project>?>()
    private val ldForumOwnedFirst4ProjectsError = MutableLiveData<Exception?>()

    private val ldRecommendedProjects = MutableLiveData<ArrayList<Toplink.RecommenededProject>?>()
    private val ldRecommendedProjectsError = MutableLiveData<Exception?>()

    private val ldMyProjects = MutableLiveData<ArrayList<Toplink.Project>?>()
    private val ldMyProjectsError = MutableLiveData<Exception?>()

    /**
     * Internal rather than private, so code in the same module can reach these LiveData directly
     * as well as through the observe methods.
     */
    internal val ldProjectsForATopic = MutableLiveData<ArrayList<Toplink.Project>?>()
    internal val ldProjectsForATopicError = MutableLiveData<Exception?>()

    internal val ldContactPersonsForAProject = MutableLiveData<Array<Toplink.Member>?>()
    internal val ldContactPersonsForAProjectError = MutableLiveData<Exception?>()


    /**
     * These three are filled only by getPermissionsAllowedForLibraryAndGroupsAndFeed. Null means
     * either not loaded yet or absent from the permissions returned.
     */
    internal val ldLibraryAllowed = MutableLiveData<Boolean?>()
    internal val ldGroupsAllowed = MutableLiveData<Boolean?>()
    internal val ldFeedPermission = MutableLiveData<Toplink.CommunityOrProjectPermission?>()

    private val ldStrategicIntelligenceTopics = MutableLiveData<ArrayList<Toplink.Topic>?>()
    private val ldStrategicIntelligenceTopicsError = MutableLiveData<Exception?>()

    /**
     * Backs the project property, so assignments through that property and results of
     * loadProjectDetails land in the same LiveData and reach the same observers.
     */
    internal val ldProject = MutableLiveData<Toplink.Project?>()
    internal val ldProjectError = MutableLiveData<Exception?>()

    /**
     * Backs selectedEngagementOffer. The property setter writes synchronously, while
     * postValueForSelectedEngagementOffer posts.
     */
    private val ldSelectedEngagementOffer = MutableLiveData<Toplink.ProjectEngagement?>()

    /**
     * Filled by loadManagers, while ldMembers is filled by loadMembers. Both call the same service
     * method with different arguments, so the two lists can be held at the same time.
     */
    internal val ldManagers = MutableLiveData<Array<Toplink.Member>?>()
    internal val ldManagersError = MutableLiveData<Exception?>()

    internal val ldMembers = MutableLiveData<Array<Toplink.Member>?>()
    internal val ldMembersError = MutableLiveData<Exception?>()

    internal val ldProjectNeeds = MutableLiveData<Array<Toplink.ProjectNeed>?>()
    internal val ldProjectNeedsError = MutableLiveData<Exception?>()

    internal val ldProjectEngagementOffers = MutableLiveData<Array<Toplink.ProjectEngagement>?>()
    internal val ldProjectEngagementOffersError = MutableLiveData<Exception?>()

    internal val ldIsFollowing = MutableLiveData<Boolean?>()
    internal val ldIsFollowingError = MutableLiveData<Exception?>()

    internal val ldSuggestedProjects = MutableLiveData<Array<Toplink.Project>?>()
    internal val ldSuggestedProjectsError = MutableLiveData<Exception?>()

    internal val ldProjectOwners = MutableLiveData<Array<Toplink.Organization>?>()
    internal val ldProjectOwnersError = MutableLiveData<Exception?>()
    internal val ldImpactAreas = MutableLiveData<Array<Toplink.Topic>?>()
    internal val ldImpactAreasError = MutableLiveData<Exception?>()

    internal val ldProjectOrganizations = MutableLiveData<Array<Toplink.Organization>?>()
    internal val ldProjectOrganizationError = MutableLiveData<Exception?>()

    /**
     * Set by loadProjectOrganizationsAndOwners only after both arrays are in place, so an observer
     * of this flag can read getProjectOrganizations() and projectOwners.
     */
    internal val ldProjectOrganizationsAndOwnersLoaded = MutableLiveData<Boolean?>()

    /**
     * Observed only through the callback given to loadSessions; failures arrive as null.
     */
    internal val ldSessions = MutableLiveData<ArrayList<Toplink.Session>?>()


    /**
     * Reads and writes go straight to ldProject.value. LiveData's setValue must run on the main
     * thread, so background code should go through loadProjectDetails, which posts.
     */
    var project: Toplink.Project?
        get() = ldProject.value
        set(project) {
            ldProject.value = project
        }

    /**
     * Only the secondary constructors assign this and the two properties below, so they stay fixed
     * for the life of the view model.
     */
    var selectedProject: Toplink.Project? = null
        private set

    var selectedTopic: Toplink.Topic? = null
        private set

    var selectedProjectsList: ArrayList<Toplink.Project>? = null
        private set

    var selectedEngagementOffer: Toplink.ProjectEngagement?
        get() = ldSelectedEngagementOffer.value
        set(offer) {
            ldSelectedEngagementOffer.value = offer
        }

    /**
     * Assigning here replaces whatever loadProjectEngagementOffers posted and notifies its
     * observers. Like any LiveData setValue, this must be done on the main thread.
     */
    var projectEngagementOffers: Array<Toplink.ProjectEngagement>?
        get() = ldProjectEngagementOffers.value
        set(projectEngagementOffers) {
            ldProjectEngagementOffers.value = projectEngagementOffers
        }

    /**
     * Each secondary constructor first runs the primary one, so every LiveData field already
     * exists before the body stores its arguments.
     */
    constructor(topic: Toplink.Topic) : this() {
        selectedTopic = topic
    }

    /**
     * The offer goes through the selectedEngagementOffer setter, so ldSelectedEngagementOffer
     * already holds it when the first observer attaches. That observer receives the offer at once,
     * as LiveData delivers its current value to new active observers.
     */
    constructor(offer: Toplink.ProjectEngagement, project: Toplink.Project) : this() {
        this.selectedEngagementOffer = offer
        this.selectedProject = project
    }

    constructor(projects: ArrayList<Toplink.Project>) : this() {
        this.selectedProjectsList = projects
    }

    constructor(projects: ArrayList<Toplink.Project>, project: Toplink.Project) : this() {
        this.selectedProjectsList = projects
        this.selectedProject = project
    }

    /**
     * Recommended projects are set synchronously, so recommendedProjects returns them without
     * calling loadRecommendedProjects. The insight names are kept separately and are read back
     * only through getRecommentedInsightNames.
     */
    constructor(recommendedProjects: ArrayList<Toplink.RecommenededProject>, insightNames: ArrayList<String>) : this() {
        this.recommendedInsightNames = insightNames
        ldRecommendedProjects.value = recommendedProjects

    }

    /**
     * Unlike the selectedEngagementOffer setter, this uses postValue, so it may be called from any
     * thread. The new value reaches observers on a later main-loop pass, and the getter can still
     * return the old offer until then.
     */
    fun postValueForSelectedEngagementOffer(newOffer: Toplink.ProjectEngagement) {
        ldSelectedEngagementOffer.postValue(newOffer)
    }

    /**
     * Fetches organizations and then owners, each in its own try, so one failing does not stop the
     * other. A failed call leaves its array as the empty default, not null. Example: organizations
     * throw and owners return two entries, so orgz stays empty, owners holds two, and the flag
     * posts true. Only when both throw does the flag post false, and then neither array is
     * touched.
     */
    fun loadProjectOrganizationsAndOwners(projectId: String) {
        executeAsync() {
            var orgz: Array<Toplink.Organization>? = emptyArray()
            var ownersCall = true
            var orgzCall = true
            var owners: Array<Toplink.Organization>? = emptyArray()

            try {
                orgz = EventsServiceManager.instance.getProjectOrganizations(projectId)
            } catch (ex: ConnectionException) {
                orgzCall = false
            }
            try {
                owners = EventsServiceManager.instance.getOwnersForProjectWithId(projectId)
            } catch (ex: ConnectionException) {
                ownersCall = false
            }
            // Both arrays are written with setValue on the main looper, and only then is the flag
            // posted. The flag therefore reaches observers after both values are already readable.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post() {
                if (!orgzCall && !ownersCall) {
                    ldProjectOrganizationsAndOwnersLoaded.postValue(false)
                } else {
                    ldProjectOrganizations.value = orgz
                    ldProjectOwners.value = owners
                    ldProjectOrganizationsAndOwnersLoaded.postValue(true)
                }
            }
        }
    }

    /**
     * Only ConnectionException is turned into an error value here and in the other loaders that
     * catch it; unlike some of them, this one does not log.
     */
    fun loadProjectOrganizations(projectId: String) {
        executeAsync() {
            try {
                val orgs = EventsServiceManager.instance.getProjectOrganizations(projectId)
                ldProjectOrganizations.postValue(orgs)
            } catch (ex: ConnectionException) {
                ldProjectOrganizationError.postValue(ex)
            }
        }
    }

    fun loadProjectOwners(projectId: String) {
        executeAsync() {
            try {
                val owners = EventsServiceManager.instance.getOwnersForProjectWithId(projectId)
                ldProjectOwners.postValue(owners)
            } catch (e : ConnectionException) {
                Utils.printStackTrace(e)
                ldProjectOwnersError.postValue(e)
            }
        }
    }

    fun loadSuggestedProjects(projectId : String) {
        executeAsync() {
            try {
                val suggestedProjects = EventsServiceManager.instance.getSuggestionsForProjectWithId(projectId)
                ldSuggestedProjects.postValue(suggestedProjects)
            } catch (e : ConnectionException) {
                Utils.printStackTrace(e)
                ldSuggestedProjectsError.postValue(e)
            }
        }
    }

    fun loadContactPersonsForProject(projectId : String) {
        executeAsync() {
            try {
                val contactPersons = EventsServiceManager.instance.getProjectContactPersons(projectId)
                ldContactPersonsForAProject.postValue(contactPersons)
            } catch ( e: ConnectionException) {
                Utils.printStackTrace(e)
                ldContactPersonsForAProjectError.postValue(e)
            }
        }
    }

    fun loadImpactAreas(projectId : String) {
        executeAsync() {
            try {
                val impactAreas = EventsServiceManager.instance.getInsightsForProjectWithId(projectId)
                ldImpactAreas.postValue(impactAreas)
            } catch ( e : ConnectionException) {
                Utils.printStackTrace(e)
                ldImpactAreasError.postValue(e)
            }
        }
    }

    fun loadProjectDetails(projectId : String) {
        executeAsync() {
            try {
                val project = EventsServiceManager.instance.getProject(projectId)
                ldProject.postValue(project)
            } catch ( e : ConnectionException) {
                Utils.printStackTrace(e)
                ldProjectError.postValue(e)
            }
        }
    }

    /**
     * Same service call as loadMembers apart from the flag and last arguments. Here any Exception,
     * not only ConnectionException, goes to the error LiveData.
     */
    fun loadManagers(projectId : String) {
        executeAsync() {
            try {
                val managers = ToplinkServiceManager.instance.getCommunityMembers(projectId, true, 0, 1000)
                ldManagers.postValue(managers)
            } catch ( e : Exception) {
                Utils.printStackTrace(e)
                ldManagersError.postValue(e)
            }
        }
    }

    fun loadMembers(projectId : String) {
        executeAsync() {
            try {
                val members = ToplinkServiceManager.instance.getCommunityMembers(projectId, false, 0, 10)
                ldMembers.postValue(members)
            } catch ( e : Exception) {
                Utils.printStackTrace(e)
                ldMembersError.postValue(e)
            }
        }
    }

    /**
     * Failures are posted to ldProjectNeedsError without being logged.
     */
    fun loadProjectNeeds(projectId: String) {
        executeAsync() {
            try {
                val projectNeeds = EventsServiceManager.instance.getProjectNeeds(projectId)
                ldProjectNeeds.postValue(projectNeeds)
            } catch (e : ConnectionException) {
                ldProjectNeedsError.postValue(e)
            }
        }
    }

    fun loadProjectEngagementOffers(projectId: String) {
        executeAsync() {
            try {
                val projectEngagements = EventsServiceManager.instance.getProjectEngagements(projectId)
                ldProjectEngagementOffers.postValue(projectEngagements)
            } catch (e : ConnectionException) {
                ldProjectEngagementOffersError.postValue(e)
            }
        }
    }

    /**
     * Both observers are registered against the same owner, so LiveData drops both together when
     * that owner is destroyed.
     */
    fun observeProjectNeeds(owner: LifecycleOwner, observer: Observer<Array<Toplink.ProjectNeed>?>, errorObserver: Observer<Exception?>) {
        ldProjectNeeds.observe(owner, observer)
        ldProjectNeedsError.observe(owner, errorObserver)
    }

    fun observeProjectEngagementOffers(owner: LifecycleOwner, observer: Observer<Array<Toplink.ProjectEngagement>?>, errorObserver: Observer<Exception?>) {
        ldProjectEngagementOffers.observe(owner, observer)
        ldProjectEngagementOffersError.observe(owner, errorObserver)
    }

    /**
     * There is no error observer here: a double failure arrives on this same flag as false.
     */
    fun observeOwnersAndOrganizations(owner: LifecycleOwner, observer: Observer<Boolean?>) {
        ldProjectOrganizationsAndOwnersLoaded.observe(owner, observer)
    }

    fun observeProjectOrganizations(owner: LifecycleOwner, observer: Observer<Array<Toplink.Organization>?>, errorObserver: Observer<Exception?>) {
        ldProjectOrganizations.observe(owner, observer)
        ldProjectOrganizationError.observe(owner, errorObserver)
    }

    fun observeProject(owner: LifecycleOwner, observer: Observer<Toplink.Project?>, errorObserver: Observer<Exception?>) {
        ldProject.observe(owner, observer)
        ldProjectError.observe(owner, errorObserver)
    }

    fun observeSelectedEngagementOffer(owner: LifecycleOwner, observer: Observer<Toplink.ProjectEngagement?>) {
        ldSelectedEngagementOffer.observe(owner, observer)
    }

    fun observeManagers(owner: LifecycleOwner, observer: Observer<Array<Toplink.Member>?>, errorObserver: Observer<Exception?>) {
        ldManagers.observe(owner, observer)
        ldManagersError.observe(owner, errorObserver)
    }

    fun observeMembers(owner: LifecycleOwner, observer: Observer<Array<Toplink.Member>?>, errorObserver: Observer<Exception?>) {
        ldMembers.observe(owner, observer)
        ldMembersError.observe(owner, errorObserver)
    }

    fun observeContactPersonsForProject(owner: LifecycleOwner, observer: Observer<Array<Toplink.Member>?>, errorObserver: Observer<Exception?>) {
        ldContactPersonsForAProject.observe(owner, observer)
        ldContactPersonsForAProjectError.observe(owner, errorObserver)
    }

    fun observeImpactAreas(owner: LifecycleOwner, observer: Observer<Array<Toplink.Topic>?>, errorObserver: Observer<Exception?>) {
        ldImpactAreas.observe(owner, observer)
        ldImpactAreasError.observe(owner, errorObserver)
    }

    fun observeSuggestedProjects(owner: LifecycleOwner, observer: Observer<Array<Toplink.Project>?>, errorObserver: Observer<Exception?>) {
        ldSuggestedProjects.observe(owner, observer)
        ldSuggestedProjectsError.observe(owner, errorObserver)
    }

    fun observeProjectOwners(owner: LifecycleOwner, observer: Observer<Array<Toplink.Organization>?>, errorObserver: Observer<Exception?>) {
        ldProjectOwners.observe(owner, observer)
        ldProjectOwnersError.observe(owner, errorObserver)
    }

    /**
     * These getters return the LiveData value at call time and are null before the matching load
     * has posted. They never start a load.
     */
    fun getManagers() = ldManagers.value

    fun getMembers() = ldMembers.value

    val suggestedProjects get() = ldSuggestedProjects.value

    val projectOwners get() = ldProjectOwners.value

    fun getProjectOrganizations() = ldProjectOrganizations.value

    val impactAreas get() = ldImpactAreas.value

    fun getContactPersonsForAProject() = ldContactPersonsForAProject.value

    /**
     * Filled only by loadStrategicIntelligenceTopics.
     */
    fun getStrategicIntellicenceTopics() = ldStrategicIntelligenceTopics.value

    val recommendedProjects get() = ldRecommendedProjects.value

    val featuredProjects get() = ldFeaturedProjects.value

    val projectNeeds get() = ldProjectNeeds.value

    val feedPermission get() = ldFeedPermission.value

    /**
     * Declared after the constructors but still initialized first. Kotlin runs property
     * initializers as part of the primary constructor, before any secondary constructor body, so
     * this null does not overwrite the recommended-projects constructor's assignment.
     */
    private var recommendedInsightNames: ArrayList<String>? = null

    fun getRecommentedInsightNames() = recommendedInsightNames

    /**
     * Works on Toplink.Topics.all without a service call, keeping only highlighted topics sorted
     * by name. Example: highlighted Beta and Alpha plus unhighlighted Gamma give [Alpha, Beta]. If
     * no topic is highlighted, an empty list is posted, not an error.
     */
    fun loadStrategicIntelligenceTopics() {
        executeAsync() {
            try {
                val strategicIntelligenceTopics = ArrayList<Toplink.Topic>()
                for (topic in Toplink.Topics.all.values) {
                    if (topic.highlighted) {
                        strategicIntelligenceTopics.add(topic)
                    }
                }
                // A list of zero or one topic is already in order, so the sort is skipped.
                if (strategicIntelligenceTopics.size > 1) strategicIntelligenceTopics.sortBy { it.name }
                ldStrategicIntelligenceTopics.postValue(strategicIntelligenceTopics)
            } catch(e:Exception) {
                Utils.printStackTrace(e)
                ldStrategicIntelligenceTopicsError.postValue(e)
            }
        }
    }

    fun observeStrategicIntelligence(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Topic>?>, errorObserver:Observer<Exception?>) {
        ldStrategicIntelligenceTopics.observe(owner, observer)
        ldStrategicIntelligenceTopicsError.observe(owner, errorObserver)
    }

    /**
     * A null topic starts nothing and posts nothing. A null result from getProjectsForTopic is
     * also dropped, so observers keep the previous list; only exceptions reach the error LiveData.
     */
    fun loadProjectsForATopic(topic: Toplink.Topic?){
        topic?.let {
            executeAsync(){
                try {
                    val projectsForATopic = EventsServiceManager.instance.getProjectsForTopic(it)
                    projectsForATopic?.let {
                        ldProjectsForATopic.postValue(it)
                    }
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                    ldProjectsForATopicError.postValue(e)
                }
            }
        }
    }

    fun observeProjectsForATopic(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Project>?>, errorObserver:Observer<Exception?>) {
        ldProjectsForATopic.observe(owner, observer)
        ldProjectsForATopicError.observe(owner, errorObserver)
    }

    fun loadFeaturedProjects() {
        executeAsync(){
            try {
                val featuredProjects = EventsServiceManager.instance.getFeaturedProjects()
                ldFeaturedProjects.postValue(featuredProjects)
            } catch (e : Exception) {
                Utils.printStackTrace(e)
                ldFeaturedProjectsError.postValue(e)
            }
        }
    }

    fun observeFeaturedProjects(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Project>?>, errorObserver: Observer<Exception?>) {
        ldFeaturedProjects.observe(owner, observer)
        ldFeaturedProjectsError.observe(owner, errorObserver)
    }

    // search is called with (skip, limit)
    fun loadEventProjects(owner: LifecycleOwner, search: KFunction<ArrayList<Toplink.Project>?>, observer: ((list: ArrayList<Toplink.Project>?) -> Unit)? = null) =
            loadEventProjects(owner, { (search as (Int, Int) -> ArrayList<Toplink.Project>?)(listOffset, 20) }, observer)

    /**
     * Pages through event projects. The KFunction overload casts its search to a (skip, limit)
     * function and calls it with listOffset and 20. That lambda reads listOffset when it runs, not
     * when it is built. A non-null observer first replaces every observer this owner had on
     * ldEventProjectsResult, including any added by observeEventProjectsResult. Example: offset 0
     * and a page of 20 give 20, a page of 7 then gives 27, and an empty page sets -1.
     */
    fun loadEventProjects(owner: LifecycleOwner, search: (() -> ArrayList<Toplink.Project>?)? = null, observer: ((list: ArrayList<Toplink.Project>?) -> Unit)? = null) {
        if (observer != null) {
            ldEventProjectsResult.removeObservers(owner)
            ldEventProjectsResult.observe(owner, { observer(it) })
        }

        executeAsync {
            // A null search and any Throwable from it both yield null. That null is posted and
            // also sets listOffset to -1.
            val lst = try {
                search?.invoke()
            } catch (throwable: Throwable) {
                Utils.printStackTrace(throwable)
                null
            }
            // The let block evaluates to Unit, so the elvis branch runs only when lst is null or
            // empty; an empty page is therefore treated like a failure.
            lst?.takeIf { it.isNotEmpty() }?.let {
                listOffset += it.size
            } ?: run { listOffset = -1 }
            ldEventProjectsResult.postValue(lst)
        }
    }

    /**
     * Failures from loadEventProjects reach this observer as a null list.
     */
    fun observeEventProjectsResult(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Project>?>, errorObserver:Observer<Exception?>) {
        ldEventProjectsResult.observe(owner, observer)
    }

    /**
     * A null array from the service becomes an empty list, so observers get an empty result rather
     * than null. A non-null array is copied into a new ArrayList to match the LiveData type.
     */
    fun loadInitiativesTopics() {
        executeAsync() {
            try {
                val initiativeProjects = EventsServiceManager.instance.getInitiativesProjects()
                val list = if (initiativeProjects != null) {
                    val initiativeProjectsList = ArrayList(listOf(*initiativeProjects))
                    initiativeProjectsList
                } else {
                    ArrayList<Toplink.Topic>()
                }
                ldInitiativesTopics.postValue(list)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldInitiativesTopicsError.postValue(e)
            }
        }
    }

    fun observeInitiativesTopics(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Topic>?>, errorObserver:Observer<Exception?>) {
        ldInitiativesTopics.observe(owner, observer)
        ldInitiativesTopicsError.observe(owner, errorObserver)
    }

    fun loadRecommendedProjects() {
        executeAsync() {
            try {
                val recommendedProjects = EventsServiceManager.instance.getRecommendedProjects()
                ldRecommendedProjects.postValue(recommendedProjects)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldRecommendedProjectsError.postValue(e)
            }
        }
    }

    fun observeRecommendedProjects(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.RecommenededProject>?>, errorObserver:Observer<Exception?>) {
        ldRecommendedProjects.observe(owner, observer)
        ldRecommendedProjectsError.observe(owner, errorObserver)
    }

    /**
     * Like loadEventProjects with an observer, this first drops every observer the owner had on
     * ldSupportSeeingProjects, so repeated calls do not stack callbacks. Failures are logged and
     * posted as null, since this list has no error LiveData.
     */
    fun loadSupportSeekingProjectsProjects(owner: LifecycleOwner,
                                           observer: (list: ArrayList<Toplink.Project>?) -> Unit) {

        ldSupportSeeingProjects.removeObservers(owner)
        ldSupportSeeingProjects.observe(owner, { observer(it) })

        executeAsync {
            val lst = try {
                EventsServiceManager.instance.getSupportSeekingProjects()
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                null
            }
            ldSupportSeeingProjects.postValue(lst)
        }
    }

    /**
     * Posts the search result exactly as returned, null included. This differs from the loaders
     * below, which turn a null array into an empty list.
     */
    fun loadLighthouseProjectsProjects() {
        executeAsync() {
            try {
                val lighthouseProjectsProjects = EventsServiceManager.instance.searchlighthouseProjects(6)
                ldLighthouseProjects.postValue(lighthouseProjectsProjects)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldLighthouseProjectsError.postValue(e)
            }
        }
    }

    fun observeLighthouseProjects(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Project>?>, errorObserver:Observer<Exception?>) {
        ldLighthouseProjects.observe(owner, observer)
        ldLighthouseProjectsError.observe(owner, errorObserver)
    }

    /**
     * Uses the same null-to-empty conversion as loadInitiativesTopics.
     */
    fun loadForumOwnedProjects() {
        executeAsync() {
            try {
                val projects = EventsServiceManager.instance.getForumOwnedProjects()
                val list = if (projects != null) {
                    val projectsList = ArrayList(listOf(*projects))
                    projectsList
                } else {
                    ArrayList<Toplink.Project>()
                }
                ldForumOwnedProjects.postValue(list)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldForumOwnedProjectsError.postValue(e)
            }
        }
    }

    fun observeForumOwnedProjects(
        owner: LifecycleOwner,
        observer: Observer<ArrayList<Toplink.Project>?>,
        errorObserver: Observer<Exception?>
    ) {
        ldForumOwnedProjects.observe(owner, observer)
        ldForumOwnedProjectsError.observe(owner, errorObserver)
    }

    /**
     * Same conversion again; the list lands in ldForumOwnedFirst4Projects, separate from
     * ldForumOwnedProjects, so both lists can be held at once.
     */
    fun loadForumOwnedFirst4ProjectsProjects() {
        executeAsync() {
            try {
                val forumOwnedProjects =
                    EventsServiceManager.instance.getForumOwnedFirst4Projects()
                val list = if (forumOwnedProjects != null) {
                    val projectsList = ArrayList(listOf(*forumOwnedProjects))
                    projectsList
                } else {
                    ArrayList<Toplink.Project>()
                }
                ldForumOwnedFirst4Projects.postValue(list)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldForumOwnedFirst4ProjectsError.postValue(e)
            }
        }
    }

    fun observeForumOwnedFirst4Projects(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Project>?>, errorObserver:Observer<Exception?>) {
        ldForumOwnedFirst4Projects.observe(owner, observer)
        ldForumOwnedFirst4ProjectsError.observe(owner, errorObserver)
    }


    /**
     * Same conversion; the result is exposed only through observeMyProjects, as there is no plain
     * getter for it.
     */
    fun loadMyProjects() {
        executeAsync() {
            try {
                val myProjects = EventsServiceManager.instance.getMyProjectsMaybeCached()
                val list = if (myProjects != null) {
                    val myProjectsList = ArrayList(listOf(*myProjects))
                    myProjectsList
                } else {
                    ArrayList<Toplink.Project>()
                }
                ldMyProjects.postValue(list)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldMyProjectsError.postValue(e)
            }
        }
    }

    fun observeMyProjects(
        owner: LifecycleOwner,
        observer: Observer<ArrayList<Toplink.Project>?>,
        errorObserver: Observer<Exception?>
    ) {
        ldMyProjects.observe(owner, observer)
        ldMyProjectsError.observe(owner, errorObserver)
    }


    /**
     * One request fills three LiveData. If the service returns null, all three post null, and any
     * missing nested field also posts null. On failure the exception is only logged and nothing is
     * posted, so the previous permission values stay in place.
     */
    fun getPermissionsAllowedForLibraryAndGroupsAndFeed(projectId: String) {
        executeAsync() {
            try {
                val permissions: Toplink.CommunityOrProjectPermissions? = EventsServiceManager.instance.getProjectPermissions(projectId)
                ldLibraryAllowed.postValue(permissions?.library?.view)
                ldGroupsAllowed.postValue(permissions?.groups?.view)
                ldFeedPermission.postValue(permissions?.feed)
            } catch (e:Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * Strict true check: null (not loaded, missing or failed) and false both count as not allowed.
     * The same holds for the two checks below.
     */
    fun isLibraryAllowed() = ldLibraryAllowed.value == true

    fun isGroupsAllowed() = ldGroupsAllowed.value == true

    fun isFollowing() = ldIsFollowing.value == true

    /**
     * The new state is posted only after followObject or unfollowObject returns without throwing.
     * On failure ldIsFollowing keeps its old value and the exception goes to the error LiveData.
     */
    fun follow(projectId: String, follow: Boolean) {
        executeAsync() {
            try {
                if (follow) {
                    EventsServiceManager.instance.followObject(projectId)
                } else {
                    EventsServiceManager.instance.unfollowObject(projectId)
                }
                ldIsFollowing.postValue(follow)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldIsFollowingError.postValue(e)
            }
        }
    }

    /**
     * On failure the state is cleared to null before the error is posted. isFollowing() then
     * reports false, and observers see an unknown state rather than a stale one.
     */
    fun loadProjectFollowing(projectId: String) {
        executeAsync() {
            try {
                val isFollowing = EventsServiceManager.instance.isFollowed(projectId)
                ldIsFollowing.postValue(isFollowing)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldIsFollowing.postValue(null)
                ldIsFollowingError.postValue(e)
            }
        }
    }

    fun observeIsFollowing(owner: LifecycleOwner, observer: Observer<Boolean?>, errorObserver: Observer<Exception?>) {
        ldIsFollowing.observe(owner, observer)
        ldIsFollowingError.observe(owner, errorObserver)
    }

    fun observeLibraryAllowed(owner: LifecycleOwner, observer : Observer<Boolean?>) {
        ldLibraryAllowed.observe(owner, observer)
    }

    fun observeGroupsAllowed(owner: LifecycleOwner, observer : Observer<Boolean?>) {
        ldGroupsAllowed.observe(owner, observer)
    }

    /**
     * Replaces observers the same way as loadSupportSeekingProjectsProjects. projectId may be null
     * and is passed to searchProjectSessions as given; a failed search is logged and posted as
     * null.
     */
    fun loadSessions(owner: LifecycleOwner,
                                           projectId: String?,
                                           observer: (list: ArrayList<Toplink.Session>?) -> Unit) {

        ldSessions.removeObservers(owner)
        ldSessions.observe(owner, { observer(it) })

        executeAsync {
            val lst = try {
                EventsServiceManager.instance.searchProjectSessions(projectId)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                null
            }
            ldSessions.postValue(lst)
        }
    }


}
