/*
 * Serves as a base view model that exposes a list of Toplink objects and an error through
 * LiveData, which subclasses fill through ldObjects and ldError. observe registers both observers
 * against one lifecycle owner. mComparator orders objects by name through Utils.compareIgnoreCase.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

import java.util.ArrayList
import java.util.Comparator

open class ToplinkObjectsViewModel : BaseLiveViewModel() {
    protected var ldObjects: MutableLiveData<ArrayList<Toplink.Object>> = MutableLiveData()
    protected var ldError: MutableLiveData<Exception> = MutableLiveData()

    /**
     * This is public and mutable, so callers can replace the name ordering.
     */
    var mComparator: Comparator<Toplink.Object> = object : Comparator<Toplink.Object> {
        override fun compare(lhs: Toplink.Object, rhs: Toplink.Object): Int {
            return Utils.compareIgnoreCase(lhs.name, rhs.name)
        }
    }

    /**
     * Both observers share the owner's lifecycle, so they stop receiving updates together.
     */
    fun observe(
        owner: LifecycleOwner,
        observer: Observer<ArrayList<Toplink.Object>>,
        errorObserver: Observer<Exception>
    ) {
        ldObjects.observe(owner, observer)
        ldError.observe(owner, errorObserver)
    }
}
