/*
 * Shows insight-area topics in up to three name-sorted sections: active customised maps, followed
 * topics, and all other topics. The sections are rebuilt from CustomisedMapsViewModel, which
 * onViewCreated creates, seeds with cached followed topics and observes. Whenever customised maps
 * or followed topics change, the fragment hands the adapter the following list and a fresh section
 * list. Until the model exists, every topic falls into the last section.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class TransformationMapsTopicsListFragment : TopicsBaseListFragment() {

    companion object {

        /**
         * Each call sends a "Browse page" event, so creating the fragment counts as a visit.
         */
        fun newInstance(): TransformationMapsTopicsListFragment {
            Tracker.track(true, "Browse page", "page", "Insight Areas", "subpage", "All")
            val args = Bundle()
            args.putBoolean(ARG_SHOW_FOLLOW_UNFOLLOW, true)
            args.putBoolean(ARG_SHOULD_RELOAD_ALL_SECTIONS, true)
            args.putBoolean(ARG_ENABLE_SEARCH, true)
            val fragment = TransformationMapsTopicsListFragment()
            fragment.arguments = args
            return fragment
        }

    }

    private var mViewModel: CustomisedMapsViewModel? = null

    /**
     * Orders topics by name inside each section.
     */
    private val comparator = compareBy<Toplink.Topic> { it.name }

    /**
     * Recomputed on every read, so each call reflects the model's current lists.
     */
    override val initialData: ArrayList<TopicsSection>  get() {
        val sections = ArrayList<TopicsSection>()

        mViewModel?.customisedMaps?.let { customisedMaps ->
            if (customisedMaps.isNotEmpty()) {
                val elements = ArrayList<Toplink.Topic>()

                for (topic in customisedMaps) {
                    // Only status exactly "Active" is kept. If maps exist but none is active, an
                    // empty section is still added.
                    if (topic.status == "Active") elements.add(topic)
                }

                sections.add(TopicsSection(getString(R.string.customised_maps), elements, comparator))
            }
        }

        val topics = ArrayList<Toplink.Topic>(Toplink.Topics.all.values)
        val followed = ArrayList<Toplink.Topic>()
        val all = ArrayList<Toplink.Topic>()
        for (topic in topics) {
            // A topic counts as followed when any following entry's targetId equals its id. For
            // example, an entry with targetId "t1" puts topic "t1" in the followed section. A null
            // model or list sends every topic to the last section.
            val isFollowed = mViewModel?.followingTopics?.filter { followedTopic -> followedTopic.targetId == topic.id }
            if (!isFollowed.isNullOrEmpty()) followed.add(topic)
            else all.add(topic)
        }
        // Empty followed or remaining sections are left out.
        if (followed.isNotEmpty()) sections.add(TopicsSection(getString(R.string.followed_maps), followed, comparator))
        if (all.isNotEmpty()) sections.add(TopicsSection(getString(R.string.all_maps), all, comparator))

        return sections
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mViewModel = ViewModelProvider(this).get(CustomisedMapsViewModel::class.java)

        // The model is seeded from cache before observers are attached and before the loads start.
        mViewModel?.setInitialFollowedTopicsFromCached()

        // Success rebuilds the list; the error callback does nothing, so the current list stays on
        // screen.
        mViewModel?.observeCustomisedMaps(this, {
            adapter?.setFollowingObjects(mViewModel?.followingTopics)
            adapter?.setData(initialData)
        }, { _ ->
        })

        mViewModel?.observeFollowingTopics(this, {
            adapter?.setFollowingObjects(mViewModel?.followingTopics)
            adapter?.setData(initialData)
        }, { _ ->
        })

        // Loads start only after both observers are registered, so their results reach the
        // adapter.
        updateDynamicData()
    }

    override fun updateDynamicData() {
        super.updateDynamicData()

        mViewModel?.loadCustomisedMaps()
        mViewModel?.loadFollowingTopics()
    }

    /**
     * After a follow change, the model is re-seeded from the updated cache.
     */
    override fun updateCachedListOfTopicsForTopicId(topicId: String, following: Boolean) {
        super.updateCachedListOfTopicsForTopicId(topicId, following)

        mViewModel?.setInitialFollowedTopicsFromCached()
    }

    /**
     * Topics without an id are ignored, as is a click when no activity is attached.
     */
    override fun onItemClick(topic: Toplink.Topic) {
        topic.id?.let { topicId ->
            val fragment = TopicDetailsFragment.newInstance(topicId, topic.name, topic.image_url, false)
            (activity as MainActivity?)?.showDetail(fragment, false)
        }
    }

}
