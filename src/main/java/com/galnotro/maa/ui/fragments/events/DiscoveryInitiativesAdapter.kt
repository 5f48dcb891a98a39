/*
 * Project adapter that narrows its initiatives by case-insensitive matching on the project name
 * and passes each list it receives back through onDataChanged. Setting either filter or
 * initiatives recomputes the filtered list and assigns it to the inherited data. Clicks go to
 * onItemClick.
 */
package com.galnotro.maa.ui.fragments.events

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.toplink.ProjectsBaseAdapter

import java.util.ArrayList

//region Discovery Initiatives
class DiscoveryInitiativesAdapter(initiatives: ArrayList<Toplink.Project>?, val onItemClick : (Toplink.Project) -> Unit, val onDataChanged : (ArrayList<Toplink.Project>?) -> Unit)
    : ProjectsBaseAdapter(initiatives)
{

    override fun getItemType() = 10
    var filter : String? = null
        set(value) {
            field = value
            data = filter(initiatives, filter = filter)
        }

    //Data
    override fun setData(data: ArrayList<Toplink.Project>?) {
        super.setData(data)
        onDataChanged(data)
    }
    /**
     * The constructor value skips this setter, so the starting data comes only from the base
     * constructor.
     */
    var initiatives: ArrayList<Toplink.Project>? = initiatives
        set(value) {
            field = value
            data = filter(data = initiatives, filter = filter)
        }

    /**
     * A null filter returns the same list. Otherwise a new list keeps names containing the text,
     * so "" keeps every project whose name is non-null.
     */
    private fun filter(data: ArrayList<Toplink.Project>?, filter: String?) = filter?.let{
            data?.filter { it.name?.contains(filter, true) == true  }?.toCollection(ArrayList())
        } ?: data

    override fun onProjectClick(project: Toplink.Project) = onItemClick(project)

}
//endregion
