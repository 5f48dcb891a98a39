/*
 * Lists, by title, each session that has at least one insight, and opens its insights when
 * clicked. The loader job joins both session and agendaSession to insight, combines the two
 * results, filters the union by the title text from the current filters, groups it to one row per
 * session_id and orders it by start time and keyword. onItemClick passes the row's id and title
 * through MainActivity to InsightListFragment.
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
import com.galnotro.maa.ui.fragments.base.FilterableListFragment;

import java.util.ArrayList;

public class InsightSessionListFragment extends FilterableListFragment {

	public InsightSessionListFragment() {
		super(402);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		refresh(null);
	}

	@Override
	public Loader<Cursor> getCursorLoader(Bundle args) {

		return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {

            @Override
            public Cursor run() {
                // Sessions and agenda sessions that have insights
                String tblSession = DbHelper.Tables.from("session").join("insight").on("session_id", "insight_sessionId").toString();
                // Selects every column of the join, so a session with three insights yields three
                // rows here; the outer GROUP BY later collapses them.
                String sess = SQLiteQueryBuilder.buildQueryString(false, tblSession, null, null, null, null, null, null);

                String tblAgSess = DbHelper.Tables.from("agendaSession").join("insight").on("agendaSession_id", "insight_sessionId").toString();
                String agSess = SQLiteQueryBuilder.buildQueryString(false, tblAgSess, null, null, null, null, null, null);

                // Combines both result sets into one subquery that the outer query below uses as
                // its table.
                String unionQuery = DbProvider.buildUnionQuery(true, new String[] {sess, agSess}, null, null);


		        StringBuilder sbSelection = new StringBuilder();
		        ArrayList<String> arSelectionArgs = new ArrayList<String>();
		        // The filter text comes from getFilters() rather than the arguments, so a refresh
		        // with new filters changes the result.
		        String textFilter = getFilters().getString(Filterable.FILTER_TEXT);

		        DbHelper.textFilterSelection (textFilter, sbSelection, arSelectionArgs, "session_title");

		        String[] projectionAll = {
		                "_id",
		                "session_id",
		                "session_title"
		        };

		        StringBuilder sbOrderBy = new StringBuilder("session_startDatetime")
				        .append(", ")
		                .append("session_keyword");

                // In parentheses the union serves as a table, and GROUP BY session_id leaves one
                // row per session however many insight rows it had.
                String query = SQLiteQueryBuilder.buildQueryString(false, "(" + unionQuery + ")", projectionAll, sbSelection.toString(), "session_id", null, sbOrderBy.toString(), null);

		        String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);

		        return DbProvider.getInstance().query(query, selectionArgs);
            }
        });
	}

	@Override
	public ListAdapter getCursorAdapter(Cursor cursor) {
		String[] from = {"session_title"};
		int[] to = {R.id.list_item_text};

		// Each row shows only the session title.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.multiline_list_item, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		return adapter;
	}


	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// The title goes along with the id so the insight screen can show it above the list.
		Cursor item = (Cursor) l.getItemAtPosition(position);

		Bundle args = new Bundle();
		String sessionId = item.getString(item.getColumnIndex("session_id"));
		args.putString(InsightListFragment.ARG_SESSION_ID, sessionId);
		String sessionTitle = item.getString(item.getColumnIndex("session_title"));
		args.putString(InsightListFragment.ARG_SESSION_TITLE, sessionTitle);

		((MainActivity) getActivity()).showDetail(InsightListFragment.class, args, false);
	}
}
