/*
 * Shows a room's detail screen: a loader fetches the room name and its venue name for the id given
 * by DetailFragment, then fills two header TextViews. Once the row arrives, a ViewPager with a
 * Details page and a Sessions page is attached and its header is revealed. RoomPagerAdapter
 * chooses each page's fragment by comparing its title with the same string resources, so the title
 * list and the adapter must use matching strings. If no room matches the id, the views stay empty
 * and the pager is never set up.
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

/**
 * Fragment showing detailed information about selected room.
 */
public class RoomDetailFragment extends DetailFragment
{

    // ==== LIFE-CYCLE ==================================================================


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is returned without being attached; the fragment manager adds it to the
        // container.
        return inflater.inflate(R.layout.room_detail, container, false);
    }


    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader reruns the query each time the activity is created, discarding any earlier
        // loader with this id.
        getLoaderManager().restartLoader(LoaderId.CURSOR_GET_ROOM, null, cursorCallbacks);
    }


    // ==== CURSOR CALLBACKS ===================================================

    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
            final SupportCursorLoader loader;
            switch (id) {
                case LoaderId.CURSOR_GET_ROOM:
                    // A left join keeps a room that has no matching venue; venue_name is then null
                    // and the venue TextView shows empty text.
                    StringBuilder sbTables = new StringBuilder("room");
                    sbTables.append(" LEFT JOIN ").append("venue").append(" ON ").append("room_venueId").append(" = ")
                        .append("venue_id");

                    String[] projection = {"room_name", "venue_name"};
                    String selection = "room_id = ?";
                    // getDetailId comes from DetailFragment and is bound to the placeholder, not
                    // written into the SQL.
                    String[] selectionArgs = {getDetailId()};

                    loader = new SupportCursorLoader(getActivity(), false,
                                                                sbTables.toString(), projection, selection, selectionArgs,
                                                                null, null, null, null);
                    break;
                default:
                    loader = null;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
            switch (loader.getId()) {
                case LoaderId.CURSOR_GET_ROOM:
                    // A null or already closed cursor is skipped; moveToFirst then rejects an
                    // empty result, so only a found room fills the views.
                    if (data != null && !data.isClosed()) {
                        if (data.moveToFirst()) {
                            TextView tvRoom = (TextView) getView().findViewById(R.id.room_name);
                            String roomName = data.getString(data.getColumnIndex("room_name"));
                            tvRoom.setText(roomName);

                            TextView tvVenue = (TextView) getView().findViewById(R.id.venue_name);
                            String venueName = data.getString(data.getColumnIndex("venue_name"));
                            tvVenue.setText(venueName);

                            // The order of this array sets the page order: Details at position 0
                            // and Sessions at position 1.
                            String[] titles = new String[] { getString(R.string.details), getString(R.string.sessions) };

                            ViewPager pager = (ViewPager) getView().findViewById(R.id.detail_pager);
                            // getChildFragmentManager is used because the page fragments live
                            // inside this fragment, not directly in the activity.
                            pager.setAdapter(new RoomPagerAdapter(getChildFragmentManager(), titles, getDetailId()));

                            View pagerHeader = getView().findViewById(R.id.detail_pager_header);
                            // The pager header is shown only after the adapter is set, so no tabs
                            // appear before the room is loaded.
                            pagerHeader.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

    };

    // ==== NESTED CLASSES ==============================================================

    private static class RoomPagerAdapter extends BasePagerAdapter
    {

        /**
         * Room id handed to each page fragment; it is fixed when the adapter is built.
         */
        private String mRoomId;


        public RoomPagerAdapter(FragmentManager fragmentManager, String[] titles, String roomId) {
            super(fragmentManager, titles);
            mRoomId = roomId;
        }


        @Override
        public Fragment getFragment(int position) {
            Fragment fragment = null;
            // The page is chosen by its title text, not by position; for example, position 1 has
            // the title "Sessions" and gets a SessionListFragment.
            String title = getPageTitle(position).toString();
            if (title.equals(App.getContext().getString(R.string.details))) {
                fragment = new RoomDetailDetailsFragment(mRoomId);
            }
            else if (title.equals(App.getContext().getString(R.string.sessions))) {
                // The session list is narrowed to sessions whose session_roomId equals this room's
                // id.
                fragment = new SessionListFragment("session_roomId", new String[] { mRoomId });
            }
            // A title matching neither string resource gives a null fragment.
            return fragment;
        }

    }

}
