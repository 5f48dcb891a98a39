/*
 * Sets up the owner's feed view model, then loads its initial data.
 */
package com.galnotro.maa.ui.fragments.toplink

class InitFeedAction(private val owner: BaseNewsfeedFragment) {
    operator fun invoke() {
        owner.initFeedViewModel()
        owner.logicToLoadDataInOnCreateView()
    }
}
