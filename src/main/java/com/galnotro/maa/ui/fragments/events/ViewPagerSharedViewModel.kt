/*
 * Relays the identifier of the fragment now shown in a pager from whoever posts it to every
 * lifecycle-bound observer.
 */
package com.galnotro.maa.ui.fragments.events

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class ViewPagerSharedViewModel: BaseLiveViewModel() {
    private val ldCurrentFragmentObjectIdentifier = MutableLiveData<String>()

    fun observeFragmentChange(owner: LifecycleOwner, objectIdentifierObserver: Observer<String>) {
        ldCurrentFragmentObjectIdentifier.observe(owner, objectIdentifierObserver)
    }

    fun fragmentChangedToObjectIdentifier(newIdentifier: String) {
        // postValue works from any thread, but delivery waits for the main thread, and only the
        // last of several quick posts arrives.
        ldCurrentFragmentObjectIdentifier.postValue(newIdentifier)
    }
}
