/*
 * Shows a list of Toplink objects (communities, projects and topics) in a RecyclerView and lets a
 * search string narrow it. The full list is kept in mData, while counts, view types and binding
 * all read mFilteredData, which the Filter replaces in publishResults. Two sentinel objects in the
 * list stand for a loading row and a "no content" row, and getItemViewType tells them apart by
 * identity. Subclasses supply the click handler for each object kind.
 */
package com.galnotro.maa.ui.fragments.base

import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.toplink.Toplink
import java.util.Locale

/**
 * Base adapter for displaying different [com.galnotro.maa.data.toplink.Toplink] object type feeds
 */
abstract class ToplinkObjectsAdapter(private var mData: ArrayList<Toplink.Object>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * Last query published by the filter; it is used to highlight matches in titles and is applied
     * again by setData.
     */
    private var filterStr: CharSequence? = null
    /**
     * List actually displayed. It starts as the same list as mData and is replaced in
     * publishResults; null means zero rows.
     */
    private var mFilteredData: ArrayList<Toplink.Object>?

    init {
        mFilteredData = mData
    }

    override fun getItemCount(): Int {
        return if (mFilteredData != null) mFilteredData!!.size else 0
    }

    override fun getItemViewType(position: Int): Int {
        // The sentinels are compared with ===, so only those exact instances get the special view
        // types, and every other object is a normal item.
        val data: Toplink.Object = getData()!![position]
        return if (data === Toplink.Community.EMPTY_CONTENT) {
            TYPE_EMPTY_CONTENT
        } else if (data === Toplink.Community.PROGRESS) {
            TYPE_PROGRESS
        } else {
            TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder? = null
        // Any view type other than TYPE_ITEM and TYPE_PROGRESS falls through to the empty-content
        // layout.
        when (viewType) {
            TYPE_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.subcommunity_list_item, parent, false)
                holder = ToplinkObjectViewHolder(view)
            }
            TYPE_PROGRESS -> {
                val progress = LayoutInflater.from(parent.context)
                    .inflate(R.layout.progress, parent, false)
                holder = ProgressViewHolder(progress)
            }
            else -> {
                val emptyView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.empty_feed_view, parent, false)
                emptyView.visibility = View.VISIBLE
                holder = EmptyContentViewHolder(emptyView)
            }
        }
        return holder!!
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        val data: Toplink.Object = getData()!![position]
        if (h is ToplinkObjectViewHolder) {
            val holder = h
            val context = holder.subtitle.context
            // These stay null for object kinds other than the three handled below, so such a row
            // gets a null thumbnail URL and an empty subtitle.
            var thumbUrl: String? = null
            var name: String? = null
            var description: String? = null
            if (data is Toplink.Community) {
                thumbUrl = data.image_url_lowmem
                val labels = data.labels
                // A group with at least one label shows its first label as the type; otherwise the
                // row is labelled as a community.
                val type = if (data.isGroup && labels != null && labels.size != 0) {
                    data.labels?.getOrNull(0)
                } else {
                    context.getString(R.string.community)
                }
                // Example: a public group labelled Club with one member and no open feed gives
                // Club, separator, 1 Member, separator, Open. open_feed is checked first, so an
                // open-feed community never shows Open.
                name =
                    type + " \u0387 " + data.number_of_members + (if (data.number_of_members == 1) " Member" else " Members") + (if (data.open_feed) " \u0387 " + context.getString(
                        R.string.open_feed
                    ) else if (data.isPublic) " \u0387 Open" else "")
                description = data.description
            } else if (data is Toplink.Project) {
                thumbUrl = data.photoUrlToLoadIfAny
                name =
                    (context.getString(R.string.initiative) + " \u0387 " + data.membersCount + " "
                            + if (data.membersCount == 1)
                        " Member"
                    else
                        " Members")
                description = data.executiveSummary
            } else if (data is Toplink.Topic) {
                thumbUrl = data.image_url_lowmem
                name = context.getString(R.string.insight_area)
                description = data.description
            }
            ImageUtils.loadImage(
                holder.avatar,
                thumbUrl,
                R.drawable.placeholder_background_image,
                R.drawable.placeholder_background_image,
                ImageUtils.Transformation.ROUNDED_CORNERS,
                25f
            )
            // Highlights the current filter text inside the name; when the helper returns null,
            // the plain name is shown.
            val spannableStr =
                Utils.getSpannableStringForTextIfHighlightIsFound(
                    data.name,
                    filterStr, R.color.main_blue
                )
            holder.title.text = spannableStr ?: data.name
            holder.subtitle.text = name
            // Html.fromHtml followed by toString drops the markup and keeps only the text. A null
            // description clears the view, because recycled holders still show the previous row's
            // text.
            if (description != null) {
                holder.description.text = Html.fromHtml(description).toString()
            } else {
                holder.description.text = null
            }
        } else if (h is ProgressViewHolder) {
            h.progressBar.setIndeterminate(true)
        } else {
            val holder = h as EmptyContentViewHolder
            holder.textView.setText(R.string.no_content_do_display)
        }
        // Every row type gets this listener, but only Community, Project and Topic data reach a
        // handler. Clicks on any other data do nothing.
        h.itemView.setOnClickListener { view ->
            if (data is Toplink.Community) {
                onCommunityClick(data)
            } else if (data is Toplink.Project) {
                onProjectClick(data)
            } else if (data is Toplink.Topic) {
                onTopicClick(data)
            }
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                // With no source list the results carry null values, which publishResults stores,
                // so the adapter shows zero rows.
                if (mData == null) {
                    return FilterResults()
                }
                var filteredList: ArrayList<Toplink.Object>?
                if (TextUtils.isEmpty(charSequence)) {
                    // An empty query shows the source list itself, not a copy.
                    filteredList = mData
                } else {
                    filteredList = ArrayList<Toplink.Object>()
                    for (community: Toplink.Object in mData!!) {
                        val name: String? = community.name
                        // Case-insensitive substring match in the default locale, so the query
                        // "ART" keeps "Smart City". The PROGRESS sentinel is always kept, so a
                        // loading row survives filtering.
                        if ((name != null && name.lowercase(Locale.getDefault())
                                .contains(charSequence.toString().lowercase(Locale.getDefault())))
                            || community === Toplink.Community.PROGRESS
                        ) {
                            filteredList.add(community)
                        }
                    }
                }
                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // performFiltering sets values only to an ArrayList of Toplink objects or leaves
                // it null, which is what makes this cast hold.
                mFilteredData = filterResults?.values as ArrayList<Toplink.Object>?
                filterStr = charSequence
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Indexes the displayed list; a position outside it throws instead of returning null.
     */
    fun getItem(position: Int): Toplink.Object? {
        return if (mFilteredData != null) mFilteredData!![position] else null
    }

    fun getData(): ArrayList<Toplink.Object>? {
        return mFilteredData
    }

    /**
     * Replaces the source list and runs the filter again with the last query. The displayed list
     * changes only once publishResults runs.
     */
    fun setData(data: ArrayList<Toplink.Object>?) {
        this.mData = data
        // A null list becomes empty, and an empty list gets the EMPTY_CONTENT sentinel added to
        // it, which changes the caller's list, so a placeholder row appears instead of nothing.
        if (data == null) {
            this.mData = ArrayList()
        }
        if (this.mData != null && this.mData!!.size == 0) {
            this.mData?.add(Toplink.Community.EMPTY_CONTENT)
        }
        filter?.filter(filterStr)
    }

    protected abstract fun onCommunityClick(community: Toplink.Community)
    protected abstract fun onProjectClick(project: Toplink.Project)
    protected abstract fun onTopicClick(topic: Toplink.Topic)

    /**
     * Row holder for the subcommunity_list_item layout. The avatar clips to its outline, so loaded
     * images follow its shape.
     */
    class ToplinkObjectViewHolder(itemView: View) :
        BaseCommunitiesAdapter.CommunityViewHolder(itemView) {
        var avatar: ImageView
        var title: TextView
        var subtitle: TextView
        var description: TextView

        init {
            avatar = itemView.findViewById(R.id.community_avatar)
            avatar.setClipToOutline(true)
            title = itemView.findViewById(R.id.community_title)
            subtitle = itemView.findViewById(R.id.community_subtitle)
            description = itemView.findViewById(R.id.community_description)
        }
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private const val TYPE_EMPTY_CONTENT = 0
        private const val TYPE_PROGRESS = 1
        private const val TYPE_ITEM = 2
    }
}
