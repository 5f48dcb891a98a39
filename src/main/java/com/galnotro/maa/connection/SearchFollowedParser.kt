/*
 * Function object that turns a JSON array stream into a list of Contact values. A TypeToken keeps
 * the element type past erasure.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

object SearchFollowedParser : (InputStream) -> List<Toplink.AffiliatedEvent.Contact> {

    override fun invoke(it: InputStream): List<Toplink.AffiliatedEvent.Contact> {
        val type =
            object : TypeToken<List<Toplink.AffiliatedEvent.Contact>>() {}.type
        // A fresh Gson is built on each call, and the input stream is the only state used.
        return Gson().fromJson(InputStreamReader(it), type)
    }
}
