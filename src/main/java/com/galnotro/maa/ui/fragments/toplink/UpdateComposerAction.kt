/*
 * Wraps the owner's updateComposer call as an invokable action.
 */
package com.galnotro.maa.ui.fragments.toplink

class UpdateComposerAction(private val owner: BaseNewsfeedFragment) {

    operator fun invoke() {
        owner.updateComposer()
    }

}
