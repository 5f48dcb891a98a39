/*
 * Names the two inbox tabs, primary and all.
 */
package com.galnotro.maa.sendbird.groupchannel

enum class InboxType {
    PRIMARY,
    ALL
}
