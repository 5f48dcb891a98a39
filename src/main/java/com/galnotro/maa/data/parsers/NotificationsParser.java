/*
 * Replaces the whole stored notification set: it reads the records, empties the notification table
 * and bulk-inserts the new rows.
 */
package com.galnotro.maa.data.parsers;

import android.content.ContentValues;

import com.galnotro.maa.data.db.DB;
import com.galnotro.maa.data.db.DbProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class NotificationsParser extends Parser<Void> {

    @Override
    protected Void parse(InputStream is, long contentLength) throws IOException {
        ArrayList<ContentValues> notifications = getRecords(is, DB.Notification.class);
        // The table is emptied only after getRecords has returned, so an IOException while parsing
        // leaves the old notifications in place.
        DbProvider.getInstance().delete("notification", null, null);
        DbProvider.getInstance().bulkInsert("notification", notifications);
        return null;
    }
}
