/*
 * Captures ArrayList<Toplink.Community> as a Type that Gson can read at runtime.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink
import java.util.ArrayList

open class CommunitiesMineType : TypeToken<ArrayList<Toplink.Community>>()
