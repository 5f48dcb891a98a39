/*
 * Lists each session that has at least one insight, drawn from both the session and agendaSession
 * tables, and opens the insights of a tapped session. The loader job inner-joins each table with
 * insight and unions the two results. It then selects from that union as a subquery with the
 * current text filter, one row per session_id, ordered by start time and keyword. Tapping a row
 * passes its session id and name to InsightListFragment, which therefore shows its titled layout
 * whenever the name is non-empty.
 */
package com.galnotro.maa.ui.fragments.events;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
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
    // Runs refresh with a null filters Bundle once the activity is available; the query itself
    // reads its filter through getFilters inside the loader job.
    refresh(null);
  }

  @Override
  public Loader<Cursor> getCursorLoader(Bundle args) {
    return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
      public Cursor run() {
        // Inner join, so sessions without insights drop out; a session with n insights yields n
        // rows here, and the GROUP BY on session_id later collapses them into one.
        String tables = DbHelper.Tables.from("session")
          .join("insight").on("session_id", "insight_sessionId").toString();
        String sessionQuery = SQLiteQueryBuilder.buildQueryString(false, tables, null, null, null, null, null, null);

        // Same join for agenda sessions, matching insight_sessionId against agendaSession_id.
        tables = DbHelper.Tables.from("agendaSession")
          .join("insight").on("agendaSession_id", "insight_sessionId").toString();
        String agendaSessionQuery = SQLiteQueryBuilder.buildQueryString(false, tables, null, null, null, null, null, null);

        String query = DbProvider.buildUnionQuery(true, new String[]{sessionQuery, agendaSessionQuery}, null, null);

        // textFilterSelection receives the builder and the list to fill with the WHERE text and
        // its bound values for session_name; if the builder stays empty, buildQueryString leaves
        // out the WHERE clause.
        StringBuilder sbSelection = new StringBuilder();
        ArrayList<String> arSelectionArgs = new ArrayList<String>();
        Bundle filters = getFilters();
        String textFilter = filters.getString(Filterable.FILTER_TEXT);
        DbHelper.textFilterSelection(textFilter, sbSelection, arSelectionArgs, "session_name");

        // build the projection
        String[] columns = {
          "_id",
          "session_id",
          "session_name"
        };

        // Yields the ORDER BY clause "session_startDatetime, session_keyword": earlier sessions
        // first, with ties broken by keyword.
        StringBuilder sbOrderBy = new StringBuilder("session_startDatetime").append(", ")
          .append("session_keyword");

        // use the union query as a subquery
        query = SQLiteQueryBuilder.buildQueryString(false, "(" + query + ")", columns,
          sbSelection.toString(), "session_id", null, sbOrderBy.toString(), null);

        // The selection values are bound in the order they were added to the list, which must
        // match the order of their placeholders in sbSelection.
        String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
        Cursor cursor = DbProvider.getInstance().query(query, selectionArgs);

        return cursor;
      }
    });
  }

  @Override
  public ListAdapter getCursorAdapter(final Cursor cursor) {
    // Shows session_name in list_item_text and registers a content observer on the cursor.
    SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
      R.layout.multiline_list_item, cursor,
      new String[]{"session_name"},
      new int[]{R.id.list_item_text},
      CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

    return adapter;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // For a cursor-backed adapter the item is the adapter's Cursor moved to this row, so its
    // columns are read straight away.
    Cursor cursor = (Cursor) parent.getItemAtPosition(position);

    Bundle b = new Bundle();

    // getColumnIndex returns -1 for a missing column; both names come from the outer projection in
    // getCursorLoader, so renaming them there must be mirrored here.
    String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
    b.putString(InsightListFragment.ARG_SESSION_ID, sessionId);
    String sessionTitle = cursor.getString(cursor.getColumnIndex("session_name"));
    b.putString(InsightListFragment.ARG_SESSION_TITLE, sessionTitle);

    // The host must be MainActivity; showDetail receives the target fragment class and its
    // arguments.
    MainActivity activity = (MainActivity) getActivity();
    activity.showDetail(InsightListFragment.class, b, true);
  }
}
