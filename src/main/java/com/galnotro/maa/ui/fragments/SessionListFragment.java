/*
 * Lists sessions whose chosen column matches any of a set of values. Rows come from the union of
 * the session and agendaSession tables, with room, venue, contribution, note and agenda-role data
 * joined in. The column name and values travel in the fragment arguments: onActivityCreated passes
 * them to refresh, and getCursorLoader turns them into a parameterised IN query. getCursorAdapter
 * binds the rows through SessionViewBinder, which merges date, time and location fields and hides
 * empty ones. Tapping a row opens SessionDetailFragment with the tapped id and the cursor's
 * session ids.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.galnotro.maa.R;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The blocks in which the programme is divided
 */
public class SessionListFragment extends BaseListFragment {
    private static final String CLASS = SessionListFragment.class.getName();
    /**
     * Keys are the fully qualified class name plus a suffix, so ARG_COLUMN is
     * "com.galnotro.maa.ui.fragments.SessionListFragment.column".
     */
    public static final String ARG_COLUMN = CLASS + ".column";
    public static final String ARG_VALUES = CLASS + ".values";

    /**
     * The empty constructor stores no column or values. The framework uses a public no-argument
     * constructor when it recreates a fragment, and restores the arguments Bundle set earlier.
     */
    public SessionListFragment() {}

    public SessionListFragment(String argColumn, String[] argValues) {
        super(241);
        // Adds the filter to the Bundle the base constructor already attached, so anything the
        // base stored there is kept; a null Bundle here would throw.
        Bundle args = getArguments();
        args.putString(ARG_COLUMN, argColumn);
        args.putStringArray(ARG_VALUES, argValues);
        setArguments(args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only when the base class reports a non-negative loader id; the whole arguments
        // Bundle, including ARG_COLUMN and ARG_VALUES, becomes the loader's args.
        if (getLoaderId() >= 0) {
            Bundle args = getArguments();
            refresh(args);
        }
    }

    @Override
    public Loader<Cursor> getCursorLoader(final Bundle args) {
        // The query is built inside the Job when the loader calls run(), from the args captured
        // for this load.
        return new SupportCursorLoader(getActivity(),
                new SupportCursorLoader.Job() {
            @Override
            public Cursor run() {
                // Both inner queries select every column (null projection), so the two tables must
                // match column for column for the union to be valid SQL.
                String sessionQuery = SQLiteQueryBuilder.buildQueryString(
                        false, "session", null, null, null, null, null, null
                );
                String agendaQuery = SQLiteQueryBuilder.buildQueryString(
                        false, "agendaSession", null, null, null, null, null, null
                );
                String union = DbProvider.buildUnionQuery(
                        true, new String[]{ sessionQuery, agendaQuery }, null, null
                );
                // The union is aliased as session so the projection can name session._id. Each
                // left join keeps sessions that have no room, venue, contribution, note or agenda
                // role, with those columns null.
                String tables = DbHelper.Tables.from(union).alias("session")
                        .leftJoin("room").on(
                        "session_roomId",
                        "room_id")
                        .leftJoin("venue").on(
                        "room_venueId",
                        "venue_id")
                        .leftJoin("contribution").on(
                        "session_id",
                        "contribution_sessionId")
                        .leftJoin("sessionNote").on(
                        "session_id",
                        "sessionNote_sessionId")
                        .leftJoin("agendaRole").on(
                        "session_id",
                        "agendaRole_sessionId")
                        .toString();
                String[] columns = new String[]{
                        "session._id",
                        "session_id",
                        "session_title",
                        "session_displayDate",
                        "session_startTime",
                        "session_endTime",
                        "room_name",
                        "venue_name",
                        "sessionNote_note",
                        "agendaRole_sessionType",
                        "agendaRole_status",
                        "agendaRole_type",
                        "agendaRole_watching"
                };
                // Builds "<column> IN (?, ?, ...)" with one placeholder per value. For example,
                // column c with values {"7", "9"} gives "c IN (?, ?)" and selectionArgs {"7",
                // "9"}. If ARG_VALUES is absent the list is empty, giving "c IN ()" and null
                // selectionArgs.
                String column = args.getString(ARG_COLUMN);
                StringBuilder sbSelection = new StringBuilder(column);
                sbSelection.append(" IN (");
                String[] selectionArgs = args.getStringArray(ARG_VALUES);
                if (selectionArgs != null) {
                    String[] placeholders = new String[selectionArgs.length];
                    Arrays.fill(placeholders, "?");
                    sbSelection.append(Joiner.on(", ").join(placeholders));
                }
                sbSelection.append(")");
                String selection = sbSelection.toString();
                // The contribution and agenda-role joins can add several rows per session;
                // grouping by session_id folds them into one row per session, ordered by start
                // datetime.
                String groupBy = "session_id";
                String orderBy = "session_startDatetime";
                String query = SQLiteQueryBuilder.buildQueryString(
                        false, tables, columns, selection, groupBy, null, orderBy, null
                );
                return DbProvider.getInstance().query(query, selectionArgs);
            }
        });
    }

    @Override
    public ListAdapter getCursorAdapter(Cursor cursor) {
        // The "_id" entry maps to the state indicator, so the binder is called for that view. Its
        // value only decides visibility; the indicator itself is set from the agendaRole columns.
        int layout = R.layout.session_list_item;
        String[] from = new String[]{
                "session_title",
                "session_displayDate",
                "room_name",
                "sessionNote_note",
                "_id"
        };
        int[] to = new int[]{
                R.id.session_list_title,
                R.id.session_list_date,
                R.id.session_list_location,
                R.id.session_list_note,
                R.id.session_list_state_indicator
        };
        // Makes the adapter register a content observer on the cursor so it reacts to content
        // changes.
        int flags = CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER;
        SimpleCursorAdapter adapter =
                new SimpleCursorAdapter(getActivity(), layout, cursor, from, to, flags);
        adapter.setViewBinder(new SessionViewBinder());
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is the cursor itself, moved to the tapped row, so session_id is read
        // from that row.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        Bundle args = new Bundle();
        String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
        args.putString(SessionDetailFragment.ARG_ID, sessionId);
        // The session_id list built from the whole result is passed under ARG_IDS_ARRAY along with
        // the tapped id, so the detail screen receives the list as well as the starting item.
        ArrayList<String> idsArray = DbHelper.getColumnArrayList(
                cursor, "session_id"
        );
        args.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);
        ((MainActivity) getActivity()).showDetail(
                SessionDetailFragment.class, args, false
        );
    }

