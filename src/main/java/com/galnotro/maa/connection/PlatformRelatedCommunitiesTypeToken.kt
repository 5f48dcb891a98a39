/*
 * Holds the generic ArrayList<Community> type so Gson can build typed elements.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink.Community

import java.util.ArrayList

class PlatformRelatedCommunitiesTypeToken: TypeToken<ArrayList<Community>>()
