/*
 * Holds the generic ArrayList<Project> type so Gson can build typed elements.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink.Project

import java.util.ArrayList

class PlatformProjectsTypeToken: TypeToken<ArrayList<Project>>()
