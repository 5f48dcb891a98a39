/*
 * Carries ArrayList<MasqueradeUser> as a full generic Type for Gson.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.MasqueradeUser

internal class SearchUsersTypeToken : TypeToken<ArrayList<MasqueradeUser>>()
