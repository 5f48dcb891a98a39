/*
 * Shows a sectioned list of places the user can post to, then hands the chosen one back to
 * whichever fragment set itself as target. The cached Toplink.WhereToPostObjects list is shown
 * first. If that cache is older than 15 minutes, it is refetched through loaderViewModel and
 * redisplayed. setupAdapter flattens the objects into header rows followed by their items.
 * WhereToPostAdapter maps each row's type string to a view type, layout and binding. A tap pops
 * the back stack and calls the target fragment's onActivityResult with the id, type and name; no
 * result is delivered if no target fragment is set.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.LoaderViewModel
import java.util.Date

class WhereToPostFragment: Fragment(){
    /**
     * Set in onViewCreated; the server refresh runs through its executeAsync, and the result is
     * brought back to the main thread with runOnUiThread.
     */
    private var loaderViewModel: LoaderViewModel? = null

    companion object {
        fun newInstance(): WhereToPostFragment {
            val fragment = WhereToPostFragment()
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = R.layout.where_to_post_list
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(layout, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView: RecyclerView = view.findViewById(R.id.communities_list)
        recyclerView.layoutManager = LinearLayoutManager(this.context)

        loaderViewModel = ViewModelProvider(this).get(LoaderViewModel::class.java)

        // The cached objects are shown right away, so the list is not empty while a refresh runs.
        Toplink.WhereToPostObjects.load()
        setupAdapter(Toplink.WhereToPostObjects.all)

        val lastUpdateTime = Toplink.WhereToPostObjects.lastUpdateTime
        // 15*60*1000 is 900,000 ms, or 15 minutes. A cache updated 10 minutes ago skips the
        // network call and keeps the cached list. A lastUpdateTime of 0 always triggers a refresh.
        if (Date().time - lastUpdateTime > 15*60*1000) {
            loaderViewModel?.executeAsync {
                try {
                    val all = ToplinkServiceManager.instance.getObjectsWhereICanPost()

                    // The new objects are stored before they are shown, so later loads of the
                    // cache reuse them.
                    Toplink.WhereToPostObjects.set(all)

                    // Adapters must be set on the main thread. activity is null once the fragment
                    // is detached, and then the update is dropped.
                    activity?.runOnUiThread {
                        setupAdapter(all)
                    }
                } catch (error: Throwable) {
                    // A failed refresh is only logged, and the cached list stays on screen.
                    Utils.printStackTrace(error)
                }
            }
        }

    }

    /**
     * Builds one flat list with a header row before each group of same-typed objects. For example,
     * [community A, topic B, community C] becomes [Header "Communities", A, C, Header "Topics",
     * B], though section order follows HashMap iteration and is not fixed. Null entries and
     * entries without a type are dropped, and a null array gives an empty list.
     */
    private fun setupAdapter(all: Array<out Toplink.EngagementsMineResponse?>?) {
        val list = ArrayList<Toplink.EngagementsMineResponse>()

        val sections = HashMap<String, String>()

        // Find all section names
        for (object_ in all ?: emptyArray()) {
            if (object_?.getType() == null) continue

            // Using the type as both key and value keeps one entry per distinct type.
            sections[object_.getType()!!] = object_.getType()!!
        }
        // Unique section names
        val uniqueSections = sections.values

        // Go through each section
        for (section in uniqueSections) {
            // Get all objects for that section
            val objects = ArrayList<Toplink.EngagementsMineResponse>()
            for (object_ in all ?: emptyArray()) {
                // Objects keep their original order within their section.
                if (object_?.getType() == null || object_.getType() != section) continue

                objects.add(object_)
            }

            // Don't show empty section
            if (objects.isEmpty()) continue

            // Create section header
            val header = Toplink.EngagementsMineResponse()
            // "Header" matches none of the strings in getItemViewType, so the row falls through to
            // TYPE_SECTION_HEADER.
            header.setType("Header") // Used as RecyclerView item type
            // Any type not listed here gets an empty header title, but its objects are still added
            // below it.
            header.stringUsedInListHeader = when (section) {
                "community" -> {
                    "Communities"
                }
                "project" -> {
                    "Projects"
                }
                "event" -> {
                    "Events"
                }
                "topic" -> {
                    "Topics"
                }
                "session" -> {
                    "Sessions"
                }
                else -> {
                    ""
                }
            }
            // Add section header
            list.add(header)

            // Add objects
            list.addAll(objects)
        }

        // Picking an item returns it to the target fragment
        val adapter = object : WhereToPostAdapter(list) {
            // objectType is the adapter's view type. Both community and group rows go back as
            // "community", and section headers map to null, so tapping a header does nothing.
            override fun onItemClick(object_: Toplink.Object, objectType: Int) {
                val type = when (objectType) {
                    TYPE_ITEM_COMMUNITY, TYPE_ITEM_GROUP -> {
                        "community"
                    }
                    TYPE_ITEM_TOPIC -> {
                        "topic"
                    }
                    TYPE_ITEM_EVENT -> {
                        "event"
                    }
                    TYPE_ITEM_SESSION -> {
                        "session"
                    }
                    TYPE_ITEM_PROJECT -> {
                        "project"
                    }
                    else -> {
                        null
                    }
                }

                if (type != null) {
                    // The picker is removed from the back stack before the result is delivered to
                    // the target.
                    this@WhereToPostFragment.activity?.supportFragmentManager?.popBackStack()

                    val intent = Intent()
                    intent.putExtra(ToplinkBaseComposer.ARG_WHERE_TO_POST_ID, object_.id)
                    intent.putExtra(ToplinkBaseComposer.ARG_WHERE_TO_POST_TYPE, type)
                    intent.putExtra(ToplinkBaseComposer.ARG_WHERE_TO_POST_NAME, object_.name)
                    // The result code is always 0; the request code tells the target which picker
                    // answered.
                    this@WhereToPostFragment.targetFragment?.onActivityResult(RequestCode.CHOOSE_WHERE_TO_POST, 0, intent)
                }
            }
        }

        // Attach the adapter to the list
        val recyclerView = view?.findViewById<RecyclerView>(R.id.communities_list)
        // view is null after the fragment's view is destroyed, for example when a refresh finishes
        // late; the adapter is then not attached.
        recyclerView?.adapter = adapter
    }

    /**
     * Subclasses supply onItemClick. Rows are read from data, the list passed to the base adapter.
     */
    abstract class WhereToPostAdapter(list: ArrayList<Toplink.EngagementsMineResponse>)
        : RecyclerViewArrayListAdapter<Toplink.EngagementsMineResponse, RecyclerView.ViewHolder>(list) {
        companion object {
            /**
             * These are RecyclerView view types. 0 also covers every row whose type string is not
             * recognised.
             */
            const val TYPE_SECTION_HEADER = 0
            const val TYPE_ITEM_COMMUNITY = 1
            const val TYPE_ITEM_GROUP     = 2
            const val TYPE_ITEM_TOPIC     = 3
            const val TYPE_ITEM_EVENT     = 4
            const val TYPE_ITEM_SESSION   = 5
            const val TYPE_ITEM_PROJECT   = 6
        }

        /**
         * The five plain item types share one layout and subgroups have their own. Every other
         * value, including TYPE_SECTION_HEADER, gets the header layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_ITEM_COMMUNITY, TYPE_ITEM_TOPIC, TYPE_ITEM_EVENT, TYPE_ITEM_SESSION, TYPE_ITEM_PROJECT -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.where_to_post_list_item, parent, false)
                    ItemViewHolder(view)
                }

                TYPE_ITEM_GROUP -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.where_to_post_group_list_item, parent, false)
                    GroupViewHolder(view)
                }

                else -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.where_to_post_header_list_item, parent, false)
                    HeaderViewHolder(view)
                }
            }
        }

        /**
         * issubgroup is compared with true because it is nullable; both null and false give
         * TYPE_ITEM_COMMUNITY.
         */
        override fun getItemViewType(position: Int): Int {
            val item = data?.get(position)

            return when (item?.getType()) {
                "community" -> {
                    if (item.issubgroup == true)
                        TYPE_ITEM_GROUP
                    else
                        TYPE_ITEM_COMMUNITY
                }
                "topic" -> {
                    TYPE_ITEM_TOPIC
                }
                "event" -> {
                    TYPE_ITEM_EVENT
                }
                "session" -> {
                    TYPE_ITEM_SESSION
                }
                "project" -> {
                    TYPE_ITEM_PROJECT
                }
                else -> {
                    TYPE_SECTION_HEADER
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = data?.get(position)

            // The type is recomputed from the same data, so each cast below matches the holder
            // that onCreateViewHolder created for this position.
            val type = getItemViewType(position)
            when (type) {
                TYPE_SECTION_HEADER -> {
                    val titleView = (holder as HeaderViewHolder).title
                    titleView.text = item?.stringUsedInListHeader
                }

                TYPE_ITEM_COMMUNITY -> {
                    val itemViewHolder = holder as ItemViewHolder
                    ImageUtils.loadImage(itemViewHolder.image, item?.image_url, R.drawable.community_placeholder, R.drawable.community_placeholder)
                    itemViewHolder.title.text = item?.name
                }

                TYPE_ITEM_GROUP -> {
                    val itemViewHolder = holder as GroupViewHolder
                    itemViewHolder.title.text = item?.name
                    // Shows the first system label, or "None" for an empty list. If system_labels
                    // is null, the text is cleared.
                    itemViewHolder.label.text =
                        item?.system_labels?.let { labels ->
                            if (labels.lastIndex >= 0)
                                labels[0]
                            else
                                "None"
                        }
                }

                TYPE_ITEM_TOPIC -> {
                    val itemViewHolder = holder as ItemViewHolder
                    ImageUtils.loadImage(itemViewHolder.image, item?.image_url, R.drawable.insight_placeholder, R.drawable.insight_placeholder)
                    itemViewHolder.title.text = item?.name
                    // Topic, event and session rows hide the label. Community and project rows
                    // leave its visibility unchanged.
                    itemViewHolder.label.visibility = View.GONE
                }

                TYPE_ITEM_EVENT -> {
                    val itemViewHolder = holder as ItemViewHolder
                    ImageUtils.loadImage(itemViewHolder.image, item?.image_url, R.drawable.event_placeholder, R.drawable.event_placeholder)
                    itemViewHolder.title.text = item?.name
                    itemViewHolder.label.visibility = View.GONE
                }

                TYPE_ITEM_SESSION -> {
                    val itemViewHolder = holder as ItemViewHolder
                    ImageUtils.loadImage(itemViewHolder.image, item?.image_url, R.drawable.tl_session_placeholder, R.drawable.tl_session_placeholder)
                    itemViewHolder.title.text = item?.name
                    itemViewHolder.label.visibility = View.GONE
                }

                TYPE_ITEM_PROJECT -> {
                    val itemViewHolder = holder as ItemViewHolder
                    ImageUtils.loadImage(itemViewHolder.image, item?.image_url, R.drawable.project_placeholder, R.drawable.project_placeholder)
                    itemViewHolder.title.text = item?.name
                }
            }

            if (item != null) {
                // A listener is set on every non-null row, headers included. The fragment's
                // onItemClick ignores header taps.
                holder.itemView.setOnClickListener {
                    onItemClick(item as Toplink.Object, type)
                }
            }
        }

        protected abstract fun onItemClick(object_: Toplink.Object, objectType: Int)

        /**
         * Looks up the title view once per holder rather than on every bind.
         */
        class HeaderViewHolder(itemView: View)
            : RecyclerView.ViewHolder(itemView) {
            var title: TextView = itemView.findViewById(R.id.title)
        }

        /**
         * Subgroup rows have a title and a label but no image.
         */
        class GroupViewHolder(itemView: View)
            : RecyclerView.ViewHolder(itemView) {
            var title: TextView = itemView.findViewById(R.id.title)
            var label: TextView = itemView.findViewById(R.id.label)
        }

        /**
         * Used by all five plain item types; only some of them hide label.
         */
        class ItemViewHolder(itemView: View)
            : RecyclerView.ViewHolder(itemView) {
            var image: ShapeableImageView = itemView.findViewById(R.id.image)
            var title: TextView           = itemView.findViewById(R.id.title)
            var label: TextView           = itemView.findViewById(R.id.label)
        }
    }

}
