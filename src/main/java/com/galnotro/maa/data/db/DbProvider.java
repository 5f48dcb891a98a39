package com.galnotro.maa.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one access point to the app's database. Every write tells the registered observers which
 * table changed, on the thread that made the change.
 */
public class DbProvider {

    /**
     * Told the name of a table after its rows changed.
     */
    public interface DBObserver {
        void reload(String table);
    }

    public static final DbProvider instance = new DbProvider();

    private final CopyOnWriteArrayList<DBObserver> mObservers = new CopyOnWriteArrayList<>();
    private DbHelper mHelper;

    private DbProvider() {
    }

    public static DbProvider getInstance() {
        return instance;
    }

    // The helper needs the application context, so it is made on first use.
    private synchronized SQLiteDatabase getDatabase() {
        if (mHelper == null)
            mHelper = DbHelper.newInstance(false);
        return mHelper.getWritableDatabase();
    }

    public void registerObserver(DBObserver observer) {
        mObservers.addIfAbsent(observer);
    }

    public void unregisterObserver(DBObserver observer) {
        mObservers.remove(observer);
    }

    private void notifyObservers(String table) {
        for (DBObserver observer : mObservers)
            observer.reload(table);
    }

    /* Queries */

    public Cursor query(boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return getDatabase().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(String sql, String[] selectionArgs) {
        return getDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * Joins the queries with UNION when distinct, else with UNION ALL.
     */
    public static String buildUnionQuery(boolean distinct, String[] subQueries, String sortOrder, String limit) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setDistinct(distinct);
        return builder.buildUnionQuery(subQueries, sortOrder, limit);
    }

    /* Writes */

    /**
     * A row whose unique columns match a stored row replaces it.
     */
    public long insert(String table, ContentValues values) {
        long id = getDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyObservers(table);
        return id;
    }

    /**
     * Inserts all rows in one transaction, replacing rows with the same unique columns.
     */
    public int bulkInsert(String table, Collection<ContentValues> records) {
        if (records == null || records.isEmpty())
            return 0;
        SQLiteDatabase db = getDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues values : records) {
                if (db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) >= 0)
                    count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyObservers(table);
        return count;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int count = getDatabase().update(table, values, whereClause, whereArgs);
        notifyObservers(table);
        return count;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        int count = getDatabase().delete(table, whereClause, whereArgs);
        notifyObservers(table);
        return count;
    }

    /**
     * Runs the where clause, which takes one argument, once for each value, in one transaction.
     */
    public int deleteSequential(String table, String whereClause, Collection<String> values) {
        SQLiteDatabase db = getDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (String value : values)
                count += db.delete(table, whereClause, new String[] { value });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyObservers(table);
        return count;
    }

    /**
     * Empties every table; the tables themselves stay.
     */
    public void clear() {
        getDatabase();
        mHelper.clearAllTables();
    }
}
