/*
 * Binds a list of ProjectEngagement entries into four kinds of RecyclerView rows: small offer
 * rows, big offer rows, section headers, and a "no pending offers" placeholder. onCreateViewHolder
 * picks a layout and holder from the view type. onBindViewHolder reads getItemViewType(position)
 * again to fill that holder. Big rows reuse configureSmallSizeItem, because their holder extends
 * the small one, and then add pending-only details. Subclasses supply the pending row's elevation
 * and margin and handle the two click callbacks.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink.ProjectEngagement
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The adapter is abstract. A subclass must provide the elevation and margin for pending big rows
 * and react to taps on a row or on its review button.
 */
abstract class ProjectEngagementOffersAdapter(list: ArrayList<ProjectEngagement>) : RecyclerViewArrayListAdapter<ProjectEngagement, RecyclerView.ViewHolder>(list) {

    /**
     * Returns the elevation (first) and margin (second) applied to big rows whose status is
     * "Pending". The same margin is used on all four sides, and it is read fresh on each bind.
     */
    abstract protected fun getElevationAndMarginForPendingItemView(): Pair<Float, Int>

    /**
     * These integers are the view-type values passed between getItemViewType, onCreateViewHolder
     * and onBindViewHolder, so both methods must agree on them.
     */
    companion object {
        val TYPE_PROJECT_ENGAGEMENT_OFFER_SMALL_SIZE = 0
        val TYPE_PROJECT_ENGAGEMENT_OFFER_BIG_SIZE = 1
        val TYPE_PROJECT_ENGAGEMENT_OFFER_HEADER = 2
        val TYPE_PROJECT_ENGAGEMENT_OFFER_NO_PENDING_OFFERS = 3
    }

