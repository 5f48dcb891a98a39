/*
 * Lists rooms that have at least one session or agenda session, optionally limited to one venue,
 * showing each room with its venue's name. Tapping a room opens RoomDetailFragment. The venue id
 * is stored in the arguments bundle at construction. onActivityCreated triggers a load, whose job
 * builds a raw DISTINCT query with SQLiteQueryBuilder and runs it through DbProvider.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.galnotro.maa.R;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

import java.util.ArrayList;

public class VenueRoomsListFragment extends BaseListFragment {

    private static final String CLASS = RoomListFragment.class.getName();
    /**
     * Key under which the venue id is kept in this fragment's arguments bundle.
     */
    private static final String ARG_VENUE_ID = CLASS + ".venueId";

    /**
     * No-argument constructor, which Android uses to recreate the fragment; the venue id then
     * comes back from the restored arguments.
     */
    public VenueRoomsListFragment() {
    }

    public VenueRoomsListFragment(String venueId) {
        super(
                288
        );

        // Kept in the arguments bundle rather than a field, so it survives re-creation through the
        // no-argument constructor.
        getArguments().putString(ARG_VENUE_ID, venueId);
    }

    /** ****************************************************************************
     * FRAGMENT LIFECYCLE
     * *****************************************************************************/

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments are passed as the filters, but getCursorLoader ignores its filters
        // parameter and reads the venue id from getArguments() directly.
        refresh(getArguments());
    }

    /** ****************************************************************************
     * HELPER METHODS
     * *****************************************************************************/

    @Override
    public Loader<Cursor> getCursorLoader(Bundle filters) {
        return new SupportCursorLoader(
                getActivity(),
                new SupportCursorLoader.Job() {
                    @Override
                    public Cursor run() {
                        ArrayList<String> arSelectionArgs = new ArrayList<>();

                        // Join tables
                        StringBuilder sbTables = new StringBuilder();
                        sbTables.append("room");

                        // The LEFT JOINs keep rooms with no sessions so that the WHERE clause
                        // decides. Joining both session tables multiplies rows: a room with 2
                        // sessions and 3 agenda sessions yields 6 rows, which the DISTINCT query
                        // below collapses to one. The inner JOIN to venue drops rooms whose venue
                        // row is missing.
                        sbTables.append(" LEFT JOIN ");
                        sbTables.append("session");
                        sbTables.append(" ON ");
                        sbTables.append("room_id");
                        sbTables.append(" = ");
                        sbTables.append("session_roomId");

                        sbTables.append(" LEFT JOIN ");
                        sbTables.append("agendaSession");
                        sbTables.append(" ON ");
                        sbTables.append("room_id");
                        sbTables.append(" = ");
                        sbTables.append("agendaSession_roomId");

                        sbTables.append(" JOIN ");
                        sbTables.append("venue");
                        sbTables.append(" ON ");
                        sbTables.append("room_venueId");
                        sbTables.append(" = ");
                        sbTables.append("venue_id");


                        // The _id column is taken explicitly from room, since several tables are
                        // joined.
                        String[] projection = new String[] {
                                "room._id",
                                "room_id",
                                "room_name",
                                "venue_name"
                        };

                        StringBuilder sbSelection = new StringBuilder();

                        // Only return rooms who are on agenda
                        sbSelection.append("(");
                        // After a LEFT JOIN these columns are null only when no session row
                        // matched, so a room passes if either table refers to it.
                        sbSelection.append("session_roomId"); sbSelection.append(" NOTNULL");
                        sbSelection.append(" OR ");
                        sbSelection.append("agendaSession_roomId"); sbSelection.append(" NOTNULL");
                        sbSelection.append(")");

                        // Filter by venues ID if present
                        String venueId = getArguments().getString(ARG_VENUE_ID);

                        // A null or empty venue id adds no clause, and rooms of every venue are
                        // listed.
                        if (!TextUtils.isEmpty(venueId)) {
                            sbSelection.append(" AND ");
                            sbSelection.append("room_venueId");
                            sbSelection.append(" = ?");
                            arSelectionArgs.add(venueId);
                        }

                        // Add duplicate filter
                        String rawQuery = SQLiteQueryBuilder.buildQueryString(
                                true,
                                sbTables.toString(),
                                projection,
                                sbSelection.toString(),
                                null,
                                null,
                                "room_name",
                                null
                        );

                        // The query was built as DISTINCT, ordered by room_name, with no grouping,
                        // having or limit. Only the venue filter adds a placeholder, so this array
                        // holds either nothing or the one venue id.
                        String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
                        return DbProvider.getInstance().query(rawQuery, selectionArgs);
                    }
                }
        );
    }

    @Override
    public ListAdapter getCursorAdapter(Cursor data) {
        // Each row shows the room name and its venue name in the two text views of room_list_item.
        int layout = R.layout.room_list_item;

        String[] from = new String[] {
                "room_name",
                "venue_name"
        };

        int[] to = new int[] {
                R.id.room_list_name,
                R.id.room_list_venue
        };

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                getActivity(),
                layout,
                data,
                from,
                to,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );

        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter returns its cursor moved to the tapped row, so room_id is read from that
        // room.
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        Bundle otrasArgs = new Bundle();

        String roomId = cursor.getString(cursor.getColumnIndex("room_id"));
        otrasArgs.putString(DetailFragment.ARG_ID, roomId);

        // Passes the room ids collected from the cursor along with the tapped id.
        ArrayList<String> idsArray = DbHelper.getColumnArrayList(
                cursor,
                "room_id"
        );

        otrasArgs.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);

        ((MainActivity) getActivity()).showDetail(
                RoomDetailFragment.class,
                otrasArgs,
                false
        );
    }
}
