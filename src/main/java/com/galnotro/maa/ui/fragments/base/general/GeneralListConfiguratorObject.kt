/*
 * Pairs the data object of one list row with the view holder shown for it.
 */
package com.galnotro.maa.ui.fragments.base.general

public class GeneralListConfiguratorObject {
    var dataObject: Any? = null
    var viewHolder: GeneralViewHolder? = null
}
