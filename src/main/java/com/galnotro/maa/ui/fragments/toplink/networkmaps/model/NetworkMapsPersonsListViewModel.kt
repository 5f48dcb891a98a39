/*
 * Extends BaseLiveViewModel with one mutable, nullable Person array, starting null until assigned.
 */
package com.galnotro.maa.ui.fragments.toplink.networkmaps.model

import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class NetworkMapsPersonsListViewModel : BaseLiveViewModel() {
    var membersForACluster: Array<Person>? = null
}
