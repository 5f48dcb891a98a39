/*
 * Lists venues, optionally narrowed by a text filter, with the primary venue first, and opens a
 * venue's detail on tap. The base class supplies the filter bundle to getCursorLoader and binds
 * the resulting cursor through getCursorAdapter. The term constructor seeds FILTER_TEXT in that
 * bundle before any load runs.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.galnotro.maa.R;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.DetailFragment;
import com.galnotro.maa.ui.fragments.base.FilterableListFragment;

import java.util.ArrayList;

public class VenueListFragment extends FilterableListFragment {

    public VenueListFragment() {
        super(282);
    }

    public VenueListFragment(String term) {
        this();

        // Seeds the text filter so the first load is already narrowed to this term.
        getFilters().putString(FILTER_TEXT, term);
    }

    @Override
    public Loader<Cursor> getCursorLoader(Bundle filters) {
        String[] projection = new String[] {
                "_id",
                "venue_id",
                "venue_name"
        };

        String textFilter = filters.getString(FILTER_TEXT);
        StringBuilder sbSelection = new StringBuilder();
        ArrayList<String> arSelectionArgs = new ArrayList<>();

        // Hands both builders to the helper, which writes the venue_name text clause and its
        // arguments into them.
        DbHelper.textFilterSelection(
                textFilter,
                sbSelection,
                arSelectionArgs,
                "venue_name"
        );

        // Build order by statement for custom list order (primary venue must be on top)
        StringBuilder sbOrderBy = new StringBuilder("CASE ");
        // The sort key is 0 for the primary venue and the name for all others; SQLite orders
        // integers before text, so the primary venue comes first. Example: Alpha (not primary) and
        // Beta (primary) get keys "Alpha" and 0, so Beta is listed first.
        sbOrderBy.append("WHEN ").append("venue_primary").append(" = ? THEN 0 ");
        sbOrderBy.append("ELSE ").append("venue_name");
        sbOrderBy.append(" END");

        // Added after the filter arguments, so this value follows them in the array, matching the
        // ORDER BY placeholder's place after the WHERE clause.
        arSelectionArgs.add("true");
        String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);

        return new SupportCursorLoader(
                getActivity(),
                false,
                "venue",
                projection,
                sbSelection.toString(),
                selectionArgs,
                null,
                null,
                sbOrderBy.toString(),
                null
        );
    }

    @Override
    public ListAdapter getCursorAdapter(Cursor data) {
        int layout = R.layout.simple_list_item;

        String[] from = new String[] {
                "venue_name"
        };

        int[] to = new int[] {
                R.id.list_item_text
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
        // The adapter returns its cursor moved to the tapped row, so the reads below come from
        // that venue.
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        Bundle otrasArgs = new Bundle();

        String venueId = cursor.getString(cursor.getColumnIndex("venue_id"));
        otrasArgs.putString(DetailFragment.ARG_ID, venueId);

        // Passes the venue ids collected from the cursor as well as the tapped id.
        ArrayList<String> idsArray = DbHelper.getColumnArrayList(
                cursor,
                "venue_id"
        );

        otrasArgs.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);

        ((MainActivity) getActivity()).showDetail(
                VenueDetailFragment.class,
                otrasArgs,
                false
        );

        // Tracking
        String venueName = cursor.getString(cursor.getColumnIndex("venue_name"));

        // Records the browse event with the tapped venue's id and name.
        Tracker.track(
                "browse-venues",
                false,
                "venueId", venueId,
                "venueName", venueName
        );
    }
}
