/*
 * Derives a Locale and a weighted Accept-Language style string from the device locale, and
 * persists a chosen language in the app's SharedPreferences. Only simplified Chinese (zh_CN) and
 * Spanish (es_*) are recognised; anything else maps to English or Locale.US.
 */
package com.galnotro.maa.common

import com.galnotro.maa.App
import java.util.Locale

object LocaleUtils {

    const val EN = "en;q=1.0,en;q=0.8"
    private const val ZH_CN = "zh-hans;q=1.0,en;q=0.8"
    private const val ES = "es;q=1.0,en;q=0.8"

    // Supported device locales are kept as they are; anything else falls back to US
    val locale: Locale
        get() = when {
            // Locale.toString gives forms like "zh_CN" or "es_MX", so zh_TW falls through to
            // Locale.US.
            Locale.getDefault().toString().startsWith("zh_CN") -> Locale.getDefault()
            Locale.getDefault().toString().startsWith("es_") -> Locale.getDefault()
            else -> Locale.US
        }

    val deviceLanguage: String
        get() = computeLanguage(Locale.getDefault())

    /**
     * Returns EN when nothing is stored. The setter writes with apply(), which is asynchronous on
     * disk, but the new value is visible to reads straight away.
     */
    var language: String
        get() = App.instance.sharedPrefs.getString(Key.LANGUAGE, null) ?: EN
        set(value) = App.instance.sharedPrefs.edit().putString(Key.LANGUAGE, value).apply()


    /**
     * For example, es_MX gives the ES string and fr_FR gives EN.
     */
    private fun computeLanguage(locale: Locale): String {
        return when {
            locale.toString().startsWith("zh_CN") -> ZH_CN
            locale.toString().startsWith("es_") -> ES
            else -> EN
        }
    }
}
