/*
 * Lists programme sessions whose titles pass a search text given at construction, and opens the
 * chosen one in the session detail screen. getCursorLoader builds a loader job that puts one SQL
 * query together: the programme tables plus session, rooms, venues and notes, filtered on the
 * title and grouped to one row per session. getCursorAdapter binds the rows through
 * ProgrammeListFragment's view binder, and onCursorChanged hands that binder the filter text
 * again. The search text sits in the fragment arguments under Filterable.FILTER_TEXT, and the
 * loader, the binder and the detail arguments all read it from there.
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
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

import java.util.ArrayList;

public class GlobalSearchProgrammeListFragment extends BaseListFragment {

    public GlobalSearchProgrammeListFragment() {

    }

    /**
     * The search text goes into the arguments bundle under FILTER_TEXT, where every later step
     * reads it back instead of keeping a field.
     */
    public GlobalSearchProgrammeListFragment(String searchText) {
        super(322);


        getArguments().putString(Filterable.FILTER_TEXT, searchText);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts the first load; no filter bundle is passed because the search text already sits
        // in the arguments.
        refresh(null);
    }

    @Override
    public Loader<Cursor> getCursorLoader(Bundle args) {

        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {

            @Override
            public Cursor run() {
                // Holds the values for the ? placeholders in the order they appear in the SQL; the
                // programme tables get the list first, so any values they add come before the
                // title filter's.
                ArrayList<String> arSelectionArgs = new ArrayList<String>();

                // Left joins keep sessions that have no room, venue or note, with those columns
                // coming back null.
                String tables = DbHelper.Tables
                        .from(
                                ProgrammeFragment.getProgrammeTables(arSelectionArgs)
                                        .append ("session")
                                        .toString ()
                             )
                        .leftJoin ("room")
                        .on ("session_roomId", "room_id")
                        .leftJoin ("venue")
                        .on ("room_venueId", "venue_id")
                        .leftJoin ("sessionNote")
                        .on ("session_id", "sessionNote_sessionId")
                        .toString();

                // None of the agendaRole_* columns belong to session, room, venue or sessionNote,
                // so they must come from the programme tables.
                String[] columns = {
                        "session._id",
                        "session_id",
                        "session_title",
                        "session_startTime",
                        "session_endTime",
                        "session_roomId",
                        "session_startDatetime",
                        "session_keyword",
                        "session_cancelled",
                        "room_name",
                        "venue_name",
                        "sessionNote_note",
                        "agendaRole_sessionType",
                        "agendaRole_status",
                        "agendaRole_type",
                        "agendaRole_watching",
                };

                StringBuilder sbSelection = new StringBuilder();

                String textFilter = getArguments().getString(Filterable.FILTER_TEXT);

                // Appends the title condition to sbSelection and its values to arSelectionArgs,
                // keeping both in step.
                DbHelper.textFilterSelection (textFilter, sbSelection, arSelectionArgs, "session_title");

                StringBuilder sbOrderBy = new StringBuilder("session_startDatetime")
                        .append(", ")
                        .append("session_keyword")
                        .append(", ")
                        .append("session_title");

                // DISTINCT plus GROUP BY session_id gives one row per session even when the joins
                // yield several rows for it. For example, a session with two matching joined rows
                // still shows once. Rows sort by start time, then keyword, then title.
                String query = SQLiteQueryBuilder.buildQueryString(true, tables, columns, sbSelection.toString(), "session_id", null, sbOrderBy.toString(), null);

                return DbProvider.getInstance().query(query, arSelectionArgs.toArray(new String[arSelectionArgs.size()]));
            }
        });

    }

    @Override
    public ListAdapter getCursorAdapter(Cursor cursor) {
        int itemLayout = R.layout.session_list_item;
        String[] from = new String[] {"session_title", "session_startTime", "room_name", "sessionNote_note", "_id"};
        int[] to = new int[] {R.id.session_list_title, R.id.session_list_date, R.id.session_list_location, R.id.session_list_note, R.id.session_list_state_indicator};

        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor for content changes.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), itemLayout, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // The shared programme binder fills each view from its column, including _id for the state
        // indicator, and also gets the search text.
        ProgrammeListFragment.ProgrammeViewBinder binder = new ProgrammeListFragment.ProgrammeViewBinder();

        binder.setTextFilter(getArguments().getString(Filterable.FILTER_TEXT));

        adapter.setViewBinder(binder);

        return adapter;
    }

    @Override
    public void onCursorChanged(Cursor cursor) {
        super.onCursorChanged(cursor);

        // Both casts assume the list adapter is the one getCursorAdapter built, still carrying a
        // ProgrammeViewBinder.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();

        ProgrammeListFragment.ProgrammeViewBinder binder = (ProgrammeListFragment.ProgrammeViewBinder) adapter.getViewBinder();

        binder.setTextFilter(getArguments().getString(Filterable.FILTER_TEXT));
    }


    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Cursor item = (Cursor) l.getItemAtPosition(position);

        String itemId = item.getString (item.getColumnIndex ("session_id"));
        // The session_id values gathered from the result cursor go along with the chosen id.
        ArrayList<String> idsArray = DbHelper.getColumnArrayList(item, "session_id");

        showDetail(itemId, idsArray);
    }

    /**
     * Packs the chosen id, the id list and the search text into the arguments, then asks the host
     * activity, which must be a MainActivity, to show SessionDetailFragment.
     */
    public void showDetail(String itemId, ArrayList<String> idsArray) {
        Bundle args = new Bundle();
        args.putString(SessionDetailFragment.ARG_ID, itemId);
        args.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);

        String textFilter = getArguments().getString(Filterable.FILTER_TEXT);
        args.putString(Filterable.FILTER_TEXT, textFilter);

        ((MainActivity) getActivity()).showDetail(SessionDetailFragment.class, args, false);
    }


}
