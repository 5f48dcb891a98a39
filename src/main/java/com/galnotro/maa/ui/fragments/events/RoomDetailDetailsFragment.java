/*
 * Shows a room's map image in a details page and opens a larger map view when the image is tapped.
 * Once the activity exists, a cursor loader reads one row joining the room to its venue. When the
 * load finishes, the room's own map URL is used if it has one; otherwise a static map URL is built
 * from the venue coordinates. The image loader's callback then hides the progress indicator and,
 * only after a successful load, makes the image clickable. The click opens either a floor-level
 * detail or a venue map detail, depending on which kind of URL was used.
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
import com.galnotro.maa.R;
import com.galnotro.maa.common.ImageUtils;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.ui.MainActivity;

public class RoomDetailDetailsFragment extends Fragment {

    private static final String CLASS = RoomDetailDetailsFragment.class.getName();
    /**
     * Argument key under which the room id is passed; it is bound as the single selection argument
     * of the room query.
     */
    public static final String ARG_ROOM_ID = CLASS + ".roomId";

    /**
     * Builds and consumes the room query; loader id 289 is the only id either method handles, and
     * any other id yields a null loader or is ignored.
     */
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle data) {
            SupportCursorLoader loaderCursor = null;

            switch (id) {
                case 289:
                    // A left join keeps the room row even when it has no matching venue, in which
                    // case the venue coordinate columns come back null.
                    String tables = DbHelper.Tables.from("room")
                    .leftJoin("venue").on("room_venueId", "venue_id").toString();
                    String[] projection = { "room_mapUrl", "venue_latitude", "venue_longitude", "room_venueId" };
                    String selection = "room_id = ?";
                    // Reads the fragment arguments, so the fragment must have been given
                    // ARG_ROOM_ID before the loader starts.
                    String[] selectionArgs = new String[] { getArguments().getString(ARG_ROOM_ID) };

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

                case 289:
                    // Only the first row is used; if the cursor is null, closed or empty, the view
                    // is left unchanged.
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        String url = cursor.getString(cursor.getColumnIndex("room_mapUrl"));
                        // True means the URL came from the room itself; it later picks the
                        // floor-level viewer instead of the venue map.
                        boolean hasMap = true;

                        if (url == null) {
                            hasMap = false;
                            String longitude = cursor.getString(cursor.getColumnIndex("venue_longitude"));
                            String latitude = cursor.getString(cursor.getColumnIndex("venue_latitude"));
                            // Both coordinates are needed to build a static map; if either is
                            // missing, url stays null and the else branch below only hides the
                            // progress indicator.
                            if (latitude != null && longitude != null) {
                                url = Utils.getStaticMapUrl(longitude, latitude, 400, 400, 16);
                            }
                        }

                        if (url != null) {
                            // load map image
                            final ImageView map = ((ImageView) getView().findViewById(R.id.venue_detail_map));
                            // Copies into final locals so the anonymous callback and click
                            // listener can capture them.
                            final boolean finalHasMap = hasMap;
                            final String finalUrl = url;
                            // Read now, while the cursor is still positioned on the row, because
                            // the click handler runs later and cannot use the cursor.
                            final String venueId = cursor.getString(cursor.getColumnIndex("room_venueId"));
                            Callback callback = new Callback() {
                                @Override
                                public void onSuccess() {
                                    // The listener is attached only on success, so a failed image
                                    // never becomes clickable.
                                    map.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Class<? extends Fragment> cls;
                                            Bundle arguments = new Bundle();
                                            // A room map URL is shown directly by the floor-level
                                            // viewer; a generated static map instead opens the
                                            // venue map, keyed by the room's venue id.
                                            if (finalHasMap) {
                                                cls = FloorLevelDetailFragment.class;
                                                arguments.putString(FloorLevelDetailFragment.ARG_URL, finalUrl);
                                            } else {
                                                cls = MapDetailFragment.class;
                                                arguments.putString(MapDetailFragment.ARG_VENUE_ID, venueId);
                                            }
                                            ((MainActivity)getActivity()).showDetail(cls, arguments, true);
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
                            };

                            // Starts the asynchronous load with a placeholder; the callback above
                            // runs when it completes.
                            ImageUtils.loadImage(url, map, R.drawable.placeholder_location, callback);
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
        getLoaderManager().restartLoader(289, null, cursorCallbacks);
    }
}
