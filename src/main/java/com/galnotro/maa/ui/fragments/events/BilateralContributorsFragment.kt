/*
 * Shows an event's contributors as one vertical list built from a mixed list, where each element
 * is a String header, a single contributor, or a list of contributors drawn as a row of avatars
 * with names. The list comes from newInstance, held in a field until the view exists, or otherwise
 * from the ViewModel. refreshDataAndUI stores it in the ViewModel and sets a new adapter over it.
 * The adapter picks each row's view type from the runtime class of its element. Taps on a
 * contributor in either form go through a permission check before a member detail screen opens
 * with the event id and name taken from the arguments.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.imageview.ShapeableImageView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class BilateralContributorsFragment : Fragment() {

    /**
     * Set only by newInstance, so a fragment that the system recreates without newInstance has
     * null here and uses the list kept in the ViewModel instead.
     */
    private var indexedContributorsForInit: ArrayList<Any>? = null;

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.base_list_fragment_wrap_height, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Prefers the list handed to newInstance. When it is null, the list kept in the ViewModel
        // scoped to this fragment is used.
        refreshDataAndUI(indexedContributorsForInit ?: ViewModelProvider(this).get(BilateralContainerViewModel::class.java).indexedContributors)
    }

    /**
     * Stores the list in the ViewModel before touching views, so it is kept even when the view is
     * null and every findViewById call below is skipped.
     */
    fun refreshDataAndUI(contributors: ArrayList<Any>?) {
        val viewModel = ViewModelProvider(this).get(BilateralContainerViewModel::class.java)
        viewModel.indexedContributors = contributors
        // The built-in list header is hidden because String elements in the data act as section
        // headers.
        view?.findViewById<TextView>(R.id.list_header)?.visibility = View.GONE

        view?.findViewById<RecyclerView>(R.id.list)?.apply {
            layoutManager = LinearLayoutManager(this@BilateralContributorsFragment.context)
            // Nested scrolling is turned off, so an enclosing scrolling parent scrolls this list
            // instead of the RecyclerView.
            isNestedScrollingEnabled = false
            setHasFixedSize(true)
            // A new adapter is built on every call, over the list the ViewModel holds at that
            // moment.
            adapter = object: ContributorsArrayListAdapter (viewModel.indexedContributors) {
                override fun onItemClick(contributor: Toplink.Session.Contributor) {
                    // The navigation block is handed to checkUserPermissionAndAccessFeature with
                    // the "people:access" feature, which decides whether it runs.
                    checkUserPermissionAndAccessFeature(this@BilateralContributorsFragment.context, "people:access", "User") {
                    val eventId = arguments?.getString(ARG_EVENT_ID)
                    val eventName = arguments?.getString(ARG_EVENT_NAME)
                        // The detail screen receives a Member carrying only the contributor's
                        // participant id and name.
                        val participant = Toplink.Member().apply {
                        id = contributor.participantId
                        name = contributor.participantName
                    }

                    // If the host activity is not a MainActivity, the safe cast gives null and the
                    // tap does nothing.
                    val fragment = MemberDetailFragment.newInstance(participant, eventId, eventName)
                        (activity as? MainActivity)?.showDetail(fragment, false)
                     }
                }
            }
        }
    }

    companion object {
        /**
         * Argument keys are prefixed with the fully qualified class name, e.g.
         * "com.galnotro.maa.ui.fragments.events.BilateralContributorsFragment.eventId".
         */
        private val CLASS = BilateralContributorsFragment::class.java.name
        val ARG_EVENT_ID = CLASS + ".eventId"
        val ARG_EVENT_NAME = CLASS + ".eventName"

        /**
         * The contributor list goes into the instance field and not into the arguments Bundle. The
         * event id and name go into the Bundle even when null.
         */
        fun newInstance(indexedArrays: ArrayList<Any>, eventId: String?, eventName: String?): BilateralContributorsFragment {
            return BilateralContributorsFragment().apply {
                indexedContributorsForInit = indexedArrays
                val args = Bundle()
                args.putString(ARG_EVENT_ID, eventId)
                args.putString(ARG_EVENT_NAME, eventName)
                arguments = args
                }
        }

        /**
         * Builds a vertical, horizontally centred column. It holds a square image, widthHeight on
         * each side with margins on all four sides, and under it the user's name in a label of the
         * same width, limited to two lines with an ellipsis at the end.
         */
        protected fun getUserImageViewAndName(context: Context, user: Toplink.Session.Contributor, widthHeight: Int, margins: Int): View {
            var params = LinearLayout.LayoutParams(widthHeight, widthHeight)
            params.setMargins(margins, margins, margins, margins)
            val imageView = ShapeableImageView(context).apply {
                layoutParams = params
                ImageUtils.loadImage(this, user.photoURL, R.drawable.john_doe, R.drawable.john_doe)
            }


            var linearLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            val linearLayoutImageName = LinearLayout(context).apply {
                layoutParams = linearLayoutParams
                orientation = LinearLayout.VERTICAL
                addView(imageView)
                gravity = Gravity.CENTER_HORIZONTAL
            }

            // params is reused for the label, with the image's width but wrap-content height, so
            // the name lines up under the avatar.
            params = LinearLayout.LayoutParams(widthHeight, LinearLayout.LayoutParams.WRAP_CONTENT)

            val textview = TextView(context).apply {
                layoutParams = params
                gravity = Gravity.CENTER_HORIZONTAL
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(context.resources.getColor(R.color.dark_gray))
                text = user.name
            }

            linearLayoutImageName.addView(textview)
            return linearLayoutImageName
        }
    }

    /**
     * Each element of data decides its own row type. A null list shows no rows, and the subclass
     * decides what a contributor tap does.
     */
    private abstract class ContributorsArrayListAdapter(private val data: ArrayList<Any>?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        }

        class ContributorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var avatar: ImageView = itemView.findViewById(R.id.participant_list_avatar)
            var name: TextView = itemView.findViewById(R.id.participant_list_name)
            var organization: TextView = itemView.findViewById(R.id.participant_list_organization)
            var position: TextView = itemView.findViewById(R.id.participant_list_position)
            var type: TextView = itemView.findViewById(R.id.participant_list_contribution_type)
        }

        class InPresenceOfViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            var container: LinearLayout = itemView.findViewById(R.id.in_presence_of_container)
        }

        companion object{
            /**
             * These values come from getItemViewType, which returns -1 for an element of any other
             * class.
             */
            const val TYPE_CONTRIBUTOR = 0
            const val TYPE_ITEM_HEADER = 1
            const val TYPE_ITEMS_IN_PRESENCE_OF = 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_CONTRIBUTOR -> {
                    val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.participant_list_item, parent, false)
                    ContributorViewHolder(v)
                }

                TYPE_ITEMS_IN_PRESENCE_OF -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.bilateral_horizontal_in_presence_of_container, parent, false)
                    InPresenceOfViewHolder(v)
                }
                else -> {
                    val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.event_programme_date_list_item, parent, false)
                    HeaderViewHolder(v)
                }
            }
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            when(getItemViewType(position)) {
                TYPE_CONTRIBUTOR -> {
                    val holder = h as ContributorViewHolder
                    val contributor = data?.get(position) as Toplink.Session.Contributor?
                    ImageUtils.loadImage(holder.avatar, contributor?.photoURL, R.drawable.john_doe, R.drawable.john_doe)
                    holder.name.text = contributor?.participantName
                    holder.organization.text = contributor?.organizationName
                    holder.position.text = contributor?.position
                    // The contribution-type label is always hidden in this list.
                    holder.type.visibility = View.GONE
                    // The click hands back the contributor bound to this position.
                    if (contributor != null) holder.itemView.setOnClickListener {
                        onItemClick(contributor)
                    }
                }
                TYPE_ITEM_HEADER -> {
                    // The root view of the header layout is cast to TextView and receives the
                    // string directly.
                    val title = data?.get(position) as String?
                    (h.itemView as TextView).text = title
                    (h.itemView as TextView).setTextColor(App.instance.resources.getColor(R.color.gray_list_item_title))
                }

                TYPE_ITEMS_IN_PRESENCE_OF -> {
                    val holder = h as InPresenceOfViewHolder
                    // getItemViewType only checks for ArrayList<*>, so the elements are taken to
                    // be contributors through an unchecked cast.
                    val participants = data?.get(position) as ArrayList<Toplink.Session.Contributor>?
                    val width = App.instance.resources.getDimension(R.dimen.in_presence_of_contributors_size).toInt()
                    val margins = App.instance.resources.getDimension(R.dimen.standard_padding).toInt()
                    // Held views are recycled, so the previous row's avatars are cleared first.
                    // Without this, avatars from earlier rows would pile up.
                    holder.container.removeAllViews()
                    // Each avatar column gets its own click listener, so a tap opens that specific
                    // participant.
                    participants?.forEach { user ->
                        val userImageViewAndName = getUserImageViewAndName(holder.container.context, user, width, margins)
                        userImageViewAndName.setOnClickListener{
                            onItemClick(user)
                        }
                        holder.container.addView(userImageViewAndName)
                    }
                }

                else -> {}
            }
        }

        protected abstract fun onItemClick(contributor: Toplink.Session.Contributor)

        override fun getItemCount(): Int {
            // A null list gives zero rows.
            return data?.size ?: 0
        }

        /**
         * Example: ["Speakers", contributorA, arrayListOf(contributorB, contributorC)] gives view
         * types 1, 0 and 2 in that order.
         */
        override fun getItemViewType(position: Int): Int {
            return when (data?.get(position)) {
                is String -> TYPE_ITEM_HEADER
                is Toplink.Session.Contributor -> TYPE_CONTRIBUTOR
                is ArrayList<*> -> TYPE_ITEMS_IN_PRESENCE_OF
                else -> -1
            }
        }

    }
}
