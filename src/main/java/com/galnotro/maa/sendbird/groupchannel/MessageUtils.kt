/*
 * Extension predicates that classify SendBird messages by sender and custom type. A message counts
 * as own when its sender id matches the current user, or when it has no sender id at all; PDF
 * detection is a substring check on the file type.
 */
package com.galnotro.maa.sendbird.groupchannel

import com.sendbird.android.FileMessage
import com.sendbird.android.UserMessage
import com.galnotro.maa.data.User

fun UserMessage.isOwnMessage() = (User.current != null && this.sender != null && this.sender.userId == User.current!!.id) || this.sender?.userId == null

fun FileMessage.isOwnMessage() = (User.current != null && this.sender != null && this.sender.userId == User.current!!.id) || this.sender?.userId == null

fun UserMessage.isCustomMessage() = this.data != null && this.allMetaArrays != null

fun FileMessage.isPdfMessage() = this.type.contains("pdf")

fun UserMessage.isSessionMessage() = this.customType == "event/session" || this.customType == "toplink/session"

fun UserMessage.isMemberMessage() = this.customType == "event/participant" || this.customType == "toplink/user"

fun UserMessage.isEventMessage() = this.customType == "event/event" || this.customType == "toplink/event"

fun UserMessage.isProjectMessage() = this.customType == "toplink/project"