    /**
     * Overrides SimpleCursorAdapter's default text binding for the date, note, location and
     * indicator views. Returning false for any other view, such as the title, leaves the default
     * binding to run.
     */
    private static class SessionViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // handled also stays false for empty values, so the default binding still runs on
            // those views while they are hidden.
            boolean handled = false;
            String content = cursor.getString(columnIndex);
            // An empty value hides the view; a non-empty value shows it again.
            if (TextUtils.isEmpty(content)) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                String sessionType, status, type;
                switch (view.getId()) {
                    case R.id.session_list_date:
                        String startTime = cursor.getString(cursor.getColumnIndex(
                                "session_startTime")
                        );
                        String endTime = cursor.getString(cursor.getColumnIndex(
                                "session_endTime")
                        );
                        // Appends the start and end times to the display date: date "D", start
                        // "09:00" and end "10:30" give "D 09:00 - 10:30".
                        StringBuilder sbDate = new StringBuilder(content).append(" ")
                                .append(startTime).append(" - ").append(endTime);
                        TextView tvDate = (TextView) view;
                        tvDate.setText(sbDate.toString());
                        handled = true;
                        break;
                    case R.id.session_list_note:
                        view.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
                        handled = true;
                        break;
                    case R.id.session_list_location:
                        // Joins room and venue names and skips a null venue. "R1" and "Hall" give
                        // "R1, Hall", while "R1" and null give "R1". This runs only when room_name
                        // is non-empty.
                        String[] location = new String[]{
                                content,
                                cursor.getString(cursor.getColumnIndex("venue_name"))
                        };
                        TextView tvLocation = (TextView) view;
                        tvLocation.setText(Joiner.on(", ").skipNulls().join(location));
                        handled = true;
                        break;
                    // Reads the row's three agendaRole columns and hands them to
                    // ProgrammeListFragment's shared helper, in the order sessionType, type,
                    // status.
                    case R.id.session_list_state_indicator:
                        sessionType = cursor.getString(cursor.getColumnIndex(
                                "agendaRole_sessionType")
                        );
                        status = cursor.getString(cursor.getColumnIndex(
                                "agendaRole_status")
                        );
                        type = cursor.getString(cursor.getColumnIndex(
                                "agendaRole_type")
                        );
                        ProgrammeListFragment.ProgrammeViewBinder.setIndicator(
                                view, sessionType, type, status
                        );
                        handled = true;
                        break;
                }
            }
            return handled;
        }
    }
}
