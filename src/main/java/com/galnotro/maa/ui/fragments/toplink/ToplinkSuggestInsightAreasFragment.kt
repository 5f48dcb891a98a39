/*
 * Shows a list of candidate topics and lets the user mark each one as a mention before a post is
 * sent back to the screen that opened it. newInstance copies the given arrays into mutable lists
 * and stores them in a view model factory. onViewCreated gets the view model from that factory and
 * binds a TopicsAdapter to the view model's topic and mention lists. Follow and unfollow taps edit
 * the view model's mention list and rebind every row. The Done item pops the detail back stack and
 * hands an Intent holding the message and mentions to the target fragment; Cancel only pops the
 * back stack.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.widgets.RoundedCornersImageView
import java.util.Hashtable

class ToplinkSuggestInsightAreasFragment : Fragment() {

    companion object {

        /**
         * Each array is copied into an ArrayList so the mention list can later grow and shrink in
         * place. A null array stays null rather than becoming an empty list.
         */
        fun newInstance(
            relevantTopicsIfAny: Array<Toplink.Topic>?,
            mentionsAlreadyAdded: Array<Hashtable<String, String>>?,
            objectId: String?,
            objectType: String?,
            objectName: String?,
            pointId: String?,
            message: String?,
            link: String?,
            advertise: Boolean
        ): ToplinkSuggestInsightAreasFragment {
            return ToplinkSuggestInsightAreasFragment().apply {
                val relevantTopicsAsList = if (relevantTopicsIfAny != null) {
                    ArrayList<Toplink.Topic>().apply {
                        addAll(
                            relevantTopicsIfAny
                        )
                    }
                } else {
                    null
                }
                val mentionsAlreadyAddedAsList = if (mentionsAlreadyAdded != null) {
                    ArrayList<Hashtable<String, String>>().apply {
                        addAll(
                            mentionsAlreadyAdded
                        )
                    }
                } else {
                    null
                }
                // The factory is set only here. A fragment built with the plain constructor keeps
                // a null factory, so onViewCreated gets no view model and the list binds with no
                // data.
                factory = ToplinkSuggestInsightAreasViewModelFactory(
                    relevantTopicsAsList, mentionsAlreadyAddedAsList, objectId, objectType, objectName, pointId, message, link, advertise
                )
            }
        }
    }

    /**
     * Holds the constructor arguments until onViewCreated hands them to ViewModelProvider.
     */
    private var factory: ToplinkSuggestInsightAreasViewModelFactory? = null
    private var viewModel: ToplinkSuggestInsightAreasViewModel? = null
    private var list: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.toplink_suggest_insight_areas_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as? AppCompatActivity)?.apply {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(true)
            supportActionBar?.title = "Add tags"
        }

        setHasOptionsMenu(true)

        // ViewModelProvider scoped to this fragment returns the existing view model if one is
        // stored, so the factory's values are used only the first time.
        viewModel = factory?.let {
            ViewModelProvider(this, it).get(ToplinkSuggestInsightAreasViewModel::class.java)
        }

        list = view.findViewById<RecyclerView>(R.id.topics_list)?.apply {
            layoutManager = LinearLayoutManager(this@ToplinkSuggestInsightAreasFragment.context)
        }
        // The adapter gets the view model's own list references. Later edits to the mention list
        // are also pushed to the adapter's mentions field explicitly.
        list?.adapter = TopicsAdapter(
            viewModel?.relevantTopicsIfAny,
            viewModel?.mentionsAlreadyAdded
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_suggest_insight_areas, menu)

        // The back stack is popped before the result is delivered. targetFragment is read after
        // the pop, and no result is sent when createIntentToPost returns null.
        menu.findItem(R.id.menu_suggest_done).setOnMenuItemClickListener {
            activity?.supportFragmentManager?.popBackStack(
                MainActivity.DETAIL_TAG,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )

            createIntentToPost()?.let { intent ->
                targetFragment?.onActivityResult(RequestCode.SUGGEST_OTHER_INSIGHT_AREA_TO_MENTION, 0, intent)
            }

            return@setOnMenuItemClickListener true
        }
        menu.findItem(R.id.menu_suggest_cancel).setOnMenuItemClickListener {
            activity?.supportFragmentManager?.popBackStack(
                MainActivity.DETAIL_TAG,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )

            return@setOnMenuItemClickListener true
        }
    }

    /**
     * Example: message "Hi", mentions A (present at first) and B (added here). One "\n" gives
     * "Hi\n", A is skipped, and B gives "Hi\n\n@[B]". A non-null but empty mention list still
     * leaves a trailing "\n".
     */
    private fun createIntentToPost(): Intent? {
        val originalMessage = viewModel?.message
        val mentionsToKeep = viewModel?.mentionsAlreadyAdded?.toTypedArray()

        // A post with a link but a blank message is still built, starting from an empty message.
        if (originalMessage.isNullOrBlank() && viewModel?.link == null)
            return null

        var finalMessage = originalMessage
        if (mentionsToKeep != null) {
            finalMessage = (finalMessage ?: "") + "\n"
            // Only mentions that were not in the message from the start are appended
            mentionsToKeep.forEach {
                if (!isTopicAlreadyAddedAsMentionAtFirst(it["id"])) {
                    finalMessage += "\n" + "@[${it["name"]}]"
                }
            }
        }
        val postIntent = Intent().apply {
            putExtra(BaseNewsfeedFragment.ARG_POST_OBJECT_ID, viewModel?.objectId)
            putExtra(BaseNewsfeedFragment.ARG_POST_OBJECT_TYPE, viewModel?.objectType)
            putExtra(BaseNewsfeedFragment.ARG_POST_OBJECT_NAME, viewModel?.objectName)
            putExtra(
                BaseNewsfeedFragment.ARG_POST_POINT_ID,
                viewModel?.pointId
            )
            putExtra(BaseNewsfeedFragment.ARG_POST_MESSAGE, finalMessage ?: "")
            // The mentions extra carries every mention, including those already present at first.
            // Only the message text leaves the original ones out.
            putExtra(BaseNewsfeedFragment.ARG_POST_MENTIONS, mentionsToKeep)
            putExtra(BaseNewsfeedFragment.ARG_POST_LINK, viewModel?.link)
            putExtra(BaseNewsfeedFragment.ARG_ADVERTISE_ARTICLE, viewModel?.willAdvertise)
        }
        return postIntent
    }

    /**
     * Matches on the "id" key of each mention map. It reflects the current, edited mention list.
     */
    private fun isTopicAlreadyAddedAsMention(topicId: String?) =
        viewModel?.mentionsAlreadyAdded?.find { it["id"] == topicId } != null

    /**
     * Same id match as above, but against mentionsAlreadyAddedAtFirst. This lets
     * createIntentToPost avoid appending those names a second time.
     */
    private fun isTopicAlreadyAddedAsMentionAtFirst(topicId: String?) =
        viewModel?.mentionsAlreadyAddedAtFirst?.find { it["id"] == topicId } != null

    /**
     * Shared by both button handlers. It edits the view model's list in place and then resyncs the
     * adapter.
     */
    private fun updateLocalTopicsListToMentionAndNotifyAdapterForDataChange(
        topic: Toplink.Topic,
        adding: Boolean
    ) {

        // Creates the list on first use so a fragment opened with no mentions can still add one.
        if (viewModel?.mentionsAlreadyAdded == null) {
            viewModel?.mentionsAlreadyAdded = ArrayList(0)
        }

        if (adding) {
            // Uses the same "id" and "name" keys that createIntentToPost and the id lookups read.
            val tag = Hashtable<String, String>().apply {
                put("id", topic.id)
                put("name", topic.name)
                put("type", "topic")
            }
            viewModel?.mentionsAlreadyAdded?.add(tag)
        } else {
            // Removes the first mention whose id matches. If none matches, find returns null, and
            // removing null leaves the list unchanged.
            val mentionToDelete = viewModel?.mentionsAlreadyAdded?.find { it["id"] == topic.id }
            viewModel?.mentionsAlreadyAdded?.remove(mentionToDelete)
        }

        // notifyDataSetChanged rebinds every row, so each row's follow and unfollow buttons swap
        // to match the new state.
        val listAdapter = list?.adapter as? TopicsAdapter
        listAdapter?.apply {
            mentions = viewModel?.mentionsAlreadyAdded
            notifyDataSetChanged()
        }
    }

    /**
     * An inner class so its rows can call the fragment's mention lookups and click handlers.
     */
    inner class TopicsAdapter(
        val data: ArrayList<Toplink.Topic>?,
        var mentions: ArrayList<Hashtable<String, String>>?
    ) :
        RecyclerView.Adapter<TopicsViewHolder>() {

        override fun getItemCount() = data?.size ?: 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicsViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.topic_list_item_checkmark,
                    parent,
                    false
                )
            return TopicsViewHolder(
                view
            )
        }

        override fun onBindViewHolder(holder: TopicsViewHolder, position: Int) {
            // Missing name or description values are filled from the Toplink.Topics lookup by id.
            // This changes the topic object itself, so the filled values persist in the list.
            data?.get(position)?.let { topicRemote ->
                val topic = Toplink.Topics[topicRemote.id]

                if (topic != null) {
                    if (topicRemote.description == null)
                        topicRemote.description = topic.description
                    if (topicRemote.name == null)
                        topicRemote.name = topic.name
                }

                holder.apply {
                    title.text = topicRemote.name
                    subtitle.text = topicRemote.description
                    ImageUtils.loadImage(
                        image,
                        topicRemote.imageUrl,
                        R.drawable.insight_placeholder,
                        R.drawable.insight_placeholder,
                        ImageUtils.Transformation.ROUNDED_CORNERS, 25f
                    )
                }
                // The click listener is set again on every bind because holders are recycled. Only
                // the visible button gets a listener for the current topic.
                val isAdded = isTopicAlreadyAddedAsMention(topicRemote.id)

                if (isAdded) {
                    holder.unfollowButton.visibility = View.VISIBLE
                    holder.followButton.visibility = View.GONE

                    holder.unfollowButton.setOnClickListener {
                        onUnfollowClick(topicRemote)
                    }
                } else {
                    holder.followButton.visibility = View.VISIBLE
                    holder.unfollowButton.visibility = View.GONE

                    holder.followButton.setOnClickListener {
                        onFollowClicked(topicRemote)
                    }
                }
            }
        }
    }

    private fun onFollowClicked(topic: Toplink.Topic) {
        updateLocalTopicsListToMentionAndNotifyAdapterForDataChange(topic, true)
    }

    private fun onUnfollowClick(topic: Toplink.Topic) {
        updateLocalTopicsListToMentionAndNotifyAdapterForDataChange(topic, false)
    }

    /**
     * The casts require topic_image to be a RoundedCornersImageView and both title ids to be
     * TextViews in topic_list_item_checkmark; otherwise inflation of a row throws.
     */
    class TopicsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image = itemView.findViewById<View>(R.id.topic_image) as RoundedCornersImageView
        var title = itemView.findViewById<View>(R.id.topic_title) as TextView
        var subtitle = itemView.findViewById<View>(R.id.topic_subtitle) as TextView
        var followButton: Button = itemView.findViewById(R.id.btn_follow)
        var unfollowButton: Button = itemView.findViewById(R.id.btn_unfollow)
    }
}
