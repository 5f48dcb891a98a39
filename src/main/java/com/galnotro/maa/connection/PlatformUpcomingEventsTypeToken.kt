/*
 * Holds the generic ArrayList<Event> type for Gson parsing.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink.Event

import java.util.ArrayList

class PlatformUpcomingEventsTypeToken: TypeToken<ArrayList<Event>>()
