/*
 * Reads the whole stream as text and builds a KnowledgeUserProfile whose languages_set array holds
 * one KnowledgeLanguage for each key of the JSON object "languages_set", with that key's boolean
 * as its enabled flag. Any exception raised after the text is read is logged, and the method then
 * returns null instead of throwing.
 */
package com.galnotro.maa.data.parsers

import com.galnotro.maa.common.IOUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.toplink.Toplink.KnowledgeLanguage
import com.galnotro.maa.data.toplink.Toplink.KnowledgeUserProfile

import java.io.IOException
import java.io.InputStream

import org.json.JSONObject

class KnowledgeProfileParser : Parser<KnowledgeUserProfile>() {
    @Throws(IOException::class)
    override fun parse(inputStream: InputStream, size: Long): KnowledgeUserProfile? {
        val strResult = IOUtils.readStringFromStream(inputStream)
        try {
            val jsonLanguages = JSONObject(strResult).getJSONObject("languages_set")

            val knowledgeUserProfile = KnowledgeUserProfile()
            val listLanguage = mutableListOf<KnowledgeLanguage>()

            val it = jsonLanguages.keys()
            while (it.hasNext()) {
                val name = it.next()
                // A value that cannot be read as a boolean throws here, so one bad entry makes the
                // whole result null rather than being skipped.
                val isEnabled = jsonLanguages.getBoolean(name)

                val language = KnowledgeLanguage().apply {
                    this.name = name
                    this.isEnabled = isEnabled
                }
                listLanguage.add(language)
            }

            knowledgeUserProfile.languages_set = listLanguage.toTypedArray()
            return knowledgeUserProfile
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }

        return null
    }
}
