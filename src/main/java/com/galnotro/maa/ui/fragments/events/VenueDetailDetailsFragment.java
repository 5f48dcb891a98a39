/*
 * Shows a venue's map image in a details page and opens a larger map view when the image is
 * tapped. Once the activity exists, a cursor loader reads the venue's coordinates together with
 * the image URL of its default floor level. If a floor image exists it is loaded; otherwise a
 * static map URL is built from the coordinates. The image callback hides the progress indicator
 * and, only on success, makes the image open either the floor-level viewer or the venue map
 * detail. The venue id flows from the constructor's arguments into both the query and the click
 * handler.
 */
package com.galnotro.maa.ui.fragments.events;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.ui.MainActivity;

public class VenueDetailDetailsFragment extends Fragment {

    private static final String CLASS = VenueDetailDetailsFragment.class.getName();
    /**
     * Argument key for the venue id; it is read both when building the query and when the map is
     * tapped.
     */
    private static final String ARG_VENUE_ID = CLASS + ".venueId";

    public VenueDetailDetailsFragment() {
    }

    public VenueDetailDetailsFragment(String venueId) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_VENUE_ID, venueId);
        setArguments(arguments);
    }

    /**
     * Builds and consumes the venue query; loader id 286 is the only id either method handles, and
     * any other id yields a null loader or is ignored.
     */
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle data) {
            SupportCursorLoader loaderCursor = null;

            switch (id) {
                case 286:
                    // The default-floor condition sits in the join's ON clause rather than in
                    // WHERE, so a venue without a default floor level still returns one row, with
                    // a null image URL.
                    StringBuilder bld = new StringBuilder("venue")
                    .append(" LEFT JOIN ")
                    .append("floorLevel")
                    .append(" ON ")
                    .append("venue_id")
                    .append(" = ")
                    .append("floorLevel_venueId")
                    .append(" AND ")
                    .append("floorLevel_default")
                    .append(" = ?");
                    String tables = bld.toString();
                    String[] projection = { "venue_longitude", "venue_latitude", "floorLevel_imageUrl" };
                    String selection = "venue_id = ?";
                    // Placeholders bind in the order they appear in the SQL: the join's
                    // floorLevel_default comes before the WHERE clause's venue_id, so "true" must
                    // come first.
                    String[] selectionArgs = new String[] { "true", getArguments().getString(ARG_VENUE_ID) };

                    loaderCursor = new SupportCursorLoader(getActivity(), false,
                            tables,
                            projection,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            null,
                            null);
                    break;
            }

            return loaderCursor;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {

                case 286:
                    // Only the first row is used; if the cursor is null, closed or empty, the view
                    // is left unchanged.
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        String url = cursor.getString(cursor.getColumnIndex("floorLevel_imageUrl"));
                        // True means the URL is a generated static map rather than a floor image;
                        // this is the reverse of the flag's sense in the room page.
                        boolean isExternal = false;

                        if (url == null) {
                            isExternal = true;
                            String longitude = cursor.getString(cursor.getColumnIndex("venue_longitude"));
                            String latitude = cursor.getString(cursor.getColumnIndex("venue_latitude"));
                            // Both coordinates are required; if either is missing, url stays null
                            // and only the progress indicator is hidden.
                            if (latitude != null && longitude != null) {
                                url = Utils.getStaticMapUrl(longitude, latitude, 400, 400, 16);
                            }
                        }

                        if (url != null) {
                            // load map image
                            final ImageView map = ((ImageView) getView().findViewById(R.id.venue_detail_map));
                            final boolean finalIsExternal = isExternal;
                            final String finalUrl = url;
                            // Picasso loads the image asynchronously with the application context,
                            // and the callback runs when the load completes.
                            Picasso.with(App.getContext()).load(url).into(map, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // The listener is attached only on success, so a failed image
                                    // never becomes clickable.
                                    map.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Bundle arguments = new Bundle();
                                            Class<? extends Fragment> fragmentCls;
                                            // A static map opens the venue map detail, keyed by
                                            // the venue id; a floor image opens the floor-level
                                            // viewer with that image URL.
                                            if (finalIsExternal) {
                                                fragmentCls = MapDetailFragment.class;
                                                String venueId = getArguments().getString(VenueDetailDetailsFragment.ARG_VENUE_ID);
                                                arguments.putString(MapDetailFragment.ARG_VENUE_ID, venueId);
                                            } else {
                                                fragmentCls = FloorLevelDetailFragment.class;
                                                arguments.putString(FloorLevelDetailFragment.ARG_URL, finalUrl);
                                            }
                                            ((MainActivity)getActivity()).showDetail(fragmentCls, arguments, true);
                                        }
                                    });
                                    View view = getView();
                                    // The view can be gone if the image finishes after the
                                    // fragment's view was destroyed.
                                    if (view != null) {
                                        view.findViewById(R.id.venue_detail_progress).setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onError() {
                                    View view = getView();
                                    if (view != null) {
                                        getView().findViewById(R.id.venue_detail_progress).setVisibility(View.GONE);
                                    }
                                }
                            });
                        } else {
                            getView().findViewById(R.id.venue_detail_progress).setVisibility(View.GONE);
                        }

                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.venue_detail_details_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restarting rather than initialising reruns the query each time the activity is created,
        // so the page reflects the current data.
        getLoaderManager().restartLoader(286, null, cursorCallbacks);
    }
}
