/*
 * Subclassing TypeToken keeps ArrayList<Toplink.Project> readable at runtime for Gson.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink
import java.util.ArrayList

open class FeaturedProjectsType : TypeToken<ArrayList<Toplink.Project>>()
