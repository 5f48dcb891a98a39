/*
 * Shows the members who liked a point, restoring them from saved state or the arguments, or
 * fetching them through a background load keyed by the point id. The point id comes in through
 * newInstance, and onViewCreated restores a cached list with loadArguments. It starts the loader
 * only when nothing was restored. Results arrive in onDataFinishedLoaded and are stored in
 * listOfLikes, whose setter writes them back to the arguments as JSON so a recreated fragment can
 * skip the load. LikesAdapter draws the rows, and a tap opens the member detail behind a
 * permission check.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.LoaderFragmentInterface
import com.galnotro.maa.ui.fragments.base.LoaderViewModel
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment
import com.galnotro.maa.ui.widgets.RoundedCornersImageView

class TLLikesListFragment : Fragment(), LoaderFragmentInterface {

    /**
     * Set in onViewCreated and null before then, so every access goes through a safe call.
     */
    internal var list: RecyclerView? = null

    protected var mLoaderViewModel: LoaderViewModel? = null

    override var loaderViewModel: LoaderViewModel?
        get() = mLoaderViewModel
        set(value) {
            mLoaderViewModel = value
        }

    /**
     * Every assignment, including the one made while restoring, serializes the list into the
     * arguments bundle again.
     */
    var listOfLikes: ArrayList<Toplink.Member>? = null
        set(value) {
            field = value
            saveArgumentsToBundle(null)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.tl_likes_list, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Writing into outState as well as the arguments lets loadArguments prefer the saved state
        // when the fragment is recreated.
        saveArgumentsToBundle(outState)
    }

    /**
     * Serializes the likes to JSON under ARG_LIST_OF_LIKES. With a null bundle, the fragment's
     * arguments are used, and are created if absent. A null list writes nothing.
     */
    private fun saveArgumentsToBundle(bundle: Bundle?) {
        val listOfLikes = this.listOfLikes

        listOfLikes?.let {

            // Keyed by member id, so members with a null id are dropped and a repeated id keeps
            // one entry. For ids a, b, a the map holds a then b, with a mapped to the third
            // member, because a later put replaces the value but keeps the key's first position.
            val mapOfLikes = listOfLikes.mapNotNull { like ->
                like.id?.let { id -> id to like }
            }.toMap(LinkedHashMap())

            // Arguments are only assigned here when the fragment has none yet.
            val sendBundle = bundle ?: arguments ?: Bundle().also { arguments = it }
            sendBundle.putString(ARG_LIST_OF_LIKES, Gson().toJson(mapOfLikes))

        }
    }

    private fun loadArguments(data: Bundle?) {
        // A list that is already non-empty is never overwritten; the restore runs only while the
        // list is null or empty.
        if ((this.listOfLikes.isNullOrEmpty()) && data != null) {

            data.getString(ARG_LIST_OF_LIKES)?.let {json: String ->

                val listType = object : TypeToken<LinkedHashMap<String, Toplink.Member>>() {}.type

                // The type token asks Gson for a LinkedHashMap, so the members come back in the
                // order they were written.
                val likesMap: LinkedHashMap<String, Toplink.Member>? = Gson().fromJson(json, listType)

                // Assigning through the setter writes the same list straight back to the
                // arguments.
                likesMap?.let { likes ->
                    listOfLikes = ArrayList(likes.values)
                }
            }

        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initLoaderViewModel()

        // In an EventsActivity the toolbar is hidden; any other host is cast to AppCompatActivity
        // and given the toolbar as its action bar.
        val toolbar = view.findViewById<View>(R.id.main_toolbar) as Toolbar
        if (activity is EventsActivity) {
            toolbar.visibility = View.GONE
        } else {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
        }

        // Saved state wins over arguments, and both hold the list under the same key.
        loadArguments(savedInstanceState ?: arguments)

        list = view.findViewById<View>(R.id.likes_list) as RecyclerView
        val linearLayoutManager = LinearLayoutManager(context)
        list?.layoutManager = linearLayoutManager

        // Only null triggers a load, so a restored empty list is shown as it is, without fetching.
        if (this.listOfLikes == null) restartGetLikesLoader()

        // The adapter starts with whatever list exists at this point, possibly null; a later load
        // hands it the new list through setData.
        list?.adapter = object : LikesAdapter(listOfLikes) {
            override fun onItemClick(member: Toplink.Member) {
                // The detail screen opens from the callback given to the permission check, and
                // only when the host is a MainActivity.
                checkUserPermissionAndAccessFeature(activity, "people:access", "User") {
                    val fragment = MemberDetailFragment.newInstance(member)
                    (activity as? MainActivity)?.showDetail(fragment, false)
                }
            }
        }
    }

    @Throws(ConnectionException::class)
    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {

        // Without a point id in the loader args, the result is a STATUS_ERROR payload with no
        // data.
        args?.getString(ARG_POINT_ID)?.let { id ->

            return LoaderPayload(LoaderPayload.STATUS_OK, ToplinkServiceManager.instance.getLikesForPointId(id,
                0))
        }

        return LoaderPayload(LoaderPayload.STATUS_ERROR)
    }

    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {

        when (payload.status) {

            LoaderPayload.STATUS_OK -> {

                // The data must be an Array of members, because the unchecked cast throws for any
                // other type.
                payload.data?.let { data: Any? ->

                    @Suppress("UNCHECKED_CAST")
                    val members = data as Array<Toplink.Member>

                    // Assigning through the setter also saves the new list into the arguments, so
                    // a recreated fragment restores it instead of loading again.
                    this.listOfLikes = ArrayList(members.asList())

                    (list?.adapter as LikesAdapter?)?.let {
                        it.setData(listOfLikes)
                        it.notifyDataSetChanged()
                    }

                }


            }

        }
    }

    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {}

    override val fragment: TLLikesListFragment get() {
        return this
    }

    private fun restartGetLikesLoader() {

        // Nothing loads when the arguments lack a point id or the loader view model is not set.
        // Only the point id is forwarded to getLoaderData.
        arguments?.getString(ARG_POINT_ID)?.let { id ->

            val args = Bundle()
            args.putString(ARG_POINT_ID, id)
            mLoaderViewModel?.let { loaderViewModel ->
                loadAsyncData(loaderViewModel, args)
            }
        }
    }

    /**
     * Abstract so that the fragment supplies the click behaviour; the rows come from the list
     * passed to the base adapter.
     */
    private abstract class LikesAdapter(data: ArrayList<Toplink.Member>?): RecyclerViewArrayListAdapter<Toplink.Member, LikesAdapter.LikesViewHolder>(data) {

        internal class LikesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var participantImage: RoundedCornersImageView
            var participantName: TextView
            var participantPosition: TextView
            var organisationName: TextView
            init {
                participantImage = itemView.findViewById(R.id.participant_list_avatar)
                participantName = itemView.findViewById(R.id.participant_list_name)
                participantPosition = itemView.findViewById(R.id.participant_list_position)
                organisationName = itemView.findViewById(R.id.participant_list_organization)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LikesViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.member_list_item, parent, false)
            return LikesViewHolder(view)
        }

        override fun onBindViewHolder(holder: LikesViewHolder, position: Int) {

            this.data?.get(position)?.let { item ->

                holder.participantName.text = item.name
                holder.participantPosition.text = item.positionTitle()
                holder.organisationName.text = item.organizationName
                ImageUtils.loadImage(holder.participantImage, item.thumbnail_url, R.drawable.john_doe, R.drawable.john_doe)

                // The listener is replaced on each bind, so a recycled row reports the member it
                // currently shows.
                holder.itemView.setOnClickListener {
                    onItemClick(item)
                }
            }
        }

        protected abstract fun onItemClick(member: Toplink.Member)
    }


    companion object {

        private val CLASS = TLLikesListFragment::class.java.name

        /**
         * Keys are prefixed with the class name so they do not clash with other entries in a
         * shared bundle.
         */
        private val ARG_LIST_OF_LIKES = "$CLASS.list_of_likes"
        private val ARG_POINT_ID = "$CLASS.pointId"

        /**
         * A null point id is stored as it is, and restartGetLikesLoader then does nothing.
         */
        fun newInstance(pointId: String?): TLLikesListFragment {

            val arguments = Bundle()

            arguments.putString(ARG_POINT_ID, pointId)

            val fragment = TLLikesListFragment()
            fragment.arguments = arguments

            return fragment
        }
    }
}
