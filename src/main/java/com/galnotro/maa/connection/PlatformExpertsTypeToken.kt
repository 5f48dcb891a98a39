/*
 * Holds the generic ArrayList<Member> type so Gson can build typed elements.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink.Member

import java.util.ArrayList

class PlatformExpertsTypeToken: TypeToken<ArrayList<Member>>()
