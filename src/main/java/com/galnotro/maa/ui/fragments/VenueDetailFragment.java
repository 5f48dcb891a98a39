/*
 * Shows one venue. On activity creation it restarts a cursor loader that reads the venue's name
 * from the venue table, keyed by getDetailId(). When a row arrives, the callback fills the name
 * view, installs a three-page ViewPager backed by the nested adapter, and reveals the pager
 * header. The adapter picks each page's fragment by comparing its title text against the same
 * string resources used to build the titles array, so the two must stay in step.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

public class VenueDetailFragment extends DetailFragment {

    /**
     * Gives every page fragment the same venue id, which it gets once at construction.
     */
    private static class VenuePagerAdapter extends BasePagerAdapter {

        private String mVenueId;

        public VenuePagerAdapter(FragmentManager fragmentManager, String[] titles, String venueId) {
            super(fragmentManager, titles);
            mVenueId = venueId;
        }

        @Override
        public Fragment getFragment(int position) {
            // Pages are matched by title text, not by position, so reordering the titles array
            // moves pages without changing this method. A title that matches none of the three
            // strings yields null. Example: position 1 carries the floor_levels string, fails the
            // first test, passes the second, and gets a FloorLevelListFragment.
            String title = getPageTitle(position).toString();

            return
                    title.equals(App.getContext().getString(R.string.details)) ?
                            new VenueDetailDetailsFragment(mVenueId) :

                            title.equals(App.getContext().getString(R.string.floor_levels)) ?
                                    new FloorLevelListFragment(mVenueId) :

                                    title.equals(App.getContext().getString(R.string.rooms)) ?
                                            new VenueRoomsListFragment(mVenueId) : null;
        }
    }

    /**
     * Loader callbacks for this fragment; only the CURSOR_GET_VENUE id is handled here.
     */
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            SupportCursorLoader ret = null;

            // Any other id falls through and returns null.
            switch (id) {
                case LoaderId.CURSOR_GET_VENUE:
                    String[] projection = new String[] {
                            "venue_name"
                    };

                    // The single placeholder is bound to the detail id given in selectionArgs
                    // below.
                    String selection = "venue_id = ?";

                    String[] selectionArgs = new String[] {
                            getDetailId()
                    };

                    ret = new SupportCursorLoader(
                            getActivity(),
                            false,
                            "venue",
                            projection,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            null,
                            null
                    );

                    break;
            }

            return ret;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            switch (loader.getId()) {
                case LoaderId.CURSOR_GET_VENUE:
                    // A null, closed or empty cursor leaves the view untouched. Only the first row
                    // is read, so a venue id matching several rows still shows one name.
                    if (data != null && !data.isClosed() && data.moveToFirst()) {
                        TextView tvName = (TextView) getView().findViewById(R.id.venue_detail_name);
                        String name = data.getString(data.getColumnIndex("venue_name"));
                        tvName.setText(name);

                        // This order fixes the page order, and each string must equal one that
                        // getFragment compares against.
                        String[] titles = new String[] {
                                getString(R.string.details),
                                getString(R.string.floor_levels),
                                getString(R.string.rooms)
                        };

                        // A fresh adapter is built on every finished load, replacing any earlier
                        // one.
                        ViewPager pager = (ViewPager) getView().findViewById(R.id.detail_pager);
                        pager.setAdapter(
                                new VenuePagerAdapter(
                                        getChildFragmentManager(),
                                        titles,
                                        getDetailId()
                                )
                        );

                        // The header is revealed only after a row has loaded, so it never appears
                        // above an empty pager.
                        View pagerHeader = getView().findViewById(R.id.detail_pager_header);
                        pagerHeader.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            /** No-op **/
        }
    };

    /** ****************************************************************************
     * FRAGMENT LIFECYCLE
     * *****************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.venue_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restartLoader discards any existing loader with this id, so each activity creation runs
        // a new query instead of reusing cached results.
        getLoaderManager().restartLoader(LoaderId.CURSOR_GET_VENUE, null, cursorCallbacks);
    }
}
