/*
 * Holds a session's status as Gson deserializes it, using SerializedName where a JSON key differs
 * from the Kotlin name. It turns the color fields into color ints through App.instance resources,
 * so the color getters need App.instance to be ready. getSessionStatusColor maps agendaColor to a
 * state color. getInvitationStatusColor passes invitationAlertLevel through getColor, which falls
 * back to the theme's primary text color when the level is null. The nested Role and
 * VirtualSession classes carry role details and the online-meeting button state.
 */
package com.galnotro.maa.common

import android.content.res.TypedArray

import com.google.gson.annotations.SerializedName
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.data.toplink.Toplink

class SessionStatus {
    var longMessage: String? = null
    var shortMessage: String? = null
    var extraStatus: String? = null
    var actions: Array<String>? = null

    var alertLevel: String? = null
    var agendaColor: String? = null

    var virtualClientType: String? = null

    var occupencyPercent: Int = 0
    var remainingCapacity: Int = 0

    var invitationMessage: String? = null
    var invitationAlertLevel: String? = null

    var role: Role? = null

    var bookASlot = false

    /**
     * The JSON key virtualSessionButton is read into this field, so the wire name and the Kotlin
     * name differ.
     */
    @SerializedName("virtualSessionButton")
    var virtualSessionStatus: VirtualSession? = null

    /**
     * Only the three alert-level strings are compared in this class, inside getColor.
     */
    companion object {
        const val ACTION_REGISTER = "register"
        const val ACTION_CANCEL = "cancel"
        const val ACTION_SIGNUP = "signup"
        const val ACTION_UNSIGNUP = "unsignup"
        const val ACTION_ADD_TO_AGENDA = "add_to_agenda"
        const val ACTION_REMOVE_FROM_AGENDA = "remove_from_agenda"
        const val ACTION_ADD_TO_WATCHLIST = "add_to_watchlist"
        const val ACTION_REMOVE_FROM_WATCHLIST = "remove_from_watchlist"

        const val ALERT_LEVEL_POSITIVE = "Positive"
        const val ALERT_LEVEL_NEGATIVE = "Negative"
        const val ALERT_LEVEL_WARNING = "Warning"
    }

    /**
     * A null level reads textColorPrimary from AppTheme. The three alert levels pick green, red or
     * orange. Anything else, including a differently cased "positive", gets the gray-blue font
     * color.
     */
    private fun getColor(fieldToGetColor: String?): Int {
        if(fieldToGetColor == null){
            var colorTypeArray: TypedArray? = null

            try {
                colorTypeArray = App.instance.theme.obtainStyledAttributes(R.style.AppTheme, intArrayOf(android.R.attr.textColorPrimary))
                return colorTypeArray.getColor(0, App.instance.resources.getColor(R.color.gray_blue_most_used_new_font_color))
            } catch (e: Exception) {
                // on failure, fall through to the default font color below
                Utils.printStackTrace(e)
            } finally {
                // This runs after the return value above has been read, so the TypedArray is
                // recycled on success and on failure.
                colorTypeArray?.recycle()
            }
        }

        val colorId = when(fieldToGetColor) {
            ALERT_LEVEL_POSITIVE -> R.color.session_action_text_color_green
            ALERT_LEVEL_NEGATIVE -> R.color.session_action_text_color_red
            ALERT_LEVEL_WARNING -> R.color.session_action_color_orange
            else -> R.color.gray_blue_most_used_new_font_color
        }
        return App.instance.resources.getColor(colorId)
    }


    /**
     * agendaColor is compared case-sensitively against lowercase names, so "Yellow" or null gets
     * the gray-blue default. All four colors are resolved on every call.
     */
    private fun getSessionStatusShortMessageColor(): Int {
        val yellowColor = App.instance.resources.getColor(R.color.session_state_yellow, null)
        val greenColor = App.instance.resources.getColor(R.color.session_state_green, null)
        val redColor = App.instance.resources.getColor(R.color.session_state_red, null)
        val default = App.instance.resources.getColor(R.color.gray_blue_most_used_new_font_color, null)

        return when(agendaColor){
            "yellow" -> yellowColor
            "green" -> greenColor
            "red" -> redColor
            else -> default
        }
    }

    fun getSessionStatusColor(): Int {
        return getSessionStatusShortMessageColor()
    }
    fun getInvitationStatusColor(): Int {
        return getColor(invitationAlertLevel)
    }

    /**
     * Gson fills these fields reflectively, so the private setters leave them read-only to other
     * code.
     */
    class Role {

        var delegatedBy: String? = null
            private set

        var delegatee: String? = null
            private set

        var id: String? = null
            private set

        var participant: Toplink.Member? = null
            private set

        var status: String? = null
            private set

        var type: String? = null
            private set

        var watching = false
            private set

        var withSpouse = false
            private set

    }
    class VirtualSession {
        @SerializedName("displayJoinOnlineMeeting")
        var enabled: Boolean = false

        @SerializedName("textJoinOnlineMeeting")
        var text: String? = null
    }

}
