/*
 * Lists the attendees of one session in two stages. First, an async loader asks ServiceManager for
 * the session's attendee ids. Its onLoadFinished then picks the empty text by status, switches the
 * loader id and calls refresh with those ids. The cursor loader reads the matching participants,
 * with follow and note data, from the local database. Rows reuse ParticipantListFragment's view
 * binder, and a click opens the participant detail.
 */
package com.galnotro.maa.ui.fragments;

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
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.SupportAsyncLoader;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class AttendeesListFragment extends BaseListFragment {

    private static final String CLASS = AttendeesListFragment.class.getName();

    /**
     * Holds the session id, which the async stage reads from the fragment arguments.
     */
    private static final String ARG_SESSION_ID = CLASS + ".sessionId";

    /**
     * Key under which onLoadFinished passes the attendee ids to the cursor stage, inside the
     * refresh bundle rather than the fragment arguments.
     */
    private static final String ARG_IDS_ARRAY = CLASS + ".idsArray";

    private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

        @SuppressWarnings("synthetic-access")
        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, Bundle args) {
            return new SupportAsyncLoader(getActivity()) {

                @Override
                public LoaderPayload loadInBackground() {
                    try {
                        // Read from the fragment arguments, because restartLoader passes null
                        // loader args.
                        String sessionId = getArguments().getString(ARG_SESSION_ID);
                        String[] ids = ServiceManager.getInstance().getSessionAttendees(sessionId);
                        return new LoaderPayload(LoaderPayload.STATUS_OK, ids);
                    } catch (ConnectionException exception) {
                        Utils.printStackTrace(exception);

                        return new LoaderPayload(LoaderPayload.STATUS_ERROR);
                    }
                }
            };
        }


        @SuppressWarnings("synthetic-access")
        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload data) {
            // A successful call that yields no attendees shows the participation message. A failed
            // call shows the retry message instead.
            if (data.status == LoaderPayload.STATUS_OK) {
                setEmptyText("Viewing session attendees is only available if you have participated to this session.");
            } else {
                setEmptyText("Unable to display session attendees. Please try again later.");
            }

            Bundle bundle = new Bundle();

            // The ids are forwarded whatever the status.
            String[] ids = (String[]) data.data;
            bundle.putStringArray(ARG_IDS_ARRAY, ids);

            // Changed before refresh, so the cursor load that follows uses its own id, distinct
            // from the id the service call ran under.
            setLoaderId(LoaderId.CURSOR_GET_SESSION_ATTENDEES);
            refresh(bundle);
        }


        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {
        }
    };


    public AttendeesListFragment() {
    }


    public AttendeesListFragment(String sessionId) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_SESSION_ID, sessionId);
        setArguments(arguments);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restartLoader discards any existing loader with this id and starts a new one, so every
        // activity creation fetches the attendee ids again.
        getLoaderManager().restartLoader(LoaderId.ASYNC_GET_SESSION_ATTENDEES, null, loaderCallbacks);
    }


    @Override
    public Loader<Cursor> getCursorLoader(final Bundle arguments) {
        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {

            @SuppressWarnings("synthetic-access")
            @Override
            public Cursor run() {
                StringBuilder sbSelection;
                String query;

                query = DbHelper.Tables.from("participant")
                        .leftJoin("followedParticipant").on("participant_id", "followedParticipant_id")
                        .leftJoin("participantNote").on("participant_id", "participantNote_participantId").toString();

                // participant._id is qualified with its table so that the _id column
                // SimpleCursorAdapter needs comes from participant.
                String[] projection = {
                        "participant._id",
                        "participant_id",
                        "participant_photoUrl", "participant_fullName", "participant_organizationName", "participant_positionTitle",
                        "followedParticipant_id", "participantNote_note"
                };

                sbSelection = new StringBuilder();
                // One placeholder is added per id, so three ids give "IN (?, ?, ?)", bound from
                // the same array. With no array the clause is "IN ()", which SQLite accepts and
                // which matches no row, so the empty text shows.
                sbSelection.append("participant_id").append(" IN (");

                String[] selectionArgs = arguments.getStringArray(ARG_IDS_ARRAY);
                if (selectionArgs != null) {
                    String[] a = new String[selectionArgs.length];
                    Arrays.fill(a, "?");
                    sbSelection.append(Joiner.on(", ").join(a));
                }

                sbSelection.append(")");

                // Sorted case-insensitively by last name, then by first name.
                StringBuilder sbOrderBy = new StringBuilder("participant_lastName").append(" COLLATE NOCASE, ").append("participant_firstName").append(" COLLATE NOCASE");
                query = SQLiteQueryBuilder.buildQueryString(false, query, projection, sbSelection.toString(), null, null, sbOrderBy.toString(), null);

                return DbProvider.getInstance().query(query, selectionArgs);
            }
        });
    }


    @Override
    public ListAdapter getCursorAdapter(Cursor cursor) {
        int layout = R.layout.participant_list_item;
        String[] from = new String[] {
                "participant_photoUrl",
                "participant_fullName",
                "participant_organizationName",
                "participant_positionTitle",
                "followedParticipant_id",
                "participantNote_note"
        };
        int[] to = new int[] {
                R.id.participant_list_avatar,
                R.id.participant_list_name,
                R.id.participant_list_organization,
                R.id.participant_list_position,
                R.id.participant_list_followed,
                R.id.participant_list_note
        };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // Uses the same binder as ParticipantListFragment, since the columns and views match that
        // list.
        adapter.setViewBinder(new ParticipantListFragment.ParticipantViewBinder());

        return adapter;
    }


    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        Cursor item = (Cursor) adapter.getItemAtPosition(position);

        Bundle arguments = new Bundle();

        String participantId = item.getString(item.getColumnIndex("participant_id"));
        arguments.putString(ParticipantDetailFragment.ARG_ID, participantId);

        // The DbHelper.getColumnArrayList result for participant_id goes to the detail as its ids
        // array.
        ArrayList<String> idsArray = DbHelper.getColumnArrayList(item, "participant_id");
        arguments.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);

        ((MainActivity) getActivity()).showDetail(ParticipantDetailFragment.class, arguments, false);
    }
}
