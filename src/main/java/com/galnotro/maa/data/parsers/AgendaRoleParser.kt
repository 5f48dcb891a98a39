/*
 * Open parser base, taking a DB flag, that InvitationParser extends.
 */
package com.galnotro.maa.data.parsers

import java.io.InputStream

open class AgendaRoleParser(private val shouldAddItemToDB: Boolean) : Parser<Unit>() {


    companion object {}

    override fun parse(inputStream: InputStream, size: Long) {
    }
}
