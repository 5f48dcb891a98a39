/*
 * Deserializes a JSON stream into a CurrentEvent with Gson's default field mapping; the size
 * argument is not used.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.Gson
import com.galnotro.maa.data.CurrentEvent

import java.io.InputStream
import java.io.InputStreamReader

class CurrentEventParser : Parser<CurrentEvent>() {
    public override fun parse(inputStream: InputStream, size: Long): CurrentEvent =
            Gson().fromJson(InputStreamReader(inputStream), CurrentEvent::class.java)
}
