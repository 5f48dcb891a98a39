/*
 * Shows the current user's networking page, with their avatar, a one-line summary of their
 * interests, an editable description and a list of recommended people. onViewCreated connects each
 * view to a PeopleViewModel observer tied to the view lifecycle, then starts the three loads.
 * bindRecommendations builds the row adapter once and refreshes it with setData after that. The
 * adapter's click callbacks open member detail, hide an entry through the view model or start a
 * chat. getInterests builds the colored summary by recording character ranges while it assembles
 * the string.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.Recommendation
import com.galnotro.maa.data.User
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

class RecommendationListFragment : Fragment() {

    companion object {
        fun newInstance(): RecommendationListFragment {
            return RecommendationListFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.recommendation_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers below are registered with the fragment's view as owner; the three loads at the end
        // run only after all of them are in place.
        val viewModel: PeopleViewModel = ViewModelProvider(this).get(PeopleViewModel::class.java)
        val toolbar: Toolbar? = view.findViewById(R.id.main_toolbar)
        // The header layout is inflated into the toolbar so the search button can then be found
        // inside it; tapping it opens the search feed in People mode.
        LayoutInflater.from(context).inflate(R.layout.search_button_details_header, toolbar)
        val searchButton = toolbar?.findViewById<View>(R.id.search_button)
        searchButton?.setOnClickListener {
            val fragment = SearchFeedFragment.newInstance(null, null, null, "People", true)
            (activity as MainActivity?)?.showDetail(fragment, false)
        }

        val avatarView: ImageView = view.findViewById(R.id.avatar)
        ImageUtils.loadImage(avatarView, User.current?.photoUrl, R.drawable.john_doe, R.drawable.john_doe)

        viewModel.observeInterests(viewLifecycleOwner) {
            val interestsText = getInterests(it)
            // Tapping the summary opens InterestsListFragment, even when it only shows the default
            // prompt.
            view.findViewById<TextView>(R.id.interests)?.apply {
                text = interestsText
                setOnClickListener {
                    val fragment = InterestsListFragment()
                    (activity as MainActivity?)?.showDetail(fragment, false)
                }
            }
        }

        val descriptionView = view.findViewById<EditText>(R.id.edit_description)
        // The typed description is saved through the activity when the field detaches from the
        // window, for example when this view is torn down, not on each keystroke.
        descriptionView?.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View) {
                (activity as MainActivity?)?.saveRecommendedDescription(descriptionView.text.toString())
            }

            override fun onViewAttachedToWindow(v: View) {}
        })
        // A loaded description replaces whatever is currently in the field.
        viewModel.observeDescription(viewLifecycleOwner) {
            descriptionView?.setText(it)
        }

        val recyclerView: RecyclerView? = view.findViewById(R.id.recommendations)
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        viewModel.observeRecommendations(viewLifecycleOwner) {
            bindRecommendations(recyclerView, viewModel, it)
        }

        viewModel.loadInterests()
        viewModel.loadDescription()
        viewModel.loadRecommendations()
    }

    /**
     * A null or empty array returns early and leaves the existing adapter and its rows unchanged.
     * The first non-empty array creates the adapter, and later arrays only replace its data, so
     * the messaging flag and the captured viewModel both come from that first call.
     */
    private fun bindRecommendations(recyclerView: RecyclerView?, viewModel: PeopleViewModel, recommendations: Array<Recommendation>?) {
        if (recommendations.isNullOrEmpty()) return
        val recommendationsFiltered = arrayListOf(*recommendations)

        if (recyclerView?.adapter == null) {
            // Messaging is offered only to a user whose id is neither blank nor guest and who
            // holds messaging:access. A missing user or a missing permission set counts as no
            // access.
            val isMessingAvailable = !(User.current?.id.isNullOrBlank() || User.current?.id == "guest") && (User.current?.userMePermissions?.canAccess("messaging:access") ?: false)
            recyclerView?.adapter = object: PeopleFragment.RecommendationsAdapter(recommendationsFiltered, isMessingAvailable) {
                override fun onItemClick(recommendation: Recommendation) {
                    recommendation.account?.id?.let {
                        // The member page opens only if the people:access permission check lets
                        // the user through.
                        activity.checkUserPermissionAndAccessFeature("people:access", "User") {
                            val fragment = MemberDetailFragment.newInstance(it)
                            val activity = activity as MainActivity?
                            activity?.showDetail(fragment, false)
                        }
                    }
                }

                override fun onHideClick(recommendation: Recommendation) {
                    viewModel.hideRecommendation(recommendation.account?.id)
                }

                override fun onMessageClick(recommendation: Recommendation) {
                    // Beyond the flag set when the adapter was built, connectivity and the
                    // messaging service are checked again at click time.
                    if (Utils.isOnline() && SendbirdMessagesService.isMessagingEnabled())
                        recommendation.account?.id?.let { (activity as MainActivity?)?.navigateToMessageForParticipantId(it) }
                }

                override fun onEmptyMessageClick() {
                }
            }
        } else {
            (recyclerView.adapter as PeopleFragment.RecommendationsAdapter).setData(recommendationsFiltered)
        }
    }

    /**
     * Builds the summary from the first interest only, collecting colored ranges as start/end
     * pairs before the string is wrapped. If there are no interests, or the first one has no
     * insights, the prompt is returned uncolored. Example: action Investing with insight titles
     * AI, ML, VR gives the ranges 19..28 and 45..47, then 52..66 for "2 other topics", because
     * lastIndex 2 counts the insights after the first.
     */
    private fun getInterests(interests: Array<Recommendation.Interest>?): Spannable {
        var text = "Tap to setup networking recommendations"
        val arr: MutableList<Pair<Int, Int>> = mutableListOf()
        if (interests?.isNotEmpty() == true) {
            val interest = interests[0]
            if (interest.insights?.isNotEmpty() == true) {
                val insight = interest.insights?.firstOrNull()
                // 19 is the length of "I am interested in "
                arr.add(Pair(19, 19 + (interest.action?.name?.length ?: 0)))
                text = "I am interested in ${interest.action?.name} in the field of "
                arr.add(Pair(text.length, text.length + (insight?.title?.length ?: 0)))
                text += insight?.title
                if ((interest.insights?.size ?: 0) > 1) {
                    val other = "${interest.insights?.lastIndex} other topics"
                    arr.add(Pair(text.length + " and ".length, text.length + " and ".length + other.length))
                    text += " and $other"
                }
                if (interests.size > 1) {
                    val other = "${interests.size - 1} other interests"
                    // 5 is the length of " and ", so only the count phrase is colored, matching
                    // the range built for other topics.
                    arr.add(Pair(text.length + 5, text.length + 5 + other.length))
                    text += " and $other"
                }
            }
        }
        val spannable = SpannableString(text)
        val color = resources.getColor(R.color.main_blue)
        for (indexes in arr) {
            // Each recorded pair becomes one span in the main blue color.
            spannable.setSpan(ForegroundColorSpan(color), indexes.first, indexes.second, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        }

        return spannable
    }
}
