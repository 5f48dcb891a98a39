/*
 * Shows a venue's map image: the image of its default floor level when one exists, otherwise a
 * static map built from its coordinates. The venue id comes from the fragment arguments.
 * onActivityCreated restarts a loader whose query left-joins the default floor level to the venue,
 * and onLoadFinished picks the image source and loads it with Picasso. Once the image has loaded,
 * tapping it opens a floor-level detail for the image URL or a map detail for the venue id,
 * depending on the source used.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.okhttp.HttpUrl;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.ui.MainActivity;

/**
 * The details of the selected venue, like a map and the venue details
 */
public class VenueDetailDetailsFragment extends Fragment {
    private static final String CLASS = VenueDetailDetailsFragment.class.getName();
    private static final String ARG_VENUE_ID = CLASS + ".venueId";

    public VenueDetailDetailsFragment() {}

    /**
     * Stores the venue id in a new arguments Bundle, which the framework keeps when it recreates
     * the fragment through the empty constructor.
     */
    public VenueDetailDetailsFragment(String venueId) {
        super();
        Bundle args = new Bundle();
        args.putString(ARG_VENUE_ID, venueId);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.venue_detail_details_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader args are null; onCreateLoader reads the venue id from the fragment arguments
        // instead.
        getLoaderManager().restartLoader(LoaderId.CURSOR_GET_VENUE_DETAILS_PAGE, null, cursorCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle data) {
            Loader<Cursor> loader = null;
            switch (id) {
                case LoaderId.CURSOR_GET_VENUE_DETAILS_PAGE:
                    // The default-floor condition is in the ON clause, not the WHERE clause. A
                    // venue without a default floor level therefore still returns one row, with a
                    // null image URL, instead of no row.
                    StringBuilder sbTables = new StringBuilder("venue");
                    sbTables.append(" LEFT JOIN ")
                            .append("floorLevel").append(" ON ")
                            .append("venue_id")
                            .append(" = ")
                            .append("floorLevel_venueId")
                            .append(" AND ").append("floorLevel_default").append(" = ?");
                    String[] projection = new String[]{
                            "venue_longitude",
                            "venue_latitude",
                            "floorLevel_imageUrl"
                    };
                    String selection = "venue_id = ?";
                    // Arguments follow placeholder order in the final SQL. The join's
                    // floorLevel_default placeholder comes before venue_id, so "true" is first and
                    // the venue id second.
                    String[] selectionArgs = new String[]{
                            "true",
                            getArguments().getString(ARG_VENUE_ID)
                    };
                    loader = new SupportCursorLoader(getActivity(), false, sbTables.toString(),
                            projection, selection, selectionArgs, null, null, null, null
                    );
                    break;
            }
            return loader;
        }
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case LoaderId.CURSOR_GET_VENUE_DETAILS_PAGE:

                    // Only the first row is used. A null, closed or empty cursor leaves the view
                    // untouched, including the progress view.
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        String url = cursor.getString(cursor.getColumnIndex(
                                "floorLevel_imageUrl"
                        ));
                        boolean isExternal = false;
                        // A missing floor image switches to the static map, which needs both
                        // coordinates. If either is missing, url stays null and only the progress
                        // view is hidden.
                        if (url == null) {
                            isExternal = true;
                            String longitude = cursor.getString(cursor.getColumnIndex(
                                    "venue_longitude"
                            ));
                            String latitude = cursor.getString(cursor.getColumnIndex(
                                    "venue_latitude"
                            ));
                            if (latitude != null && longitude != null) {
                                url = getStaticMapUrl(longitude, latitude);
                            }
                        }
                        if (url != null) {
                            final ImageView map = (ImageView) getView().findViewById(R.id.venue_detail_map);
                            // Final copies are needed because the anonymous callbacks below
                            // capture these values.
                            final boolean finalIsExternal = isExternal;
                            final String finalUrl = url;
                            // Picasso loads with the application context rather than the activity.
                            // The click listener is attached only after a successful load, so a
                            // failed image does not respond to taps.
                            Picasso.with(App.getContext()).load(url).into(map, new Callback() {
                                @Override
                                public void onSuccess() {
                                    map.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Bundle args = new Bundle();
                                            // isExternal chooses the target: the static map opens
                                            // MapDetailFragment with the venue id, and the floor
                                            // image opens FloorLevelDetailFragment with the image
                                            // URL.
                                            Class<? extends Fragment> fragment;
                                            if (finalIsExternal) {
                                                fragment = MapDetailFragment.class;
                                                String venueId = getArguments().getString(ARG_VENUE_ID);
                                                args.putString(MapDetailFragment.ARG_VENUE_ID, venueId);
                                            } else {
                                                fragment = FloorLevelDetailFragment.class;
                                                args.putString(FloorLevelDetailFragment.ARG_URL, finalUrl);
                                            }
                                            ((MainActivity) getActivity()).showDetail(fragment, args, false);
                                        }
                                    });
                                    // The callback can arrive after the fragment's view is gone,
                                    // so the view is null-checked before the progress view is
                                    // hidden.
                                    View view = getView();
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
        public void onLoaderReset(Loader<Cursor> loader) {}
    };

    /**
     * Builds a static-map request centred and marked on the same point, at zoom 16 and 400x400
     * pixels. The parameters are longitude first, but the point is written latitude first:
     * longitude "2.5" and latitude "1.5" give "1.5,2.5". HttpUrl adds each value as an encoded
     * query parameter.
     */
    public static String getStaticMapUrl(String longitude, String latitude) {
        String STATIC_MAPS_URL = "https://maps.googleapis.com/maps/api/staticmap";
        String STATIC_MAPS_API_KEY = "YOUR_STATIC_MAPS_API_KEY";
        String latLng = latitude + "," + longitude;
        HttpUrl.Builder builder = HttpUrl.parse(STATIC_MAPS_URL).newBuilder();
        builder.addQueryParameter("center", latLng);
        builder.addQueryParameter("zoom", "16");
        builder.addQueryParameter("size", "400x400");
        builder.addQueryParameter("markers", latLng);
        builder.addQueryParameter("key", STATIC_MAPS_API_KEY);
        String url = builder.toString();
        return url;
    }
}
