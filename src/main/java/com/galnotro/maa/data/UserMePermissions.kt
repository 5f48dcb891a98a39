/*
 * Holds a list of permission strings and answers exact-match membership checks, using the keys in
 * the companion. The no-argument constructor leaves the list null, so canAccess returns false
 * until a list is set.
 */
package com.galnotro.maa.data

class UserMePermissions {
    var permissions: ArrayList<String>? = null

    constructor(perms: ArrayList<String>?) {
        permissions = perms
    }

    constructor() {}

    /**
     * This is a case-sensitive exact match and returns false when either the argument or the list
     * is null.
     */
    fun canAccess(permission: String?): Boolean {
        return permission != null && permissions != null && permissions!!.contains(permission)
    }

    companion object {
        const val PERMISSION_PEOPLE = "people:access"
        const val PERMISSION_ORGANIZATIONS = "organizations:access"
        const val PERMISSION_COMMUNITIES = "communities:access"
        const val PERMISSION_DISCOVER = "discover:access"
        const val PERMISSION_SEARCH = "search:access"
        const val PERMISSION_MESSAGING = "messaging:access"
        const val PERMISSION_PROJECTS = "projects:access"
    }
}