    /**
     * Small and no-pending types share the small layout and holder. Every value that is not small,
     * no-pending or big, including unknown values, falls through to the section header holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == TYPE_PROJECT_ENGAGEMENT_OFFER_SMALL_SIZE) {
            val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.project_engagement_offers_list_item_small, parent, false)
            holder = ProjectEngagementOfferViewHolderSmall(itemView)
        } else if (viewType == TYPE_PROJECT_ENGAGEMENT_OFFER_NO_PENDING_OFFERS) {
            val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.project_engagement_offers_list_item_small, parent, false)
            holder = ProjectEngagementOfferViewHolderSmall(itemView)
        } else if (viewType == TYPE_PROJECT_ENGAGEMENT_OFFER_BIG_SIZE) {
            val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.project_engagement_offers_list_item_big, parent, false)
            holder = ProjectEngagementOfferViewHolderBig(itemView)
        } else {
            val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.section_header_list_item, parent, false)
            holder = SectionHeaderViewHolder(itemView)
        }
        return holder
    }

    /**
     * Nothing is bound when data is null or the entry is null. The no-pending row therefore still
     * needs a non-null entry at its position. The cast for each branch assumes getItemViewType
     * returns the same type that created the holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val projectEngagementOffer: ProjectEngagement? = if ((data != null)) data?.get(position) else null
        if (projectEngagementOffer != null) {
            // The NO_PENDING branch below hides all four status badges and shows fixed text and an
            // icon instead of offer data.
            val itemViewType: Int = getItemViewType(position)
            if (itemViewType == TYPE_PROJECT_ENGAGEMENT_OFFER_SMALL_SIZE) {
                configureSmallSizeItem(projectEngagementOffer, (holder as ProjectEngagementOfferViewHolderSmall?)!!)
            } else if (itemViewType == TYPE_PROJECT_ENGAGEMENT_OFFER_NO_PENDING_OFFERS) {
                (holder as ProjectEngagementOfferViewHolderSmall).pendingView.visibility = View.GONE
                (holder as ProjectEngagementOfferViewHolderSmall).acceptedView.visibility = View.GONE
                (holder as ProjectEngagementOfferViewHolderSmall).declinedView.visibility = View.GONE
                (holder as ProjectEngagementOfferViewHolderSmall).forContributorView.visibility = View.GONE

                (holder as ProjectEngagementOfferViewHolderSmall).titleTextView.setText(R.string.no_pending_offers)
                (holder as ProjectEngagementOfferViewHolderSmall).subtitleTextView.setText(R.string.make_sure_set_described_initiative_needs)

                (holder as ProjectEngagementOfferViewHolderSmall).imageView.setImageResource(R.drawable.icon_no_offers)
            } else if (itemViewType == TYPE_PROJECT_ENGAGEMENT_OFFER_BIG_SIZE) {
                // The big holder extends the small one, so the shared title, subtitle, image and
                // badge setup runs first. The pending-specific views are then adjusted on top of
                // it.
                val holderBig: ProjectEngagementOfferViewHolderBig = holder as ProjectEngagementOfferViewHolderBig?
                        ?: return
                configureSmallSizeItem(projectEngagementOffer, holderBig)
                // TextUtils.equals accepts a null status, which is treated as not pending and
                // falls to the else branch.
                if (TextUtils.equals(projectEngagementOffer.status, "Pending")) {
                    holderBig.projectNeedContainer.visibility = View.VISIBLE
                    holderBig.projectNeedImage.setImageResource(ProjectNeedsAdapter.getImageResource(projectEngagementOffer.category))
                    holderBig.projectNeedCategory.setText(projectEngagementOffer.category)
                    val description = projectEngagementOffer.description
                    if (description != null) {
                        // Only the plain text of the HTML description is shown. A null description
                        // clears the text.
                        holderBig.projectNeedDescription.text = Html.fromHtml(description).toString()
                    } else {
                        holderBig.projectNeedDescription.text = ""
                    }
                    // The subclass getter is called once for elevation and four times for the
                    // margins. The margin applies equally to left, top, right and bottom.
                    holder.itemView.elevation = getElevationAndMarginForPendingItemView().first
                    val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
                    layoutParams.setMargins(getElevationAndMarginForPendingItemView().second, getElevationAndMarginForPendingItemView().second, getElevationAndMarginForPendingItemView().second, getElevationAndMarginForPendingItemView().second)
                    holder.itemView.layoutParams = layoutParams
                    // The pending badge that configureSmallSizeItem may have just shown is hidden
                    // here. The age of the offer appears in dateTextView instead.
                    holderBig.pendingView.visibility = View.GONE
                    holderBig.dateTextView.visibility = View.VISIBLE
                    try {
                        // The pattern expects an ISO-like timestamp with a numeric zone offset
                        // such as +0200. Any exception while parsing or formatting is logged, and
                        // dateTextView keeps whatever text it had before.
                        val date: Date? = SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", LocaleUtils.locale).parse(projectEngagementOffer.createdAt)
                        holderBig.dateTextView.text = date?.let { Utils.formatIntervalForEngagementOffers(System.currentTimeMillis(), it.time) }
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                    holderBig.reviewOfferButton.visibility = View.VISIBLE
                    holderBig.graySeparator.visibility = View.GONE
                } else {
                    // Views are recycled, so non-pending rows explicitly reset elevation, margins
                    // and pending-only views. Without this, a row that was once bound as pending
                    // would keep its raised look and review button.
                    holder.itemView.elevation = 0f
                    val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
                    layoutParams.setMargins(0, 0, 0, 0)
                    holder.itemView.layoutParams = layoutParams
                    holderBig.dateTextView.visibility = View.GONE
                    holderBig.reviewOfferButton.visibility = View.GONE
                    holderBig.graySeparator.visibility = View.VISIBLE
                    holderBig.projectNeedContainer.visibility = View.GONE
                }
                // The listener is attached on every bind, hidden button or not, and captures the
                // offer bound this time.
                holderBig.reviewOfferButton.setOnClickListener {
                    onReviewOfferClick(projectEngagementOffer)
                }
            } else if (itemViewType == TYPE_PROJECT_ENGAGEMENT_OFFER_HEADER) {
                // Header rows carry no count. The title comes from matching the entry against the
                // sentinel header constants using equals. If none matches, nameTv keeps its
                // previous text.
                val holderHeader: SectionHeaderViewHolder = holder as SectionHeaderViewHolder?
                        ?: return
                holderHeader.countTv.visibility = View.GONE
                if (projectEngagementOffer == ProjectEngagement.PENDING_HEADER_ENGAGEMENT) {
                    holderHeader.nameTv.setText(R.string.pending)
                } else if (projectEngagementOffer == ProjectEngagement.CONFIRMED_HEADER_ENGAGEMENT) {
                    holderHeader.nameTv.setText(R.string.confirmed)
                } else if (projectEngagementOffer == ProjectEngagement.DECLINED_HEADER_ENGAGEMENT) {
                    holderHeader.nameTv.setText(R.string.declined)
                }
            }
        }
    }

    /**
     * Fills the views shared by small and big rows. It starts with organization data. In
     * contributor mode it switches the subtitle to the country and computes a relative time. A
     * non-null account then overrides title, image and placeholder, so the order of the two checks
     * matters.
     */
    private fun configureSmallSizeItem(currentOffer: ProjectEngagement, holderSmall: ProjectEngagementOfferViewHolderSmall) {
        var title: String? = currentOffer.contributor?.organization?.name
        var subtitle: String? = currentOffer.category
        var imageUrl: String? = currentOffer.contributor?.organization?.thumbnailUrl
        var placeholderResId: Int = R.drawable.organization_placeholder
        var forContributorText: String? = null
        // In contributor mode, a successfully parsed createdAt yields forContributorText. That
        // text later replaces the status badge.
        if (currentOffer.displayModelForContributor) {
            subtitle = currentOffer.contributor?.organization?.country
            try {
                val date: Date? = SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", LocaleUtils.locale).parse(currentOffer.createdAt)
                forContributorText = date?.let { Utils.formatIntervalForEngagementOffers(System.currentTimeMillis(), it.time) }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
        // Account data wins over organization data. In contributor mode the subtitle also becomes
        // the account's organization name rather than the country.
        if (currentOffer.contributor?.account != null) {
            title = currentOffer.contributor?.account?.name
            imageUrl = currentOffer.contributor?.account?.photo_url
            placeholderResId = R.drawable.john_doe
            if (currentOffer.displayModelForContributor) {
                subtitle = currentOffer.contributor?.account?.organizationName
            }
        }
        // All four badges are hidden first because a recycled holder may still show one from an
        // earlier item.
        holderSmall.declinedView.visibility = View.GONE
        holderSmall.acceptedView.visibility = View.GONE
        holderSmall.pendingView.visibility = View.GONE
        holderSmall.forContributorView.visibility = View.GONE

        // At most one badge ends up visible. Either the contributor time text is shown, or the
        // badge matching the exact status string is shown. If contributor-mode parsing failed,
        // forContributorText is null and this falls back to the status badge. An unknown or null
        // status leaves every badge hidden.
        if (forContributorText != null) {
            holderSmall.forContributorView.visibility = View.VISIBLE
            holderSmall.forContributorView.text = forContributorText
        } else {
            when (currentOffer.status) {
                "Confirmed" -> holderSmall.acceptedView.visibility = View.VISIBLE
                "Pending" -> holderSmall.pendingView.visibility = View.VISIBLE
                "Declined" -> holderSmall.declinedView.visibility = View.VISIBLE
            }
        }
        holderSmall.titleTextView.text = title
        holderSmall.subtitleTextView.text = subtitle
        // Account photos get a circle transformation with john_doe passed for both drawable
        // arguments. Organization images get null and placeholderResId, which is still
        // organization_placeholder in this branch because only the account case changes it.
        if (currentOffer.contributor?.account != null) {
            with(ImageUtils) { holderSmall.imageView.loadImage(imageUrl, R.drawable.john_doe, R.drawable.john_doe, ImageUtils.Transformation.CIRCLE) }
        } else {
            with(ImageUtils) { holderSmall.imageView.loadImage(imageUrl, null, placeholderResId) }
        }
        // The row listener is replaced on each bind so it reports the offer now shown.
        holderSmall.itemView.setOnClickListener { onProjectEngagementOfferClick(currentOffer) }
    }

    /**
     * Called with the bound offer when the whole small or big row is tapped.
     */
    abstract protected fun onProjectEngagementOfferClick(projectEngagementOffer: ProjectEngagement)

    /**
     * Called with the bound offer when the review button of a big row is tapped.
     */
    abstract protected fun onReviewOfferClick(projectEngagementOffer: ProjectEngagement)

    /**
     * The class is open so the big holder can inherit these lookups. Every layout it is built from
     * must contain all seven ids, and this includes the big layout.
     */
    open class ProjectEngagementOfferViewHolderSmall(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleTextView: TextView
        var imageView: AppCompatImageView
        var subtitleTextView: TextView
        var pendingView: View
        var acceptedView: View
        var declinedView: View
        var forContributorView: TextView

        init {
            titleTextView = itemView.findViewById(R.id.project_offer_title)
            imageView = itemView.findViewById(R.id.image)
            subtitleTextView = itemView.findViewById(R.id.project_offer_subtitle)
            pendingView = itemView.findViewById(R.id.pending_view)
            acceptedView = itemView.findViewById(R.id.accepted_view)
            declinedView = itemView.findViewById(R.id.declined_view)
            forContributorView = itemView.findViewById(R.id.forContributor_view)
        }
    }

    /**
     * Adds the views used only by big rows: need category, image and description, the review
     * button, the date and the separator. It looks them up at construction like the inherited
     * fields.
     */
    class ProjectEngagementOfferViewHolderBig(itemView: View) : ProjectEngagementOfferViewHolderSmall(itemView) {
        var projectNeedCategory: TextView = itemView.findViewById(R.id.project_need_category)
        var projectNeedImage: AppCompatImageView = itemView.findViewById(R.id.project_need_image)
        var projectNeedDescription: TextView = itemView.findViewById(R.id.project_need_description)
        var projectNeedContainer: ViewGroup = itemView.findViewById(R.id.project_needs_container)
        var reviewOfferButton: View = itemView.findViewById(R.id.btn_review_offer)
        var dateTextView: TextView = itemView.findViewById(R.id.date_textview)
        var graySeparator: View = itemView.findViewById(R.id.gray_separator)
    }

    /**
     * Holds the title and count views of the section header layout. The adapter hides the count
     * view on every bind.
     */
    class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameTv: TextView
        var countTv: TextView

        init {
            nameTv = itemView.findViewById(R.id.title_textview)
            countTv = itemView.findViewById(R.id.count_textview)
        }
    }
}
