/*
 * Captures ArrayList<Toplink.Session> as a full generic type that Gson can use at runtime.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink
import java.util.ArrayList

class ProgrammeDiscoverySessionsTypeToken : TypeToken<ArrayList<Toplink.Session>>()
