/*
 * Holds the target object and advertise flag that ToplinkComposerSettings copies in and reads
 * back.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class ToplinkComposerSettingsViewModel : BaseLiveViewModel() {
    var advertise: Boolean = false
    var settingsObject: ToplinkComposerSettingsObject? = null
}
