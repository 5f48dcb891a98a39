/*
 * Shows the map image on a room's details page: one joined query keyed by the room id in the
 * arguments returns the room's own map URL and its venue's coordinates. In onLoadFinished the
 * room's map is used if present, otherwise a static map URL is built from the venue's latitude and
 * longitude. Picasso loads the chosen image, and only after a successful load does tapping it open
 * either the floor-level view or the venue map. The progress indicator is hidden after a
 * successful load, after a failed load, or when no URL can be formed. The loader is started in
 * onActivityCreated, after onCreateView has inflated the layout that onLoadFinished looks up.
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.ui.MainActivity;

public class RoomDetailDetailsFragment extends Fragment
{
    /**
     * The fully qualified class name prefixes the argument key, so this key cannot clash with
     * other keys in the same arguments Bundle.
     */
    private static final String CLASS = RoomDetailDetailsFragment.class.getName();

    private static final String ARG_ROOM_ID = CLASS + ".roomId";



    /**
     * Android re-creates fragments through the public no-argument constructor and restores their
     * arguments Bundle, so this constructor must stay.
     */
    public RoomDetailDetailsFragment(){
        super();
    }

    /**
     * The room id goes into the arguments Bundle rather than a field, so it survives when the
     * framework re-creates the fragment.
     */
    public RoomDetailDetailsFragment(String roomId){
        super();
        Bundle args = new Bundle();
        args.putString(ARG_ROOM_ID, roomId);
        setArguments(args);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.venue_detail_details_page, container, false);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader drops any earlier loader with this id and queries again; args stay null
        // because onCreateLoader reads the room id from getArguments.
        getLoaderManager().restartLoader(LoaderId.CURSOR_GET_ROOM_DETAILS_PAGE, null, cursorCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
            final SupportCursorLoader loader;
            switch (id) {
                case LoaderId.CURSOR_GET_ROOM_DETAILS_PAGE:
                   // With a left join, a room with no matching venue still gives a row; its
                   // venue_latitude and venue_longitude are then null, so only the room's own map
                   // can be shown.
                   String tables = DbHelper.Tables.from("room").leftJoin("venue").on("room_venueId", "venue_id").toString();
                    String[] projection = {"room_mapUrl", "venue_latitude", "venue_longitude", "room_venueId"};
                    String selection = "room_id = ?";
                    // The room id is bound to the ? placeholder, not pasted into the SQL text.
                    String[] selectionArgs = {getArguments().getString(ARG_ROOM_ID)};
                    loader = new SupportCursorLoader(getActivity(), false,
                                                     tables, projection, selection, selectionArgs,
                                                     null, null, null, null);
                    break;
                default:
                    // Any other loader id gives no loader; only CURSOR_GET_ROOM_DETAILS_PAGE is
                    // started here.
                    loader = null;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
            switch (loader.getId()) {
                case LoaderId.CURSOR_GET_ROOM_DETAILS_PAGE:
                    // Only the first row is read; an empty or closed cursor leaves the page
                    // untouched.
                    if (data != null && !data.isClosed() && data.moveToFirst()) {
                        String url = data.getString(data.getColumnIndex("room_mapUrl"));
                        final String venueId = data.getString(data.getColumnIndex("room_venueId"));
                        // hasMap is captured before url may be overwritten by the fallback,
                        // because it later decides which fragment a tap opens.
                        final boolean hasMap = url != null;
                        if ( !hasMap) {
                            String lon = data.getString(data.getColumnIndex("venue_longitude"));
                            String lat = data.getString(data.getColumnIndex("venue_latitude"));
                            // A static map needs both coordinates; for example, a latitude with a
                            // null longitude leaves url null, and the progress indicator is simply
                            // hidden.
                            if (lat != null && lon != null) {
                                url = VenueDetailDetailsFragment.getStaticMapUrl(lon, lat);
                            }
                        }
                        // if URL exists try to fetch map -> click shows FloorLevelDetailFragment (floor level detail) or MapDetailFragment (static map)
                        if (url != null) {
                            final ImageView map = (ImageView) getView().findViewById(R.id.venue_detail_map);
                            // The anonymous Callback and click listener can only capture final
                            // variables, and url is reassigned above, so final copies are made.
                            final boolean finalHasMap = hasMap;
                            final String finalUrl = url;
                            // Picasso fetches the image asynchronously and reports back through
                            // the Callback, which may arrive after this fragment's view is gone.
                            Picasso.with(App.getContext()).load(url).into(map, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // The click listener is attached only on success, so a map
                                    // that failed to load is never clickable.
                                    map.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Bundle args = new Bundle();
                                            Class<? extends Fragment> fragmentClass;
                                            // The room's own map opens FloorLevelDetailFragment
                                            // with that same URL; a static venue map opens
                                            // MapDetailFragment with the venue id instead of the
                                            // URL.
                                            if (finalHasMap) {
                                                fragmentClass = FloorLevelDetailFragment.class;
                                                args.putString(FloorLevelDetailFragment.ARG_URL, finalUrl);
                                            }
                                            else {
                                                fragmentClass = MapDetailFragment.class;
                                                args.putString(MapDetailFragment.ARG_VENUE_ID, venueId);
                                            }
                                            ((MainActivity)getActivity()).showDetail(fragmentClass, args, false);
                                        }
                                    });
                                    View view = getView();
                                    // getView returns null once the fragment's view is destroyed,
                                    // which can happen before the image load completes.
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
                        } // if URL does not exist - hide progress
                        else {
                            getView().findViewById(R.id.venue_detail_progress).setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }

        // The cursor is not stored anywhere, so there is nothing to release when the loader
        // resets.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

    };

}
