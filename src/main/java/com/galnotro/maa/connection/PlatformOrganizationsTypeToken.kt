/*
 * Holds the generic ArrayList<Organization> type so Gson can build typed elements.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink.Organization

import java.util.ArrayList

class PlatformOrganizationsTypeToken: TypeToken<ArrayList<Organization>>()
