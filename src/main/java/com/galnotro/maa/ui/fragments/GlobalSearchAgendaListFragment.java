/*
 * Searches agenda sessions for a term and lists the matches, opening a session detail or a
 * personal-entry detail when a row is tapped. The loader job unions agendaSession rows with
 * personalEntry rows, left-joins roles, rooms, venues and notes, filters on the session title, and
 * orders by start time and then title. The search term kept in the arguments feeds the query, the
 * view binder and the detail screen. onItemClick passes the tapped id, every listed id with its
 * session type, and the term.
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
import com.galnotro.maa.common.AgendaInfo;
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
	

	public GlobalSearchAgendaListFragment() { }
	
	public GlobalSearchAgendaListFragment(String searchTerm) {
        super(LoaderId.CURSOR_GET_GLOBAL_SEARCH_AGENDA);
        // The term is stored under Filterable.FILTER_TEXT, where the loader job, the view binder
        // and onItemClick read it back.
        getArguments().putString(Filterable.FILTER_TEXT, searchTerm);
	}


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Initialize the loader
        refresh(null);
    }
    
	@Override
	public Loader<Cursor> getCursorLoader(Bundle args) {

		// A Job builds the SQL by hand, because a union followed by joins can't be expressed as
		// one table, column and selection call.
		return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
            @Override
            public Cursor run() {
                ArrayList<String> arSelectionArgs = new ArrayList<String>();

                String [] a_AgendaSessionColumns = {"_id",
                        "agendaSession_id",
                        "agendaSession_title",
                        "agendaSession_startDatetime",
                        "agendaSession_endDatetime",
                        "agendaSession_startTime",
                        "agendaSession_endTime",
                        "agendaSession_description",
                        "agendaSession_cancelled",
                        "agendaSession_roomId",
                        "1 AS isAgendaSession"
                };

                // The inner selects have no where clause; filtering is applied once to the outer
                // query over the union.
                String inner1 = SQLiteQueryBuilder.buildQueryString(false, "agendaSession", a_AgendaSessionColumns,
                        null, null, null, null, null);

                // Personal entries are padded with nulls to match the session columns of the union
                String [] a_PersonalEntryColumns = {"_id",
                        "personalEntry_id",
                        "personalEntry_subject",
                        "personalEntry_startDatetime",
                        "personalEntry_endDatetime",
                        "personalEntry_startTime",
                        "personalEntry_endTime",
                        "null",
                        "null",
                        "null",
                        "0"
                };

                String inner2 = SQLiteQueryBuilder.buildQueryString(false, "personalEntry", a_PersonalEntryColumns,
                        null, null, null, null, null);

                // Column names of a union come from its first select, so personalEntry_subject
                // appears as agendaSession_title, and personal rows carry isAgendaSession 0.
                String firstInner = DbProvider.buildUnionQuery(true, new String[]{inner1, inner2}, null, null);

                // Left joins keep rows without a role, room, venue or note, with those columns
                // null; personal rows have a null room id, so they never match a room or venue.
                String tables = DbHelper.Tables.from(firstInner)
                        .leftJoin("agendaRole").on("agendaSession_id",
                                "agendaRole_sessionId")
                        .leftJoin("room").on("agendaSession_roomId",
                                "room_id")
                        .leftJoin("venue").on("room_venueId", "venue_id")
                        .leftJoin("sessionNote").on("agendaSession_id",
                                "sessionNote_sessionId")
                        .toString();

                StringBuilder sbSelection = new StringBuilder();
                String FilterText = getArguments().getString(Filterable.FILTER_TEXT);
                // DbHelper.textFilterSelection fills sbSelection and arSelectionArgs from the
                // term, and they become the where clause and its bound values below.
                DbHelper.textFilterSelection(FilterText, sbSelection, arSelectionArgs, "agendaSession_title");

                // Rows sort by start datetime, and sessions starting at the same moment sort by
                // title.
                StringBuilder sbOrderBy = new StringBuilder().append("agendaSession_startDatetime")
                        .append(", ").append("agendaSession_title");


                // Null columns select every column of the joined tables, so room_name,
                // agendaRole_status, sessionNote_note and isAgendaSession can all be read by name.
                String query = SQLiteQueryBuilder.buildQueryString(false, tables, null, sbSelection.toString(),
                        null, null, sbOrderBy.toString(), null);
                // Bound values stay separate from the SQL string and are passed alongside the
                // query.
                String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);

                return DbProvider.getInstance().query(query, selectionArgs);
            }
        });
	}
    
	@Override
	public ListAdapter getCursorAdapter(Cursor cursor) {
		int layout = R.layout.session_list_item;
		// Paired by position with the view ids below: title to title, start time to date, room
		// name to location, role status to invitation, note to note, session id to the state
		// indicator.
		String[] from = { "agendaSession_title",
                            "agendaSession_startTime",
							"room_name",
							"agendaRole_status",
                            "sessionNote_note",
							"agendaSession_id" };
		int[] to = {R.id.session_list_title, R.id.session_list_date, R.id.session_list_location, 
					R.id.session_list_invitation, R.id.session_list_note, R.id.session_list_state_indicator };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// The binder from AgendaListFragment controls how these columns are shown, and it is given
		// the search term.
		AgendaListFragment.AgendaViewBinder viewBinder = new AgendaListFragment.AgendaViewBinder();
		viewBinder.setTextFilter(getArguments().getString(Filterable.FILTER_TEXT));
		adapter.setViewBinder(viewBinder);
		return adapter;
	}
    
    @Override
    public void onCursorChanged(Cursor cursor) {
    	super.onCursorChanged(cursor);
    	
        // Configure the view binder with the filter text
    	SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
    	// The binder attached in getCursorAdapter is fetched and given the term again after each
    	// cursor change.
    	AgendaListFragment.AgendaViewBinder viewBinder = (AgendaListFragment.AgendaViewBinder) adapter.getViewBinder();
    	viewBinder.setTextFilter(getArguments().getString(Filterable.FILTER_TEXT));
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Extract the data directly from the cursor
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		Bundle args = new Bundle();
		// Read before the loop below moves the cursor away from the tapped row.
		String sessionId = cursor.getString(cursor.getColumnIndex("agendaSession_id"));
		args.putString(DetailFragment.ARG_ID, sessionId);

        // Retrieve all the session ids from the cursor and add them to the extra parameters
        ArrayList<AgendaInfo> idsArray = new ArrayList<AgendaInfo>();
        // The loop walks the whole adapter cursor, so moveToPosition must restore it: tapping row
        // 3 of 10 leaves the cursor past row 9 until it moves back to row 3, and the
        // isAgendaSession read below depends on that.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            int columnSessionId = cursor.getColumnIndex("agendaSession_id");
            // The role type is null for rows without an agendaRole match, including personal
            // entries.
            int columnSessionType = cursor.getColumnIndex("agendaRole_sessionType");
            do {
                String id_string = cursor.getString(columnSessionId);
                String type_string = cursor.getString(columnSessionType);
                idsArray.add(new AgendaInfo(id_string,type_string));
            } while(cursor.moveToNext());
            cursor.moveToPosition(position);
        }
        // The whole listed sequence goes to the detail screen together with the tapped id.
        args.putSerializable(DetailFragment.ARG_IDS_ARRAY, idsArray);
		
		// Add the filtering text, to be able to highlight matched text in the details
		String textFilter = getArguments().getString(Filterable.FILTER_TEXT);
		args.putString(Filterable.FILTER_TEXT, textFilter);

        // Rows from the personalEntry part of the union are personal entries
        int isAgendaSession = cursor.getInt(cursor.getColumnIndex("isAgendaSession"));
        // A session with no agendaRole row still comes from the agendaSession part.
        if(isAgendaSession == 0){
            ((MainActivity) getActivity()).showDetail(PersonalEntryDetailFragment.class, args, false);
        }
        else {
            ((MainActivity) getActivity()).showDetail(SessionDetailFragment.class, args, false);
        }
    }
}
