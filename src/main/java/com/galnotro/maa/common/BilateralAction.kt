/*
 * Wraps an action code string, giving it a display label and a sort order that puts accept ahead
 * of every other action.
 */
package com.galnotro.maa.common

class BilateralAction(var action: String) : Comparable<BilateralAction> {
  override fun toString(): String {
    // Unknown codes fall back to the default object string, not the raw code.
    return when (action) {
      ACTION_ACCEPT -> "Accept"
      ACTION_CANCEL -> "Cancel"
      ACTION_SEND_MESSAGE -> "Send message"
      ACTION_DECLINE -> "Decline"
      ACTION_PROPOSE_NEW_TIME -> "Propose new time"
      else -> super.toString()
    }
  }

  override fun compareTo(other: BilateralAction): Int {
    // Any other pair compares equal, so a stable sort keeps the order of the non-accept actions.
    return when {
      action == ACTION_ACCEPT -> -1
      other.action == ACTION_ACCEPT -> 1
      else -> 0
    }
  }

  companion object {
    const val ACTION_ACCEPT = "accept"
    const val ACTION_DECLINE = "decline"
    const val ACTION_PROPOSE_NEW_TIME = "propose_new_time"
    const val ACTION_SEND_MESSAGE = "send message"
    const val ACTION_CANCEL = "cancel"
  }
}
