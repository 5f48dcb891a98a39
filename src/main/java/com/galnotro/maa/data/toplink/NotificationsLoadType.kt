/*
 * Gives Gson the full generic type ArrayList<Toplink.Notification> for deserialization.
 */
package com.galnotro.maa.data.toplink

import com.google.gson.reflect.TypeToken

internal class NotificationsLoadType: TypeToken<ArrayList<Toplink.Notification>>()
