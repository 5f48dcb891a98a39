/*
 * Subclassing captures ArrayList<Toplink.Search.Object> as a reflectable generic type for Gson.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink

class ToplinkSearchTrendingTypeToken : TypeToken<ArrayList<Toplink.Search.Object>>()
