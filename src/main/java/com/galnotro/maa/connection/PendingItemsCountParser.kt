/*
 * Reads the whole body as text and parses it as a single Int.
 */
package com.galnotro.maa.connection

import com.galnotro.maa.common.readText
import com.galnotro.maa.data.parsers.Parser

import java.io.InputStream

class PendingItemsCountParser: Parser<Int>() {
    override fun parse(inputStream: InputStream, size: Long): Int {
        val output = inputStream.readText()
        // Surrounding whitespace or any non-digit text makes parseInt throw NumberFormatException.
        return Integer.parseInt(output)
    }
}
