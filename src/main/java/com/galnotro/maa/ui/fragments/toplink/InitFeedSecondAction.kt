/*
 * Prepares the owner's feed view model first, then starts its initial data load.
 */
package com.galnotro.maa.ui.fragments.toplink

class InitFeedSecondAction(private val owner: BaseNewsfeedFragment) {
    operator fun invoke() {
        owner.initFeedViewModel()
        owner.logicToLoadDataInOnCreateView()
    }
}
