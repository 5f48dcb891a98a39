package com.galnotro.maa.ui.fragments.events;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.google.common.base.Joiner;
import com.galnotro.maa.R;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.SupportAsyncLoader;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;

import java.util.Arrays;

/**
 * Shows participants recommended for one participant, loaded in two stages. Loader 255 calls the
 * service on a background thread for the recommended participant IDs; onLoadFinished stores them
 * in a Bundle and calls refresh with loader ID 256, and getCursorLoader then reads those IDs from
 * the Bundle it is given and queries the local participant tables with one placeholder per ID. The
 * rows come back sorted by name, not in recommendation order, and a tap opens
 * ParticipantDetailFragment and records a browse event.
 */
public class RecommendedParticipantListFragment extends BaseListFragment {
    private final static String CLASS = RecommendedParticipantListFragment.class.getName();
    public static final String ARG_PARTICIPANT_ID = CLASS + ".participantId";

    private static final String ARG_IDS_ARRAY = CLASS + ".idsArray";

    /**
     * Callbacks for the first stage, which only fetches IDs; the cursor stage is started from
     * onLoadFinished.
     */
    private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {
        @Override
        public Loader<LoaderPayload> onCreateLoader(int i, Bundle bundle) {
            return new SupportAsyncLoader(getActivity()) {
                @Override
                public LoaderPayload loadInBackground() {
                    try {
                        // Reads the participant ID from the fragment arguments each time the load
                        // runs; a ConnectionException is logged and turned into an error payload
                        // instead of being thrown.
                        String participantId = RecommendedParticipantListFragment.this.getArguments().getString(ARG_PARTICIPANT_ID);
                        String[] data = ServiceManager.getInstance().getRecommendedParticipants(participantId);
                        return new LoaderPayload(LoaderPayload.STATUS_OK, data);
                    } catch(ConnectionException e) {
                        Utils.printStackTrace(e);
                        LoaderPayload payload = new LoaderPayload(LoaderPayload.STATUS_ERROR);
                        return payload;
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
            // Casts whatever the payload carries to a String array without checking its status,
            // then passes it under the key that getCursorLoader reads.
            String[] participantIds = (String[])payload.data;

            Bundle args = new Bundle();
            args.putStringArray(ARG_IDS_ARRAY, participantIds);

            // The cursor stage uses its own loader ID, so it does not replace the ID-fetching
            // loader.
            setLoaderId(256);
            refresh(args);
        }

        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restartLoader discards any earlier loader with this ID, so the recommendations are
        // fetched again every time the activity is created.
        getLoaderManager().restartLoader(255, null, loaderCallbacks);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads participant_id and participant_fullName from the tapped row, both of which are in
        // the projection of getCursorLoader.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        Bundle args = new Bundle();
        String participantId = cursor.getString(cursor.getColumnIndex("participant_id"));
        String participantName = cursor.getString(cursor.getColumnIndex("participant_fullName"));
        args.putString(ParticipantDetailFragment.ARG_ID, participantId);

        ((MainActivity)getActivity()).showDetail(ParticipantDetailFragment.class, args, true);

        // Tracking
        ParticipantListFragment.trackBrowseUser(participantId, participantName, "Recommendations");
    }

    @Override
    public Loader<Cursor> getCursorLoader(Bundle args) {
        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
            @Override
            public Cursor run() {
                String tables = DbHelper.Tables.from("participant")
                        .leftJoin("followedParticipant").on("participant_id", "followedParticipant_id")
                        .leftJoin("participantNote").on("participant_id", "participantNote_participantId")
                        .toString();

                String[] projection = {
                        "participant._id",
                        "participant_id",
                        "participant_photoUrl",
                        "participant_fullName",
                        "participant_organizationName",
                        "participant_positionTitle",

                        "followedParticipant_id",

                        "participantNote_note",
                };

                StringBuilder sbSelection = new StringBuilder();

                // One placeholder per participant id in the "IN" statement
                sbSelection.append("participant_id").append(" IN").append(" (");
                // For three IDs the array becomes ?, ?, ?, giving participant_id IN (?, ?, ?),
                // with the IDs bound in the same order; an empty or null array leaves the
                // parentheses empty.
                String[] participantIds = args.getStringArray(ARG_IDS_ARRAY);
                if (participantIds != null) {
                    String[] arr = new String[participantIds.length];
                    Arrays.fill(arr, "?");
                    Joiner joiner = Joiner.on(", ");
                    String query = joiner.join(arr);
                    sbSelection.append(query);
                }
                sbSelection.append(")");

                StringBuilder sbOrderBy = new StringBuilder();
                sbOrderBy.append("participant_lastName").append(" COLLATE NOCASE").append(", ")
                        .append("participant_firstName").append(" COLLATE NOCASE");

                String query = SQLiteQueryBuilder.buildQueryString(
                        false,
                        tables,
                        projection,
                        sbSelection.toString(),
                        null,
                        null,
                        sbOrderBy.toString(),
                        null
                );
                // The ID array is passed directly as the selection arguments, so its length must
                // match the number of placeholders built above; a null array binds nothing.
                return DbProvider.getInstance().query(query, participantIds);
            }
        });
    }

    @Override
    public ListAdapter getCursorAdapter(Cursor data) {
        int layout = R.layout.participant_list_item;
        String[] from = {
                "participant_photoUrl",
                "participant_fullName",
                "participant_organizationName",
                "participant_positionTitle",
                "followedParticipant_id",
                "participantNote_note",
        };
        int[] to = {
                R.id.participant_list_avatar,
                R.id.participant_list_name,
                R.id.participant_list_organization,
                R.id.participant_list_position,
                R.id.participant_list_followed,
                R.id.participant_list_note,
        };
        // Uses the same list layout, column mapping and view binder as the organization list, so
        // rows look the same in both.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, data, from, to, 2);
        adapter.setViewBinder(new ParticipantListFragment.ParticipantViewBinder());
        return adapter;
    }

}
