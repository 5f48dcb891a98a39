/*
 * Carries ArrayList<Toplink.Theme> as a full generic Type for Gson.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink

internal class ThemesTypeToken : TypeToken<ArrayList<Toplink.Theme>>()
