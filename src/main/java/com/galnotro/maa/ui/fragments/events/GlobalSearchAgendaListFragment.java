/*
 * Searches agenda sessions and personal entries for the given text, lists the matches, and opens
 * the matching detail screen when a row is tapped. getCursorLoader builds one SQL query: a union
 * of both tables, left joins for role, room, venue and note, then a filter on the search text and
 * an ordering by start time and name. The search text lives in the fragment arguments and is read
 * by the query, the view binder, cursor updates and clicks. onActivityCreated triggers the first
 * load through refresh.
 */
package com.galnotro.maa.ui.fragments.events;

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
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

import java.util.ArrayList;

public class GlobalSearchAgendaListFragment extends BaseListFragment {

    public GlobalSearchAgendaListFragment() {
        super();
    }

    /**
     * The search text goes into the fragment arguments, which survive recreation and are where
     * every other method reads it from.
     */
    public GlobalSearchAgendaListFragment(String searchText) {
        super(LoaderId.CURSOR_GET_GLOBAL_SEARCH_AGENDA);

        Bundle args = getArguments();
        args.putString(Filterable.FILTER_TEXT, searchText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refresh(null);
    }

    @Override
    public Loader<Cursor> getCursorLoader(Bundle args) {
        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
            public Cursor run() {

                String query;

                // Agenda sessions and personal entries are merged with a union,
                // then joined with roles, rooms, venues and notes.
                ArrayList<String> arSelectionArgs = new ArrayList<String>();

                // Both SELECT lists need the same eleven columns for the union; the literal 1
                // marks rows that come from agendaSession.
                String[] agendaFields = new String[]{"_id",
                        "agendaSession_id", "agendaSession_name",
                        "agendaSession_startDatetime", "agendaSession_endDatetime",
                        "agendaSession_startTime", "agendaSession_endTime",
                        "agendaSession_description", "agendaSession_cancelled",
                        "agendaSession_roomId", "1 AS isAgendaSession"};

                String agendaSQLQry = SQLiteQueryBuilder.buildQueryString(false, "agendaSession", agendaFields, null, null,
                        null, null, null);

                // The null columns and the literal 0 line up with description, cancelled, roomId
                // and the isAgendaSession flag. SQLite names union columns after the first SELECT,
                // so a personal entry's subject and times appear as agendaSession_name and
                // agendaSession_startDatetime and are filtered and sorted together with the
                // sessions.
                String[] personalEntryFields = new String[]{"_id",
                        "personalEntry_id", "personalEntry_subject",
                        "personalEntry_startDatetime", "personalEntry_endDatetime",
                        "personalEntry_startTime", "personalEntry_endTime", "null",
                        "null", "null", "0"};

                String personalEntrySQLQry = SQLiteQueryBuilder.buildQueryString(false, "personalEntry", personalEntryFields,
                        null, null, null, null, null);

                query = DbProvider.buildUnionQuery(true, new String[]{agendaSQLQry, personalEntrySQLQry}, null, null);

                // The joins run on the union result, so for personal entry rows the null roomId
                // leaves the room and venue columns null.
                query = DbHelper.Tables.from(query).leftJoin("agendaRole")
                        .on("agendaSession_id", "agendaRole_sessionId")
                        .leftJoin("room").on("agendaSession_roomId", "room_id")
                        .leftJoin("venue").on("room_venueId", "venue_id")
                        .leftJoin("sessionNote")
                        .on("agendaSession_id", "sessionNote_sessionId").toString();

                StringBuilder sbSelection = new StringBuilder();
                String searchText = getArguments().getString(Filterable.FILTER_TEXT);

                // Appends a WHERE fragment to sbSelection and its values to arSelectionArgs,
                // keeping the placeholders and the arguments in the same order.
                DbHelper.textFilterSelection(searchText, sbSelection, arSelectionArgs, "agendaSession_name");

                StringBuilder sbOrderBy = new StringBuilder("agendaSession_startDatetime").append(", ").append(
                        "agendaSession_name");

                // With null columns, buildQueryString yields SELECT * over the joined union, so
                // every joined column reaches the cursor, including room_name and the
                // isAgendaSession flag read later.
                query = SQLiteQueryBuilder.buildQueryString(false, query, null, sbSelection.toString(), null, null, sbOrderBy.toString(),
                        null);

                String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);

                return DbProvider.getInstance().query(query, selectionArgs);
            }
        });
    }

    @Override
    public ListAdapter getCursorAdapter(Cursor cursor) {

        int layout = R.layout.session_list_item;

        // Fields from the Cursor.

        String[] fields = new String[]{"agendaSession_name", "agendaSession_startTime", "room_name",
                "agendaRole_status", "sessionNote_note", "agendaSession_id"};

        // Destination views.

        int[] views = new int[]{R.id.session_list_title, R.id.session_list_date, R.id.session_list_location, R.id.session_list_invitation,
                R.id.session_list_note, R.id.session_list_state_indicator};

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, cursor, fields, views, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // Process the data.

        AgendaListFragment.AgendaViewBinder binder = new AgendaListFragment.AgendaViewBinder();
        String searchText = getArguments().getString(Filterable.FILTER_TEXT);
        binder.setTextFilter(searchText);
        adapter.setViewBinder(binder);

        return adapter;
    }

    @Override
    public void onCursorChanged(Cursor cursor) {
        super.onCursorChanged(cursor);

        // The casts rely on the adapter and binder created in getCursorAdapter; the filter text is
        // set again on each new cursor so the binder matches the current arguments.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
        AgendaListFragment.AgendaViewBinder binder = (AgendaListFragment.AgendaViewBinder) adapter.getViewBinder();
        String searchText = getArguments().getString(Filterable.FILTER_TEXT);
        binder.setTextFilter(searchText);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);

        Bundle args = new Bundle();
        // For personal entry rows this column holds personalEntry_id, so the same ARG_ID key
        // serves both detail screens.
        String sessionId = cursor.getString(cursor.getColumnIndex("agendaSession_id"));
        args.putString(DetailFragment.ARG_ID, sessionId);

        String searchText = getArguments().getString(Filterable.FILTER_TEXT);
        args.putString(Filterable.FILTER_TEXT, searchText);

        // Rows from the personalEntry part of the union are personal entries; a session
        // with no agendaRole row still comes from the agendaSession part.
        int isAgendaSession = cursor.getInt(cursor.getColumnIndex("isAgendaSession"));

        // The flag is the literal 1 or 0 from the union's SELECT lists and selects the detail
        // fragment class; both branches pass the same id and search text.
        if (isAgendaSession == 0) {
            ((MainActivity) getActivity()).showDetail(PersonalEntryDetailFragment.class, args, true);
        } else {
            ((MainActivity) getActivity()).showDetail(SessionDetailFragment.class, args, true);
        }

    }

}
