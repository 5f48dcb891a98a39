/*
 * Models one permission: a code string, whether it is granted, and an optional description, with
 * the known codes kept as constants. It is Parcelable so it can pass between Android components.
 * writeToParcel and the Parcel constructor must handle the same three fields in the same order.
 */
package com.galnotro.maa.data

import android.os.Parcel
import android.os.Parcelable

class Permission() : Parcelable {
    
    var code: String? = null
    var granted: Boolean = false
    var description: String? = null
    
    /**
     * A permission built from a code alone counts as granted.
     */
    constructor(code: String): this() {
        this.code = code
        this.granted = true
    }

    constructor(parcel: Parcel) : this() {
        code = parcel.readString()
        // The boolean travels as an int, 1 for true and 0 for false, and any nonzero value reads
        // back as true.
        granted = parcel.readInt() != 0
        description = parcel.readString()
    }
    
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeInt(if (granted) 1 else 0)
        parcel.writeString(description)
    }
    
    override fun describeContents(): Int {
        return 0
    }
    
    companion object {

        /**
         * Codes follow an area:action pattern, such as event:read. MY_WATCHLIST has no action
         * part.
         */
        const val USER_PRIVACY_SETTINGS         = "user:privacy_settings"

        const val PASSWORD_RESET                = "password:reset"
        const val PASSWORD_CHANGE               = "password:change"

        const val EVENT_READ                    = "event:read"
        const val EVENT_CHANGE                  = "event:change"
        const val EVENT_LOGIN_AS                = "event:login_as"
        const val EVENT_CHANGE_SPOUSE_PASSWORD  = "event:change_spouse_password"
        const val EVENT_NOTES                   = "event:notes"
        const val EVENT_DELEGATE                = "event:delegate"
        const val EVENT_NOTIFICATIONS           = "event:notifications"
        const val EVENT_MEETING_REQUEST         = "event:meeting_request"
        const val EVENT_RECOMMENDATIONS         = "event:recommendations"
        const val BILATERAL_BOOKING             = "event:bilateral_booking"

        const val SESSION_ATTENDEES             = "session:attendees"

        const val RELATIONSHIPS_READ            = "relationships:read"
        const val RELATIONSHIPS_WRITE           = "relationships:write"

        const val MY_AGENDA_RESPONSIBILITIES    = "my_agenda:responsibilities"
        const val MY_AGENDA_INVITATIONS         = "my_agenda:invitations"
        const val MY_AGENDA_SELECTIONS          = "my_agenda:selections"
        const val MY_AGENDA_PERSONAL_ENTRIES    = "my_agenda:personal_entries"
        const val MY_AGENDA_SIGNUPS             = "my_agenda:signups"

        const val MY_WATCHLIST                  = "my_watchlist"

        @JvmField
        val CREATOR: Parcelable.Creator<Permission> = object : Parcelable.Creator<Permission> {
            override fun createFromParcel(parcel: Parcel): Permission {
                return Permission(parcel)
            }
            
            override fun newArray(size: Int): Array<Permission?> {
                return arrayOfNulls(size)
            }
        }
    }
}
