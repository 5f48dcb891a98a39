/*
 * Subclasses CommunityNewsfeedFragment without adding or overriding any members.
 */
package com.galnotro.maa.ui.fragments.toplink

class ProjectNewsfeedFragment : CommunityNewsfeedFragment()
