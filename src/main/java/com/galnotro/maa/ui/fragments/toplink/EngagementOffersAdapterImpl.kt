/*
 * Adapts project engagement offers for the project details screen. Offer taps go to the owning
 * ProjectDetailsFragment. Pending items get a 12dp elevation and a 4dp margin, converted to pixels
 * with the activity's display metrics. The view type of each entry depends on whether it equals
 * the NO_PENDING_OFFERS entry.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.util.DisplayMetrics
import android.util.TypedValue

import com.galnotro.maa.data.toplink.Toplink

import java.util.ArrayList

class EngagementOffersAdapterImpl(private val suitableOffers: ArrayList<Toplink.ProjectEngagement>,
                                   private val fragment: ProjectDetailsFragment
) : ProjectEngagementOffersAdapter(suitableOffers) {
    override fun onProjectEngagementOfferClick(projectEngagementOffer: Toplink.ProjectEngagement) {
        fragment.onProjectEngagementOfferClick(projectEngagementOffer)
    }
    override fun onReviewOfferClick(projectEngagementOffer: Toplink.ProjectEngagement) {

    }
    override fun getElevationAndMarginForPendingItemView(): Pair<Float, Int> {
        val displayMetrics = DisplayMetrics()
        // If the fragment has no activity, the metrics are never filled in, and both conversions
        // below use an unpopulated DisplayMetrics.
        fragment.activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val elevationData = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12f,
                displayMetrics
        )
        // The pixel margin is cut down to an Int, so at a density of 2.625 the 4dp margin becomes
        // 10.5 and then 10.
        val marginData = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                4f,
                displayMetrics
        ).toInt()
        return Pair(elevationData, marginData)
    }
    override fun getItemViewType(position: Int): Int {
        val offer = data?.get(position)
        // The NO_PENDING_OFFERS entry gets its own layout type, and every other offer uses the
        // small-size type.
        return if (offer == Toplink.ProjectEngagement.NO_PENDING_OFFERS) {
            TYPE_PROJECT_ENGAGEMENT_OFFER_NO_PENDING_OFFERS
        } else {
            TYPE_PROJECT_ENGAGEMENT_OFFER_SMALL_SIZE
        }
    }
}
