/*
 * Builds the people screen from three parts: a recommendations list, a network maps preview and a
 * horizontal list of nearby members. onViewCreated first sets up the maps and nearby part through
 * tweakShowNetworkMapsAndNearbyWidget, which obtains the NetworkMapsViewModel, and then wires the
 * recommendations list to a PeopleViewModel. Both lists are refreshed by observers bound to
 * viewLifecycleOwner. Recommendation results replace the adapter data, while map users are
 * filtered by their distance from the device's latest location in getNearbyUsersIfAny. Taps on
 * items go through MainActivity.showDetail, and member details are gated by
 * checkUserPermissionAndAccessFeature.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.Recommendation
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsContainerFragment
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsFragment
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsLocationManager
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsSettingsFragment
import com.galnotro.maa.ui.fragments.toplink.networkmaps.model.NetworkMapsViewModel
import com.galnotro.maa.ui.fragments.toplink.networkmaps.model.Person
import com.galnotro.maa.common.Utils
import com.galnotro.maa.sendbird.SendbirdMessagesService

import java.util.ArrayList

class PeopleFragment : Fragment() {

    private var nearbyList: RecyclerView? = null
    /**
     * Created in tweakShowNetworkMapsAndNearbyWidget only after the nearby observer is registered;
     * until then the observer's null-safe calls on it do nothing.
     */
    private var nearbyAdapter: MembersAdapter? = null
    /**
     * Set by initNearbyViewModel; while it is null, getNearbyUsersIfAny returns an empty list.
     */
    private var mViewModel: NetworkMapsViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.people, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the recommendations setup; it reaches the layout through the view property,
        // which already holds the view inflated in onCreateView.
        tweakShowNetworkMapsAndNearbyWidget()

        // This local PeopleViewModel shadows the NetworkMapsViewModel field of the same name, so
        // inside this method and its callbacks mViewModel means this local value.
        val mViewModel = ViewModelProvider(this).get(PeopleViewModel::class.java)

        val recommendedForYouHeader: View? = view.findViewById(R.id.recommended_for_you_header)

        /*Setup the recommended_for_you_header*/
        recommendedForYouHeader?.apply {
            (findViewById(R.id.header_image) as? ImageView)?.setImageResource(R.drawable.icon_lightbulb_rounded)
        }
        recommendedForYouHeader?.apply {
            (findViewById(R.id.header_text) as? TextView)?.setText(R.string.recommended_for_you)
        }
        recommendedForYouHeader?.setOnClickListener {
            val recommendationsFragment = RecommendationListFragment.newInstance()
            (activity as? MainActivity)?.showDetail(recommendationsFragment, false)
        }

        val recommendationsList: RecyclerView? = view.findViewById(R.id.recommendations)
        recommendationsList?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Each emission rebuilds a fresh list, so the adapter never shares the view model's list
        // instance.
        mViewModel.observeRecommendations(viewLifecycleOwner, { recommendations ->
            val recommendationsWithEmpty = arrayListOf<Recommendation>()

            // A null or empty result becomes a single EMPTY_VIEW row instead of an empty list; for
            // example an empty result gives a one-item list, and getItemViewType returns
            // ITEM_TYPE_EMPTY for position 0.
            if (recommendations == null || recommendations.isEmpty()) {
                recommendationsWithEmpty.add(RecommendationsAdapter.EMPTY_VIEW)
            } else {
                recommendationsWithEmpty.addAll(recommendations)
            }

            // The first emission builds the adapter and later ones only swap its data, so
            // messagesEnabled keeps the value computed on that first emission.
            if (recommendationsList?.adapter == null) {
                // Messaging is enabled only for a non-blank id other than "guest" whose
                // permissions return true for "messaging:access"; a null permissions object counts
                // as false.
                recommendationsList?.adapter = object : RecommendationsAdapter(recommendationsWithEmpty,
                        !User.getCurrent()?.id.isNullOrBlank() && "guest" != User.getCurrent()?.id && true == User.getCurrent()?.userMePermissions?.canAccess("messaging:access") ) {
                    override fun onItemClick(recommendation: Recommendation) {
                        // A recommendation without an account id is ignored; otherwise the
                        // people:access check decides whether the member detail opens.
                        recommendation.account?.id?.let { userId ->
                            checkUserPermissionAndAccessFeature(activity, "people:access", "User") {
                                val memberDetailFragment = MemberDetailFragment.newInstance(userId)
                                (activity as? MainActivity)?.showDetail(memberDetailFragment, false)
                            }
                        }
                    }
                    override fun onHideClick(recommendation: Recommendation) {
                        // Passes a possibly null id to PeopleViewModel; any resulting list change
                        // comes back through the observer above.
                        mViewModel.hideRecommendation(recommendation.account?.id)
                    }
                    override fun onMessageClick(recommendation: Recommendation) {
                        // Nothing happens when offline or when messaging is disabled; the button
                        // stays visible here because its visibility was decided at bind time.
                        if (Utils.isOnline() && SendbirdMessagesService.isMessagingEnabled()) {
                            recommendation.account?.id?.let { userId ->
                                (activity as? MainActivity)?.navigateToMessageForParticipantId(userId)
                            }
                        }
                    }
                    override fun onEmptyMessageClick() {
                        val recommendationsFragment = RecommendationListFragment.newInstance()
                        (activity as? MainActivity)?.showDetail(recommendationsFragment, false)
                    }
                }
            } else {
                (recommendationsList.adapter as RecommendationsAdapter).data = recommendationsWithEmpty
            }

        })
        // Called after the observer is registered, so the loaded result is delivered to it.
        mViewModel.loadRecommendations()
    }

    /**
     * Shows the maps header, either an embedded map or a placeholder, and the click targets, then
     * sets up the nearby list and starts loading the map users.
     */
    private fun tweakShowNetworkMapsAndNearbyWidget() {
        val networkMapsHeader: View? = view?.findViewById(R.id.network_maps_header)
        networkMapsHeader?.visibility = View.VISIBLE
        (networkMapsHeader?.findViewById(R.id.header_image) as? ImageView)?.setImageResource(R.drawable.icon_network_maps_list_header)
        (networkMapsHeader?.findViewById(R.id.header_text) as? TextView)?.setText(R.string.network_maps)


        val network_maps_frame_container: View? = view?.findViewById(R.id.network_maps_frame_container)
        network_maps_frame_container?.visibility = View.VISIBLE
        val network_maps_empty_content: View? = view?.findViewById(R.id.network_maps_epmty_content)
        val frame_layout_to_be_replaced_by_maps_fragment: FrameLayout? = view?.findViewById(R.id.network_maps_fragment_container)
        val clickable_area_network_maps: View? = view?.findViewById(R.id.clickable_area_network_maps)
        // When maps should not appear, the placeholder is shown and the map container is hidden;
        // otherwise a new NetworkMapsFragment is committed into the child fragment manager.
        if(!shouldShowNetworkMapsFragment()){
            network_maps_empty_content?.visibility = View.VISIBLE
            frame_layout_to_be_replaced_by_maps_fragment?.visibility = View.GONE
        } else{
            network_maps_empty_content?.visibility = View.GONE
            frame_layout_to_be_replaced_by_maps_fragment?.visibility = View.VISIBLE
            val networkMapsFragment = NetworkMapsFragment()
            // childFragmentManager ties the embedded map to this fragment's lifecycle, and replace
            // swaps out any fragment already in the container instead of stacking another one.
            val networkMapsFragmentTransaction: FragmentTransaction? = childFragmentManager.beginTransaction()
            networkMapsFragmentTransaction?.replace(R.id.frame_layout_to_be_replaced_by_maps_fragment, networkMapsFragment)
            networkMapsFragmentTransaction?.commit()
        }

        // The overlay opens the full maps container whatever the current visibility state is.
        clickable_area_network_maps?.setOnClickListener{
            val networkMapsFragment = NetworkMapsContainerFragment.newInstance()
            (activity as? MainActivity)?.showDetail(networkMapsFragment, false)
        }

        // The placeholder leads to the settings screen, where maps can be turned on.
        network_maps_empty_content?.setOnClickListener {
            val networkMapsSettingsFragment = NetworkMapsSettingsFragment.newInstance()
            (activity as? MainActivity)?.showDetail(networkMapsSettingsFragment, false)
        }

        networkMapsHeader?.setOnClickListener {
            // Only the local visibility setting is checked here, not the location flag or the
            // permissions that shouldShowNetworkMapsFragment also checks; any value other than
            // hidden opens the maps container.
            if( NetworkMapsLocationManager.instance.locallyUserVisibility == NetworkMapsLocationManager.VISIBILITY_HIDDEN){
                val networkMapsSettingsFragment = NetworkMapsSettingsFragment.newInstance()
                (activity as? MainActivity)?.showDetail(networkMapsSettingsFragment, false)
            } else{
                val networkMapsFragment = NetworkMapsContainerFragment.newInstance()
                (activity as? MainActivity)?.showDetail(networkMapsFragment, false)
            }
        }

        // Must run before getNearbyUsersIfAny below, which reads mViewModel; the observer
        // registered here later replaces the adapter data.
        initNearbyViewModel()

        view?.findViewById<View>(R.id.nearby_list_header)?.apply {
            (findViewById(R.id.header_image) as? ImageView)?.setImageResource(R.drawable.icon_proximity_rounded)
        }
        view?.findViewById<View>(R.id.nearby_list_header)?.apply {
            (findViewById(R.id.header_text) as? TextView)?.setText(R.string.nearby)
        }

        nearbyList = view?.findViewById(R.id.nearby_list)
        nearbyList?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // The first contents come from the users the view model already holds, and are empty if it
        // holds none yet.
        val members: ArrayList<Toplink.Member> = getNearbyUsersIfAny()
        nearbyAdapter = object : MembersAdapter(members) {
            override fun onItemClick(member: Toplink.Member) {
                checkUserPermissionAndAccessFeature(activity, "people:access", "User") {
                    val memberDetailFragment = MemberDetailFragment.newInstance(member)
                    (activity as? MainActivity)?.showDetail(memberDetailFragment, false)
                }
            }
        }
        nearbyList?.adapter = nearbyAdapter

        // Hides the nearby part when there is nothing to show; the observer calls this again after
        // each update.
        hideOrShowNearbyWidget()
        // Starts the load whose results arrive through the observer set up in initNearbyViewModel.
        mViewModel?.loadUsersOnNetworkMaps()
    }

    private fun hideOrShowNearbyWidget() {
        val nearbyHeader: View? = view?.findViewById<View>(R.id.nearby_list_header)
        // A null adapter counts as zero items, so the header and the list are hidden together.
        if ((nearbyAdapter?.itemCount ?: 0) > 0) {
            nearbyHeader?.visibility = View.VISIBLE
            nearbyList?.visibility = View.VISIBLE
        } else {
            nearbyHeader?.visibility = View.GONE
            nearbyList?.visibility = View.GONE
        }
    }

    /**
     * Filters the view model's map users down to those near the device's latest known location,
     * returned as Toplink.Member values.
     */
    fun getNearbyUsersIfAny(): ArrayList<Toplink.Member> {
        val persons: ArrayList<Person>? = mViewModel?.usersOnNetworkMaps
        val nearby = ArrayList<Toplink.Member>()

        if (!persons.isNullOrEmpty()) {

            // Without a latest location no distance can be computed, so the result stays empty.
            NetworkMapsLocationManager.instance.getLatestLocation()?.let { myLatestLocation ->
                run {

                    persons.forEach { person ->
                        val personLocation = Location("Person location")
                        // A person with no position leaves personLocation at the default latitude
                        // and longitude of a new Location, and that point is still measured.
                        person.getPosition()?.let { position ->
                            run {
                                personLocation.latitude = position.latitude
                                personLocation.longitude = position.longitude

                            }
                        }

                        // distance in meters
                        val distanceToPersonLocation = myLatestLocation.distanceTo(personLocation)
                        // Keeps people strictly closer than 30,000 m (30 km): one at 12,500 m is
                        // added, one at exactly 30,000 m is not.
                        if (distanceToPersonLocation < 30000f) {
                            nearby.add(person)
                        }

                    }
                }
            }


        }

        return nearby
    }

    private fun initNearbyViewModel() {
        mViewModel = ViewModelProvider(this).get(NetworkMapsViewModel::class.java)
        // The emitted list is not used directly; each emission re-runs the distance filter over
        // usersOnNetworkMaps, then updates visibility and redraws the whole list.
        mViewModel?.observeNetworkMapsUsers(viewLifecycleOwner, { updatedUsers ->
            nearbyAdapter?.data = getNearbyUsersIfAny()
            hideOrShowNearbyWidget()
            nearbyAdapter?.notifyDataSetChanged()
        })
    }

    /**
     * Binds nearby members to large avatar rows and leaves the tap handling to the fragment
     * through onItemClick.
     */
    private abstract class MembersAdapter(members: ArrayList<Toplink.Member>) : RecyclerViewArrayListAdapter<Toplink.Member, MembersAdapter.MemberViewHolder>(members) {

        override fun onBindViewHolder(holder: MembersAdapter.MemberViewHolder, position: Int) {
            (data?.get(position))?.let { member ->
                ImageUtils.loadImage(holder.avatar, member.photo_url, R.drawable.john_doe)
                holder.name.text = member.name
                // The listener is set again on every bind because recycled rows would otherwise
                // keep the previous member.
                holder.itemView.setOnClickListener {
                    onItemClick(member)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MembersAdapter.MemberViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.people_avatar_large, parent, false)
            return MemberViewHolder(view)
        }


        protected abstract fun onItemClick(member: Toplink.Member)

        class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var avatar: ImageView = itemView.findViewById(R.id.avatar)
            var name: TextView = itemView.findViewById(R.id.name)
        }
    }

    /**
     * Renders either one placeholder row or recommendation rows with insight text, a hide button
     * and an optional message button, and reports taps through the four abstract callbacks.
     */
    abstract class RecommendationsAdapter(recommendations: ArrayList<Recommendation>,
                                          private val messagesEnabled: Boolean) : RecyclerViewArrayListAdapter<Recommendation, RecyclerView.ViewHolder>(recommendations) {

        companion object {
            private const val ITEM_TYPE_EMPTY = 0
            private const val ITEM_TYPE_RECOMMENDATION = 1
            /**
             * A shared sentinel instance that the fragment inserts when there are no
             * recommendations.
             */
            val EMPTY_VIEW = Recommendation()
        }

        override fun getItemViewType(position: Int): Int {
            val recommendation = data?.get(position)

            // Compares with equals; any row not equal to EMPTY_VIEW, a null item included, is
            // treated as a recommendation.
            if (recommendation != EMPTY_VIEW) {
                return ITEM_TYPE_RECOMMENDATION
            }
            return ITEM_TYPE_EMPTY
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == ITEM_TYPE_EMPTY) {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.recommendation_empty_list_item, parent, false)
                RecommendationEmptyViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.recommendation_list_item, parent, false)
                RecommendationViewHolder(view)
            }

        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (getItemViewType(position)) {
                ITEM_TYPE_EMPTY -> {
                    val emptyViewHolder = holder as RecommendationEmptyViewHolder
                    // The placeholder row shows the current user's own photo, with the default
                    // drawable as fallback.
                    ImageUtils.loadImage(emptyViewHolder.avatar, User.getCurrent()?.photoUrl, R.drawable.john_doe)
                    emptyViewHolder?.text?.setOnClickListener {
                        onEmptyMessageClick()
                    }
                }

                ITEM_TYPE_RECOMMENDATION -> {
                    val recommendation = data?.get(position)

                    // A null item leaves the recycled holder as it was.
                    if (recommendation != null) {

                        val viewHolder = holder as RecommendationViewHolder
                        ImageUtils.loadImage(viewHolder.avatar, recommendation.account?.thumbnailUrl, R.drawable.john_doe)
                        viewHolder.name.text = recommendation.account?.fullName

                        viewHolder.description.text = recommendation.description
                        // Collects the insights of every interest, skipping null insight lists, so
                        // that they can be counted.
                        val insights = ArrayList<Recommendation.Interest.Insight>()
                        recommendation.interests?.forEach {
                            it.insights?.let { insightArray ->
                                insights.addAll(insightArray)
                            }
                        }
                        // For example, 3 insights give "You match on <first title> and 2 other
                        // insights"; with none, the text is set to null.
                        viewHolder.insight.text = when {
                            insights.size == 1 -> "You match on ${insights[0].title}"
                            insights.size == 2 -> "You match on ${insights[0].title} and 1 other insight"
                            insights.size > 2 -> "You match on ${insights[0].title} and ${insights.size - 1} other insights"
                            else -> null
                        }

                        // The message button needs both the adapter-wide flag and the recipient
                        // flag of this recommendation; otherwise it is hidden for this row.
                        if (messagesEnabled && recommendation.isMessageRecipient) {
                            viewHolder.message.visibility = View.VISIBLE
                            viewHolder.message.setOnClickListener {
                                onMessageClick(recommendation)
                            }
                        } else {
                            viewHolder.message.visibility = View.GONE
                        }
                        viewHolder.hide.setOnClickListener {
                            onHideClick(recommendation)
                        }
                        viewHolder.itemView.setOnClickListener {
                            onItemClick(recommendation)
                        }
                    }
                }
            }
        }

        class RecommendationEmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var avatar: ImageView = itemView.findViewById(R.id.recommendation_list_empty_avatar)
            var text: TextView = itemView.findViewById(R.id.recommendation_list_empty_message)
        }

        class RecommendationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var avatar: ImageView = itemView.findViewById(R.id.recommendation_list_avatar)
            var name: TextView = itemView.findViewById(R.id.recommendation_list_name)
            var description: TextView = itemView.findViewById(R.id.recommendation_list_description)
            var insight: TextView = itemView.findViewById(R.id.recommendation_list_insight)
            var message: ImageButton = itemView.findViewById(R.id.btn_message)
            var hide: Button = itemView.findViewById(R.id.btn_hide)
        }

        abstract fun onItemClick(recommendation: Recommendation)

        abstract fun onEmptyMessageClick()

        abstract fun onHideClick(recommendation: Recommendation)

        abstract fun onMessageClick(recommendation: Recommendation)
    }

    companion object {
        /**
         * Returns true if NETWORK MAPS should seem "ON" for the current user: the user has a VISIBILITY other
         * than HIDDEN, the Location flag is enabled on the device and the app holds the location permissions.
         */
        fun shouldShowNetworkMapsFragment(): Boolean {
            // Reads App.instance rather than a fragment context, so this check works from the
            // companion without an attached fragment.
            return (NetworkMapsLocationManager.instance.locallyUserVisibility != NetworkMapsLocationManager.VISIBILITY_HIDDEN
                    && NetworkMapsLocationManager.instance.isLocationFlagGenerallyEnabledOnTheDevice())
                    // the app itself also needs both location permissions
                    && (ActivityCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        }
    }
}
