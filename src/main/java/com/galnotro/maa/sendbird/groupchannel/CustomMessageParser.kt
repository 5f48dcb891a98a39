/*
 * Contract through which chat row holders let subclasses render a message body.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.content.Context

import com.sendbird.android.UserMessage

interface CustomMessageParser {
    fun parseMessage(context: Context?, message: UserMessage)
}
