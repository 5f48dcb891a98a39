/*
 * Lists rooms that host at least one session or agenda session, sorted by name and optionally
 * narrowed by a text filter on the room name. The loader builds a DISTINCT raw SQL query and runs
 * it through DbProvider. The returned cursor is bound to list rows by a SimpleCursorAdapter.
 * Tapping a row opens RoomDetailFragment with the tapped room id plus every listed id, and sends a
 * tracking event.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.galnotro.maa.R;
import com.galnotro.maa.common.Filterable;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.DetailFragment;
import com.galnotro.maa.ui.fragments.base.FilterableListFragment;

import java.util.ArrayList;

/**
 * Fragment containing list of all rooms. Selecting room in list shows its detail ({@link RoomDetailFragment}).
 */
public class RoomListFragment extends FilterableListFragment
{

    // ==== LIFE-CYCLE ==================================================================

    public RoomListFragment() {
        super(283);
    }

    /**
     * The search term is put into the base class's filter bundle under FILTER_TEXT, the same key
     * getCursorLoader reads from its args.
     */
    public RoomListFragment(String searchTerm) {
        this();
        getFilters().putString(FILTER_TEXT, searchTerm);
    }


    // ==== METHODS =====================================================================

    @Override
    public Loader<Cursor> getCursorLoader(final Bundle args) {
        // The query is built inside the Job, so it reflects the filter args passed in when this
        // loader is created.
        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
            @Override
            public Cursor run() {
                ArrayList<String> arSelectionArgs = new ArrayList<String>();

                StringBuilder sbTables = new StringBuilder("room");
                // Both session joins are left joins, so a room appears if it has either kind of
                // session, while the inner join with venue drops rooms that have no venue.
                sbTables.append(" LEFT JOIN ").append("session").append(" ON ").append("room_id").append(" = ").append("session_roomId");
                sbTables.append(" LEFT JOIN ").append("agendaSession").append(" ON ").append("room_id").append(" = ").append("agendaSession_roomId");
                sbTables.append(" JOIN ").append("venue").append(" ON ").append("room_venueId").append(" = ").append("venue_id");

                // SimpleCursorAdapter requires an _id column, so the room's _id is projected along
                // with the displayed columns.
                String[] projection = {"room._id", "room_id", "room_name", "venue_name"};

                // only rooms that have at least one session or agenda session
                StringBuilder sbSelection = new StringBuilder("(");
                sbSelection.append("session_roomId").append(" NOTNULL");
                sbSelection.append(" OR ").append("agendaSession_roomId").append(" NOTNULL");
                sbSelection.append(")");
                String textFilter = args.getString(Filterable.FILTER_TEXT);
                DbHelper.textFilterSelection(textFilter, sbSelection, arSelectionArgs, "room_name");

                // The joins give one row per session pair: for example, a room with 3 sessions and
                // 2 agenda sessions yields 6 rows with identical projected values. The true
                // distinct flag collapses these to a single row, and results are ordered by
                // room_name.
                String query = SQLiteQueryBuilder.buildQueryString(true, sbTables.toString(), projection, sbSelection.toString(),
                                                                   null, null, "room_name", null);
                // Collected arguments are converted to an array in the same order as the ?
                // placeholders added to the selection.
                String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);

                return DbProvider.getInstance().query(query, selectionArgs);
            }
        });
    }

    @Override
    public ListAdapter getCursorAdapter(Cursor cursor) {
        int layout = R.layout.room_list_item;
        String from[] = {"room_name", "venue_name"};
        int to[] = {R.id.room_list_name, R.id.room_list_venue};

        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor for content changes.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        return adapter;
    }

    // ==== EVENT HANDLERS =========================================================================

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For a cursor-backed list, the item at a position is the shared cursor moved to that row.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        Bundle args = new Bundle();
        String roomId = cursor.getString(cursor.getColumnIndex("room_id"));
        args.putString(DetailFragment.ARG_ID, roomId);
        // The id of every row in the list is passed along with the tapped id, so the detail screen
        // receives the whole list's ids and not just one.
        ArrayList<String> idsArray = DbHelper.getColumnArrayList(cursor, "room_id");
        args.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);
        ((MainActivity)getActivity()).showDetail(RoomDetailFragment.class, args, false);

        String roomName = cursor.getString(cursor.getColumnIndex("room_name"));
        // The event carries both the id and the name of the tapped room.
        Tracker.track("browse-rooms", false, "roomId", roomId, "roomName", roomName);
    }

}
