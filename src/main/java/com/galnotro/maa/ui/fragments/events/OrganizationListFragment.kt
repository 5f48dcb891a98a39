/*
 * Shows a paged list of organizations from the events service and opens a swipeable detail view
 * when a row is tapped. The screen supplies its view model, adapter and page loader to
 * ObjectListFragment. The adapter shows each organization's thumbnail, name and location. A tap
 * passes a permission check before the detail view opens. The detail view receives the tapped id
 * plus the ids and names of every loaded organization, so it can page across the whole list in the
 * same order.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink.Organization
import com.galnotro.maa.ui.MainActivity

class OrganizationListFragment : ObjectListFragment<Organization>() {

    override fun getViewModel(): OrganizationViewModel =
        ViewModelProvider(this).get(OrganizationViewModel::class.java)

    override fun initAdapter(data: ArrayList<Organization>): OrganizationsAdapter {
        return OrganizationsAdapter(data)
    }

    /**
     * Fetches the page of organizations that starts at the given offset. The result may be null,
     * and ObjectListFragment decides what happens then.
     */
    override fun loadObjects(offset: Int): ArrayList<Organization>? {
        return EventsServiceManager.instance.searchOrganizations(offset)
    }

    /**
     * Looks up the three row views once per inflated row, so binding a recycled row needs no
     * further searches.
     */
    class OrganizationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val image: ImageView = itemView.findViewById(R.id.organization_list_image)
        val name: TextView = itemView.findViewById(R.id.organization_list_name)
        val country: TextView = itemView.findViewById(R.id.organization_list_country)
    }

    class OrganizationViewModel : ObjectViewModel<Organization>()

    class OrganizationsAdapter(data: ArrayList<Organization>) : ObjectsAdapter<Organization, OrganizationViewHolder>(data) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrganizationViewHolder {
            // attachToRoot is false because RecyclerView adds the row to its parent itself.
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.new_organization_list_item, parent, false)
            return OrganizationViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: OrganizationViewHolder, position: Int) {
            if (data != null) {
                // getOrNull leaves the row unbound when the position is beyond the current list
                // instead of throwing.
                data?.getOrNull(position)?.let {
                    ImageUtils.loadImage(holder.image, it.thumbnailUrl, R.drawable.organization_placeholder, R.drawable.organization_placeholder)
                    holder.name.text = it.name

                    // Builds the location text from whichever parts exist: "Lyon" and "France"
                    // give "Lyon, France", a country alone gives "France", a city alone gives the
                    // city, and neither gives null, which empties the view.
                    var locationText: String?
                    if (it.city != null && it.country != null) {
                        locationText = it.city + ", " + it.country
                    } else {
                        locationText = it.country ?: it.city
                    }
                    holder.country.text = locationText

                    holder.itemView.setOnClickListener { view ->
                        val activity = view.context as MainActivity? ?: return@setOnClickListener

                        with(activity as Context) {
                            // The detail view opens only from this callback, so a user without the
                            // "organizations:access" permission never reaches it.
                            checkUserPermissionAndAccessFeature("organizations:access", "Organisation") {
                                // Inside the mapTo lambdas, "it" means each list element, while
                                // the first argument is the tapped organization's id. Tapping the
                                // third of 20 loaded rows passes that id together with two
                                // 20-entry lists.
                                val fragment = OrganizationPagerDetailFragment.newInstance(
                                    it.id,
                                    data?.mapTo(ArrayList()) { it.id },
                                    data?.mapTo(ArrayList()) { it.name })
                                activity.showDetail(fragment, false)
                            }
                        }
                    }
                }
            }
        }
    }
}
