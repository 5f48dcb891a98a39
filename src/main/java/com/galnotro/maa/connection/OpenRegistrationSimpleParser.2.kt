package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStreamReader
import java.io.StringReader

class OpenRegistrationSimpleParser(val block : ((java.io.InputStream) -> String?)?) : (java.io.InputStream) -> Toplink.Event.OpenRegistration? {

    /**
     * Parses the block's string when it gives one; otherwise, or with no block, reads the stream
     * itself.
     */
    override fun invoke(inputStream: java.io.InputStream): Toplink.Event.OpenRegistration? {
        val stringified = block?.invoke(inputStream)
        val reader = if(stringified != null) {
            StringReader(stringified)
        } else {
            InputStreamReader(inputStream)
        }
        return Gson().fromJson(reader, Toplink.Event.OpenRegistration::class.java)
    }
}
