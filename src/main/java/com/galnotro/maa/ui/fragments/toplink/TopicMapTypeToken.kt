/*
 * Captures the generic type of a string-keyed LinkedHashMap of topics, so Gson can deserialize
 * JSON into it.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink
import java.util.LinkedHashMap

class TopicMapTypeToken : TypeToken<LinkedHashMap<String, Toplink.Topic>>() {
}
