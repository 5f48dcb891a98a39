package com.galnotro.maa.sendbird.groupchannel

/**
 * Uses the host activity's back handling; it does nothing when the fragment is detached.
 */
internal suspend fun navigateBackFromGroupChat(fragment: GroupChatFragment) {
    fragment.activity?.onBackPressed() // Go back to our previous screen
}
