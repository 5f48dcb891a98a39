/*
 * Lists attending organizations, optionally narrowed by a text filter, and opens an organization's
 * detail page when one is tapped. FilterableListFragment hands its filter bundle to
 * getCursorLoader. There the text filter becomes a selection on organization_commonName through
 * DbHelper.textFilterSelection, and rows are sorted by that name, ignoring case. The adapter shows
 * each row's name and country. A tap passes the tapped id and the cursor's list of ids to
 * MainActivity.showDetail, then records a tracking event.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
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

/**
 * Fragment that shows the attending organizations.
 */
public class OrganizationListFragment extends FilterableListFragment {

    /**
     * Constructor.
     */
    public OrganizationListFragment() {
        super(260);
    }

    /**
     * Constructor, which may pass in some filter text directly.
     *
     * @param text The filter text.
     */
    public OrganizationListFragment(final String text) {
        // Chaining to this() runs the base setup first, so the filter bundle exists before the
        // search text is put into it.
        this();

        // Add the search term to the filters
        getFilters().putString(FILTER_TEXT, text);
    }

    @Override
    public Loader<Cursor> getCursorLoader(final Bundle args) {

        final String[] projection = new String[] {
                "_id",
                "organization_id",
                "organization_name",
                "organization_country"
        };

        // textFilterSelection appends the clause and its values to these two together; they must
        // stay in step, since each ? is bound to the next value in order.
        final StringBuilder sbSelection = new StringBuilder();
        final ArrayList<String> arSelectionArgs = new ArrayList<>();

        // Check for text search filter
        final String textFilter = args.getString(FILTER_TEXT);
        DbHelper.textFilterSelection(textFilter, sbSelection, arSelectionArgs,
                "organization_commonName");

        // Convert Selection Args List to Array
        final String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);

        // COLLATE NOCASE sorts names regardless of letter case.
        final StringBuilder sbOrderBy = new StringBuilder("organization_commonName")
                .append(" COLLATE NOCASE");

        // The "_id" column in the projection is the one CursorAdapter needs to identify rows.
        return new SupportCursorLoader(getActivity(), false, "organization", projection,
                sbSelection.toString(), selectionArgs, null, null, sbOrderBy.toString(), null);
    }

    @Override
    public ListAdapter getCursorAdapter(final Cursor cursor) {

        final int layoutResId = R.layout.organization_list_item;

        final String[] from = new String[] {
            "organization_name",
            "organization_country"
        };

        // Paired by index with from: organization_name fills organization_list_name and
        // organization_country fills organization_list_country.
        final int[] to = new int[] {
            R.id.organization_list_name,
            R.id.organization_list_country
        };

        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layoutResId,
                cursor, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        return adapter;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {

        // For a cursor-backed adapter, the item is the adapter's cursor moved to the tapped row,
        // so the reads below come from that row.
        final Cursor cursor = (Cursor) parent.getItemAtPosition(position);

        final Bundle args = new Bundle();
        final String organizationId = cursor.getString(
                cursor.getColumnIndex("organization_id"));
        args.putString(DetailFragment.ARG_ID, organizationId);

        // The id list goes in with the tapped id under ARG_IDS_ARRAY, so the detail screen
        // receives the listed organizations' ids as well as the chosen one.
        final ArrayList<String> idsArray = DbHelper.getColumnArrayList(cursor,
                "organization_id");
        args.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);

        ((MainActivity) getActivity()).showDetail(OrganizationDetailFragment.class, args, false);

        // Track the detail view
        final String organizationName = cursor.getString(
                cursor.getColumnIndex("organization_name"));
        // Arguments after the event name and flag are given as key, value pairs: the id and name
        // of the organization opened.
        Tracker.track("browse-organisation", true,
                "organizationId", organizationId,
                "organizationName", organizationName);
    }
}
