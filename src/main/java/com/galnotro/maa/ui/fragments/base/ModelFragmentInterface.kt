package com.galnotro.maa.ui.fragments.base

import androidx.fragment.app.Fragment

/**
 * Fragment interface for code common for all fragments which works with view models
 */
interface ModelFragmentInterface {

    /**
     * Serves as the ViewModelProvider owner and as the lifecycle owner for LiveData observers.
     */
    val fragment: Fragment
}
