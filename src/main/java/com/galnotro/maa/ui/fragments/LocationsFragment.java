/*
 * Builds a pager with a Venues page and a Rooms page, each shown only when its table has rows.
 * onActivityCreated restarts a loader whose job counts venues and rooms in a single-row query.
 * onLoadFinished turns those counts into page titles, sets a new adapter, sets the header
 * visibility and reports page visits through Tracker. refresh forwards the current filters to that
 * adapter once it exists.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.onPageSelectedListener;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter;
import com.galnotro.maa.ui.fragments.base.CategoryFragment;

import java.util.ArrayList;

public class LocationsFragment extends CategoryFragment {

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate (R.layout.list_pager, container, false);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);

		// Restarting, rather than initialising, runs the counts again each time the activity is
		// created; onCreateLoader only builds a loader for LoaderId.CURSOR_GET_LOCATION_PAGES.
		getLoaderManager().restartLoader (280, null, cursorCallbacks);
	}

	private final LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor> () {

		@Override
		public Loader<Cursor> onCreateLoader (int id, Bundle args) {
			Loader<Cursor> loader = null;

			switch (id) {
				case LoaderId.CURSOR_GET_LOCATION_PAGES:
					loader = new SupportCursorLoader (getActivity(), new SupportCursorLoader.Job() {
						@Override
						public Cursor run() {
							// Single row: venue count, room count
							String[] columns = {"COUNT()"};
							// COUNT() with no argument counts the rows of its table, so each
							// subquery returns exactly one row.
							String venuesQueery = SQLiteQueryBuilder.buildQueryString (false, "venue", columns, null, null, null, null, null);
							String roomsQueery = SQLiteQueryBuilder.buildQueryString (false, "room", columns, null, null, null, null, null);
							// With no ON clause the join is the cross product of two single rows,
							// which is what puts both counts side by side in one row.
							String query = SQLiteQueryBuilder.buildQueryString (false, "(" + venuesQueery + ") JOIN (" + roomsQueery + ")", null, null, null, null, null, null);
							return DbProvider.getInstance().query (query, null);
						}
					});
					break;
			}

			return loader;
		}

		@Override
		public void onLoadFinished (Loader<Cursor> loader, Cursor cursor) {
			switch (loader.getId()) {
				case LoaderId.CURSOR_GET_LOCATION_PAGES:
					final ArrayList<String> titles = new ArrayList<String>();
					// A missing, closed or empty cursor leaves titles empty, so the pager has no
					// pages and the header is hidden.
					if (cursor != null && ! cursor.isClosed() && cursor.moveToFirst()) {
						int venuesCount = cursor.getInt(0);
						// Example: 2 venues and 0 rooms give only the venues title, so the pager
						// shows a single page.
						if (venuesCount > 0) {
							titles.add (getString(R.string.venues));
						}
						int roomsCount = cursor.getInt(1);
						if (roomsCount > 0) {
							titles.add (getString(R.string.rooms));
						}
					}

					ViewPager pager = (ViewPager) getView().findViewById (R.id.list_pager);
                    // Every finished load sets a fresh adapter built from the titles just
                    // computed.
                    final LocationsPagerAdapter adapter = new LocationsPagerAdapter(getChildFragmentManager(), titles.toArray (new String[titles.size()]));
					pager.setAdapter (adapter);

					View pagerHeader = getView().findViewById (R.id.list_pager_header);
					pagerHeader.setVisibility (titles.size() > 0 ? View.VISIBLE : View.GONE);

					pager.setOnPageChangeListener (new onPageSelectedListener() {
						@Override
						public void onPageSelected (int position) {
							String title = adapter.getPageTitle (position).toString();
							// Titles are compared with the string resources to decide which
							// tracking event to send.
							if (title.equals (App.getContext().getString (R.string.venues))) {
								Tracker.track ("browse-venues", false);
							} else if (title.equals (App.getContext().getString (R.string.rooms))) {
								Tracker.track ("browse-rooms", false);
							}
						}
					});
					break;
			}
		}

		@Override
		public void onLoaderReset (Loader<Cursor> loader) {
			// Nothing to do here
		}
	};

    @Override
    public void refresh (Bundle filters) {
        ViewPager pager = (ViewPager) getView().findViewById(R.id.list_pager);
        // Does nothing until the first load has set an adapter. The filters come from
        // getFilters(), not from the parameter.
        LocationsPagerAdapter adapter = (LocationsPagerAdapter) pager.getAdapter();

        if (adapter != null) {
            adapter.refresh (getFilters(), false);
        }
    }

    private static class LocationsPagerAdapter extends BasePagerAdapter.FilterablePagerAdapter {

        public LocationsPagerAdapter(FragmentManager fragmentManager, String[] titles) {
            super(fragmentManager, titles);
        }

        @Override
        public Fragment getFragment(int position) {
            // Pages are matched by title, so the order of the titles decides which fragment sits
            // at each position; a title that matches neither resource gives null.
            String title = getPageTitle(position).toString();
            Fragment fragment = null;
            if (title.equals(App.getContext().getString(R.string.venues))) {
                fragment = new VenueListFragment();
            } else if (title.equals(App.getContext().getString(R.string.rooms))) {
                fragment = new RoomListFragment();
            }

            return fragment;
        }
    }
}
