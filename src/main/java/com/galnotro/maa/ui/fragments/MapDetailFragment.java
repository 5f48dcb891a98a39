/*
 * Shows one venue on a Google map with a marker and centres the camera on it. The venue id comes
 * from the fragment arguments. onActivityCreated restarts a loader that reads the venue's name and
 * coordinates. When the row arrives the map is requested asynchronously, and the marker and camera
 * are set in onMapReady.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;

public class MapDetailFragment extends SupportMapFragment {

    private static final String CLASS = MapDetailFragment.class.getName();
    /**
     * Callers put the venue id under this key in the fragment arguments, and the loader reads it
     * from there.
     */
    public static final String ARG_VENUE_ID = CLASS + ".venueId";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().restartLoader(LoaderId.CURSOR_GET_MAP, null, cursorCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> loader = null;

            switch (id) {
                case LoaderId.CURSOR_GET_MAP:
                    String[] projection  = {
                            "venue_id",
                            "venue_name",
                            "venue_latitude",
                            "venue_longitude"
                    };

                    String selection = "venue_id = ?";
                    String[] selectionArgs = { getArguments().getString(ARG_VENUE_ID) };

                    // Looks up the venue row whose venue_id equals that argument, reading only the
                    // four projected columns.
                    loader = new SupportCursorLoader(getActivity(), false, "venue", projection, selection, selectionArgs, null, null, null, null);
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case LoaderId.CURSOR_GET_MAP:
                    // On a fresh cursor, moveToNext moves to the first row; when no venue matches,
                    // the map is left untouched.
                    if (cursor != null && !cursor.isClosed() && cursor.moveToNext()) {
                        final String name = cursor.getString(cursor.getColumnIndex("venue_name"));
                        // Coordinates are read as strings and parsed in onMapReady, so they must
                        // be text that Double.valueOf accepts, such as "51.5".
                        final String latitude = cursor.getString(cursor.getColumnIndex("venue_latitude"));
                        final String longitude = cursor.getString(cursor.getColumnIndex("venue_longitude"));

                        // The values are captured as finals because the callback runs later, once
                        // the map is ready.
                        getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                double lat = Double.valueOf(latitude);
                                double lng = Double.valueOf(longitude);
                                LatLng venuePosition = new LatLng(lat, lng);

                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(venuePosition);
                                markerOptions.title(name);

                                map.addMarker(markerOptions);

                                // Zoom level 16 with no tilt and bearing 0, so north is up.
                                CameraPosition cp = new CameraPosition(venuePosition, 16, 0, 0);
                                CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cp);
                                map.moveCamera(cu);
                            }
                        });
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Nothing to do here
        }
    };
}
