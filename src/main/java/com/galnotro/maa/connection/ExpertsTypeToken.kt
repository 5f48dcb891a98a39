/*
 * Captures ArrayList<Toplink.Member> as a runtime Type for Gson list parsing.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink
import java.util.ArrayList

class ExpertsTypeToken : TypeToken<ArrayList<Toplink.Member>>()
