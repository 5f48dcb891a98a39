/*
 * Shows an organisation's detail page inside the base top-detail layout. newInstance logs a browse
 * event and stores only the id, and onViewCreated asks the fragment-scoped OrganizationViewModel
 * for that id with two callbacks, one taking an organization object and one taking a cursor row.
 * Both callbacks turn their data into the same plain strings and pass them to setupDetail.
 * setupDetail fills the title, sector and contact fields, picks a header image from the sector
 * text and, when a top-level organisation id is given, adds a participants list as a child
 * fragment once.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.getDrawable
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.fragments.base.BaseTopDetailFragment
import com.galnotro.maa.ui.fragments.base.DetailFragment

class OrganizationDetailFragment : BaseTopDetailFragment() {

    companion object {

        /**
         * Tracking happens when the instance is built, not when it is shown; the name and origin
         * go only to the tracker and never reach the fragment.
         */
        fun newInstance(
            context: Context?,
            organizationId: String?,
            organizationName: String?,
            origin: String? = null
        ): OrganizationDetailFragment {
            Tracker.track(
                context, "Browse page",
                "page", "Organisation",
                "entityId", organizationId,
                "entityName", organizationName,
                "entityType", "Organisation",
                "origin", origin
            )
            return OrganizationDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(DetailFragment.ARG_ID, organizationId)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base layout is not attached here because the fragment framework adds the returned
        // view itself; the two inner layouts are attached straight into their containers.
        val v = inflater.inflate(R.layout.base_top_detail_fragment, container, false)

        val topContainer = v.findViewById<ViewGroup>(R.id.top_container)
        inflater.inflate(R.layout.details_title_container, topContainer, true)

        val contentContainer = v.findViewById<ViewGroup>(R.id.content_container)
        inflater.inflate(R.layout.organization_detail, contentContainer, true)

        return v

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewModelProvider(this).get(OrganizationViewModel::class.java).getOrganization(
            viewLifecycleOwner, detailId,
            { organization ->
                organization?.run {
                    // On the object path, a sector with that particular id is shown as no sector,
                    // and the last argument is null, so this path never adds a participants list.
                    setupDetail(
                        mainIndustrySector?.takeIf {
                            "a0zb0000000LSFUAA4" != it.id
                        }?.name,
                        name,
                        organizationProfile,
                        country,
                        email,
                        phone,
                        website,
                        address,
                        null
                    )
                }
            },
            { cursor ->
                if (!cursor.isClosed && cursor.moveToFirst()) {
                    // Only the first cursor row is read; a closed or empty cursor leaves the
                    // screen unfilled by this callback.
                    val organizationSector = cursor.getString(
                        cursor.getColumnIndex(
                            "organization_sector"
                        )
                    )
                    val organizationName = cursor.getString(
                        cursor.getColumnIndex(
                            "organization_name"
                        )
                    )
                    val organizationProfile = cursor.getString(
                        cursor.getColumnIndex(
                            "organization_profile"
                        )
                    )
                    val organizationCountry = cursor.getString(
                        cursor.getColumnIndex(
                            "organization_country"
                        )
                    )
                    val organizationEmail = cursor.getString(
                        cursor.getColumnIndex(
                            "organization_email"
                        )
                    )
                    val organizationPhone = cursor.getString(
                        cursor.getColumnIndex(
                            "organization_phone"
                        )
                    )
                    val organizationWebsite = cursor.getString(
                        cursor.getColumnIndex(
                            "organization_website"
                        )
                    )

                    // Address, city, zip code and PO box are joined with ", ", skipping null or
                    // empty parts: "1 Main St", "Springfield", "", null gives "1 Main St,
                    // Springfield", and all empty parts give an empty string.
                    val organizationFullAddress = arrayListOf<String?>().apply {
                        val address = cursor.getString(
                            cursor.getColumnIndex(
                                "organization_address"
                            )
                        )
                        if (!TextUtils.isEmpty(address)) add(address)

                        val city = cursor.getString(
                            cursor.getColumnIndex(
                                "organization_city"
                            )
                        )
                        if (!TextUtils.isEmpty(city)) add(city)

                        val zipCode = cursor.getString(
                            cursor.getColumnIndex(
                                "organization_zipCode"
                            )
                        )
                        if (!TextUtils.isEmpty(zipCode)) add(zipCode)

                        val poBox = cursor.getString(
                            cursor.getColumnIndex(
                                "organization_poBox"
                            )
                        )
                        if (!TextUtils.isEmpty(poBox)) add(poBox)
                    }.joinToString()
                    // The top-level organisation id is read only when the hosting activity is
                    // EventsActivity; elsewhere it is null and no participants list is added.
                    setupDetail(
                        organizationSector,
                        organizationName,
                        organizationProfile,
                        organizationCountry,
                        organizationEmail,
                        organizationPhone,
                        organizationWebsite,
                        organizationFullAddress,
                        if (activity is EventsActivity) cursor.getString(
                            cursor.getColumnIndex(
                                "organization_topLevelOrganizationId"
                            )
                        ) else null
                    )
                }
            })
    }

    private fun setupDetail(
        organizationSector: String?,
        organizationName: String?,
        organizationProfile: String?,
        organizationCountry: String?,
        organizationEmail: String?,
        organizationPhone: String?,
        organizationWebsite: String?,
        organizationFullAddress: String?,
        topLevelsOrganizationId: String?
    ) {
        subtitle1TextView?.text = organizationSector

        // The sector prefix is looked up as a drawable name; getIdentifier returns 0 when no
        // drawable has that name, and if getDrawable throws, the placeholder image is set instead.
        val headerBgImg = getHeaderBackgroundImage(organizationSector)
        val imgResId = resources.getIdentifier(headerBgImg, "drawable", context?.packageName)

        val ivBackdrop = view?.findViewById<ImageView>(R.id.backdrop)
        try {
            ivBackdrop?.setImageDrawable(getDrawable(imgResId))
        } catch (ex: Exception) {
            ivBackdrop?.setImageResource(R.drawable.organization_details_placeholder)
        }

        titleTextView?.text = organizationName
        Utils.setText(view, R.id.profile, organizationProfile)
        Utils.setText(view, R.id.country, organizationCountry)
        Utils.setText(view, R.id.email, organizationEmail)
        Utils.setText(view, R.id.phone, organizationPhone)
        Utils.setText(view, R.id.website, organizationWebsite)
        Utils.setText(view, R.id.address, organizationFullAddress)

        // The tag check keeps a single participants fragment when setupDetail runs again or when
        // the child fragment was restored after recreation.
        if (topLevelsOrganizationId != null
            && childFragmentManager.findFragmentByTag(OrganizationParticipantsFragment.TAG) == null
        ) {

            val fragment =
                OrganizationParticipantsFragment.newInstance(topLevelsOrganizationId)

            try {
                // commitAllowingStateLoss lets the transaction go through even if the data arrives
                // after the fragment's state was saved; any other failure is only logged.
                childFragmentManager.beginTransaction().add(
                    R.id.organization_participants, fragment,
                    OrganizationParticipantsFragment.TAG
                ).commitAllowingStateLoss()
            } catch (ex: Exception) {
                Utils.printStackTrace(ex)
            }
        }
    }

    /**
     * Takes the text before the first dash as a drawable name, so "energy-solar" gives "energy". A
     * null sector, a sector with no dash, or a dash at index 0 gives the placeholder name.
     */
    private fun getHeaderBackgroundImage(organizationSector: String?): String {
        val bgImg = organizationSector?.indexOf("-")?.let { sep ->
            return@let if (sep > 0) organizationSector.substring(
                0,
                sep
            ) else null
        }
        return bgImg ?: "organization_details_placeholder"
    }
}
