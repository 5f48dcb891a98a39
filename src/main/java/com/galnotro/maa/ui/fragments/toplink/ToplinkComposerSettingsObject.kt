package com.galnotro.maa.ui.fragments.toplink

/**
 * The target a post is published to. Saved as JSON by Toplink.ComposerSettings, so the field
 * names are the stored keys.
 */
data class ToplinkComposerSettingsObject(
    val objectId: String?,
    val objectType: String?,
    val objectName: String?
)
