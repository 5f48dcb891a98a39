/*
 * Lists the participants whose full name matches the global search term, with follow status and
 * note joined in, sorted by last name and then first name without regard to case. The constructor
 * stores the term in the fragment arguments, onActivityCreated starts loading, and getCursorLoader
 * reads the term back to build the query. getCursorAdapter binds the columns to the list row. A
 * tap opens the participant's detail and records a browse event with the source "Search".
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
import com.galnotro.maa.ui.fragments.base.BaseParticipantListFragment;

import java.util.ArrayList;

public class GlobalSearchParticipantsListFragment extends BaseParticipantListFragment {

	public GlobalSearchParticipantsListFragment() {}
	
	public GlobalSearchParticipantsListFragment(String searchTerm) {
		super(LoaderId.CURSOR_GET_GLOBAL_SEARCH_PARTICIPANTS);
		// The term goes into the arguments bundle that getCursorLoader reads on each load, so it
		// stays with the fragment.
		getArguments().putString(Filterable.FILTER_TEXT, searchTerm);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts as soon as the activity exists, with no extra filters.
		refresh(null);
	}
	
	@Override
	public Loader<Cursor> getCursorLoader(Bundle args) {
		return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
				@Override
				public Cursor run() {
					// Left joins keep participants that have no follow entry or note; those
					// columns are then null in their rows.
					String tables = DbHelper.Tables.from("participant")
							.leftJoin("followedParticipant").on("participant_id", "followedParticipant_id")
							.leftJoin("participantNote").on("participant_id", "participantNote_participantId").toString();
					// The table-qualified participant._id supplies the _id column that the cursor
					// adapter requires.
					String[] columns = new String[]{"participant._id",
									"participant_id",
									"participant_photoUrl",
									"participant_fullName",
									"participant_organizationName",
									"participant_positionTitle",
									"followedParticipant_id",
									"participantNote_note"};

				    StringBuilder sbSelection = new StringBuilder();
				    ArrayList<String> arSelectionArgs = new ArrayList<String>();
				    String textFilter = getArguments().getString(Filterable.FILTER_TEXT);
				    // The text filter appends its own placeholders and arguments, so sbSelection
				    // and arSelectionArgs stay in step.
				    DbHelper.textFilterSelection(textFilter, sbSelection, arSelectionArgs, "participant_fullName");
				    // Example: Adams and adams sort together because of NOCASE, and rows with the
				    // same last name are then ordered by first name.
				    StringBuilder sbOrderBy = new StringBuilder("participant_lastName").append(" COLLATE NOCASE, ")
				    		.append("participant_firstName").append(" COLLATE NOCASE");
				    String query = SQLiteQueryBuilder.buildQueryString(false, tables, columns, sbSelection.toString(), null, null, sbOrderBy.toString(), null);
				    String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
					return DbProvider.getInstance().query(query, selectionArgs);
					
				}
		});
	}

	@Override
	public ListAdapter getCursorAdapter(Cursor cursor) {
		int layout = R.layout.participant_list_item;
		String[] from = new String[]{"participant_photoUrl", 
				"participant_fullName", 
				"participant_organizationName", 
				"participant_positionTitle",
				"followedParticipant_id",
				"participantNote_note"};
		int[] to = new int[]{R.id.participant_list_avatar, 
				R.id.participant_list_name, 
				R.id.participant_list_organization, 
				R.id.participant_list_position, 
				R.id.participant_list_followed, 
				R.id.participant_list_note};
		// The content observer flag lets the adapter react to changes in the cursor's data.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		adapter.setViewBinder(new ParticipantListFragment.ParticipantViewBinder());
		return adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor)parent.getItemAtPosition(position);
		Bundle args = new Bundle();
		// The cursor from getItemAtPosition is already on the tapped row, so the id and name are
		// read directly from it.
		String participantId = cursor.getString(cursor.getColumnIndex("participant_id"));
		String participantName = cursor.getString(cursor.getColumnIndex("participant_fullName"));
		args.putString(ParticipantDetailFragment.ARG_ID, participantId);
		((MainActivity)getActivity()).showDetail(ParticipantDetailFragment.class, args, true);
		ParticipantListFragment.trackBrowseUser(participantId, participantName, "Search");
	}
	
}
