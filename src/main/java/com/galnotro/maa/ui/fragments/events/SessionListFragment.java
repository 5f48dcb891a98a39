/*
 * Base list of sessions filtered by one column matching any of several values. The column and
 * values travel in the fragment arguments, and once the activity exists they are passed to
 * refresh, which leads the base class to request the cursor loader built here. That loader runs a
 * query over the union of regular and agenda sessions, joined to room, venue, contribution, note
 * and agenda-role data, grouped by session id and ordered by start time. The resulting cursor
 * feeds a simple cursor adapter whose binder formats the date and location lines, hides empty
 * fields and draws a state indicator.
 */
package com.galnotro.maa.ui.fragments.events;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.galnotro.maa.R;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;

import java.util.Arrays;

public abstract class SessionListFragment extends BaseListFragment {

    private static final String CLASS = SessionListFragment.class.getName();
    /**
     * Argument key for the column name used in the IN filter; it is concatenated into the SQL, not
     * bound as a parameter.
     */
    public static final String ARG_COLUMN = CLASS + ".column";
    /**
     * Argument key for the values array; each value becomes one bound placeholder.
     */
    public static final String ARG_VALUES = CLASS + ".values";

    public SessionListFragment() {
    }

    public SessionListFragment(String column, String[] values) {
        // Passes loader id 241 to the base class; that id is what the check in onActivityCreated
        // tests.
        super(241);
        Bundle args = getArguments();
        args.putString(ARG_COLUMN, column);
        args.putStringArray(ARG_VALUES, values);
        setArguments(args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Refreshes only when the base class reports a non-negative loader id.
        if (getLoaderId() >= 0) {
            refresh(getArguments());
        }
    }

    @Override
    public Loader<Cursor> getCursorLoader(final Bundle args) {
        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
            @Override
            public Cursor run() {
                // Both source tables are selected whole, with no columns, filter or order, so the
                // union combines their full rows.
                String sessionQuery = SQLiteQueryBuilder.buildQueryString(false, "session", null, null, null, null, null, null);
                String agendaSessionQuery = SQLiteQueryBuilder.buildQueryString(false, "agendaSession", null, null, null, null, null, null);
                String query = DbProvider.buildUnionQuery(true,
                        new String[] { sessionQuery, agendaSessionQuery },
                        null,
                        null);

                // The union subquery is aliased as session so the projection and join conditions
                // can refer to session.* columns. Left joins keep sessions that lack a room,
                // venue, contribution, note or agenda role.
                String tables = DbHelper.Tables.from(query)
                        .alias("session")
                        .leftJoin("room").on("session_roomId", "room_id")
                        .leftJoin("venue").on("room_venueId", "venue_id")
                        .leftJoin("contribution").on("session_id", "contribution_sessionId")
                        .leftJoin("sessionNote").on("session_id", "sessionNote_sessionId")
                        .leftJoin("agendaRole").on("session_id", "agendaRole_sessionId")
                        .toString();
                String[] projection = {
                        "session._id", // required by the cursor adapter
                        "session_id",
                        "session_name",
                        "session_displayDate",
                        "session_startTime",
                        "session_endTime",
                        "room_name",
                        "venue_name",
                        "sessionNote_note",
                        "agendaRole_sessionType",
                        "agendaRole_status",
                        "agendaRole_type",
                        "agendaRole_watching",
                };
                // build 'column IN (?,...)' in the query
                String column = args.getString(ARG_COLUMN);
                // For example, column "session_id" with values {"a", "b"} yields "session_id IN
                // (?, ?)", and the same array is passed as the bound arguments, so placeholder
                // count and argument count always match.
                StringBuilder bld = new StringBuilder(column).append(" IN (");
                String[] selectionArgs = args.getStringArray(ARG_VALUES);
                // With a null values array no placeholders are added, giving an empty IN list and
                // null arguments.
                if (selectionArgs != null) {
                    String[] questionMarks = new String[selectionArgs.length];
                    Arrays.fill(questionMarks, "?");
                    bld.append(Joiner.on(", ").join(questionMarks));
                }
                bld.append(")");
                String selection = bld.toString();
                // Grouping by session_id folds the extra rows that the one-to-many joins can
                // produce into one row per session; rows are ordered by session_startDatetime.
                query = SQLiteQueryBuilder.buildQueryString(
                        false,
                        tables,
                        projection,
                        selection, "session_id", null, "session_startDatetime", null);

                return DbProvider.getInstance().query(
                        query,
                        selectionArgs);
            }
        });
    }

    @Override
    public ListAdapter getCursorAdapter(Cursor cursor) {
        int layout = R.layout.session_list_item;
        // _id is listed so that the binder is called for the state indicator view, even though the
        // indicator is drawn from agenda-role columns rather than from the id.
        String[] from = { "session_name",
                "session_displayDate",
                "room_name",
                "sessionNote_note",
                "_id"
        };
        int[] to = { R.id.session_list_title,
                R.id.session_list_date,
                R.id.session_list_location,
                R.id.session_list_note,
                R.id.session_list_state_indicator };
        // Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, so the adapter watches the
        // cursor for content changes.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, cursor, from, to, 2);
        adapter.setViewBinder(new SessionViewBinder());
        return adapter;
    }

    /**
     * Custom binding for session rows; returning false lets SimpleCursorAdapter apply its default
     * text binding.
     */
    private static class SessionViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean result = false;

            String value = cursor.getString(columnIndex);
            // An empty or null value hides the view and returns false, so the default binding
            // still runs on the hidden view.
            if (TextUtils.isEmpty(value)) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);

                switch (view.getId()) {
                    case R.id.session_list_date:
                        String startTime = cursor.getString(cursor.getColumnIndex("session_startTime"));
                        String endTime = cursor.getString(cursor.getColumnIndex("session_endTime"));
                        // For example, value "X", start "S" and end "E" give "X S - E"; a null
                        // start or end would appear as the text "null".
                        StringBuilder bld = new StringBuilder(value).append(" ").append(startTime).append(" - ").append(endTime);
                        ((TextView)view).setText(bld.toString());
                        result = true;
                        break;
                    case R.id.session_list_location:
                        String venueName = cursor.getString(cursor.getColumnIndex("venue_name"));
                        String[] tokens = { value, venueName };
                        ((TextView)view).setText(Joiner.on(", ").skipNulls().join(tokens));
                        result = true;
                        break;
                    case R.id.session_list_note:
                        if (TextUtils.isEmpty(value)) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                        ((TextView)view).setText(value);
                        result = true;
                        break;
                    case R.id.session_list_state_indicator:
                        String sessionType = cursor.getString(cursor.getColumnIndex("agendaRole_sessionType"));
                        String status = cursor.getString(cursor.getColumnIndex("agendaRole_status"));
                        String type = cursor.getString(cursor.getColumnIndex("agendaRole_type"));
                        // The indicator drawing is shared with the programme list's binder; the
                        // arguments are passed in the order sessionType, type, status.
                        ProgrammeListFragment.ProgrammeViewBinder.setIndicator(view, sessionType, type, status);
                        result = true;
                        break;
                }
            }

            return result;
        }
    }
}
