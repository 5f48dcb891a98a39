/*
 * Loads one discussion, its replies and its likes through ToplinkServiceManager and exposes each
 * through its own LiveData, which screens subscribe to with the observe methods. Each load runs
 * its work inside executeAsync and delivers results with postValue. Replies are paged: each call
 * uses the replies already held to pick its offset, merges the new page in, sorts by time and
 * posts whether another page may follow. The discussion should be loaded or set before replies are
 * loaded, because each reply's parent_point is taken from it.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink.Discussion
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class DiscussionDetailsViewModel : BaseLiveViewModel() {

    private val ldDiscussion = MutableLiveData<Discussion>()
    /**
     * Only loadDiscussion posts its failures here; failures while loading replies or likes are
     * only printed.
     */
    private val ldDiscussionError = MutableLiveData<Exception>()
    private val ldLoadMore = MutableLiveData<Boolean>()
    private val ldDiscussionReplies = MutableLiveData<ArrayList<Discussion>?>()
    private val ldDiscussionLikes = MutableLiveData<ArrayList<Member>?>()

    /**
     * The setter uses setValue, so it must be called on the main thread, unlike the loads, which
     * use postValue.
     */
    var discussion: Discussion?
        get() = ldDiscussion.value
        set(value) {
            ldDiscussion.value = value
        }

    val discussionReplies: ArrayList<Discussion>?
        get() = ldDiscussionReplies.value

    var discussionLikes: ArrayList<Member>?
        get() = ldDiscussionLikes.value
        set(value) {
            ldDiscussionLikes.value = value
        }

    fun loadDiscussion(discussionId: String) {
        executeAsync {
            try {
                val discussion = ToplinkServiceManager
                    .instance
                    .getDiscussion(discussionId)
                ldDiscussion.postValue(discussion)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldDiscussionError.postValue(e)
            }
        }
    }

    fun loadDiscussionReplies(
        discussionId: String,

        // TRUE to reload from the first page
        reset: Boolean
    ) {
        executeAsync {
            try {
                val currentReplies = discussionReplies
                // Example: with 20 replies held and reset false, the request starts at offset 20;
                // with reset true or nothing held, it starts at 0 and the page replaces the list.
                val offsetNumber = if (currentReplies == null || reset)
                    0
                else
                    currentReplies.size
                // Read once before the request, so every reply in this page points to the
                // discussion held at that moment, which may be null.
                val parentDiscussion = discussion
                val discussions = ToplinkServiceManager
                    .instance
                    .getDiscussionReplies(
                        discussionId,
                        offsetNumber
                    )
                if (discussions != null) {
                    for (discussion in discussions) {
                        discussion.parent_point = parentDiscussion
                    }
                    val finalListToShowAsFeed = ArrayList(discussions.toMutableList())
                    // We're loading paginated result, so we append new server responses
                    if (offsetNumber > 0 && currentReplies != null) {

                        // Appending and removing duplicates if there are
                        val itemsHashSetToAvoidDuplicates = HashSet(finalListToShowAsFeed)
                        itemsHashSetToAvoidDuplicates.addAll(currentReplies)
                        finalListToShowAsFeed.clear()
                        finalListToShowAsFeed.addAll(itemsHashSetToAvoidDuplicates)
                    }
                    // sortedBy puts replies whose point or time is null before all dated ones,
                    // then orders the rest oldest first.
                    ldDiscussionReplies.postValue(
                        ArrayList(
                            finalListToShowAsFeed.sortedBy { it.point?.time }
                        )
                    )

                    // Only a page of exactly 10 replies signals that more may follow; a shorter or
                    // empty page turns loading more off. A null response posts nothing and leaves
                    // both values unchanged.
                    if (discussions.size == 10) ldLoadMore.postValue(true) else ldLoadMore.postValue(false)
                }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    fun loadDiscussionLikes(discussionId: String) {
        executeAsync {
            try {
                val members = ToplinkServiceManager
                    .instance
                    .getPointLikes(discussionId, 0)
                // Only the first page of likes (offset 0) is fetched; a null result keeps the
                // previous list.
                if (members != null) ldDiscussionLikes.postValue(ArrayList(members.toMutableList()))
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * Both observers are bound to the same owner; one receives the loaded discussion, the other
     * any exception from loadDiscussion.
     */
    fun observeDiscussion(
        owner: LifecycleOwner,
        observer: Observer<Discussion>,
        errorObserver: Observer<Exception>
    ) {
        ldDiscussion.observe(owner, observer)
        ldDiscussionError.observe(owner, errorObserver)
    }

    fun observeDiscussionReplies(
        owner: LifecycleOwner,
        observer: Observer<ArrayList<Discussion>?>
    ) {
        ldDiscussionReplies.observe(owner, observer)
    }

    fun observeLoadMore(owner: LifecycleOwner, observer: Observer<Boolean>) {
        ldLoadMore.observe(owner, observer)
    }

    fun observeDiscussionLikes(
        owner: LifecycleOwner,
        observer: Observer<ArrayList<Member>?>
    ) {
        ldDiscussionLikes.observe(owner, observer)
    }
}
