/*
 * Lists the participants who contributed to one session, with their contribution type, follow
 * state and note from the local database. The session id travels in the fragment arguments and is
 * bound to the loader's single placeholder. Rows are grouped by contribution type, then sorted by
 * name. The adapter reuses ParticipantListFragment's view binder with an extra contribution type
 * column.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.ListAdapter;

import com.galnotro.maa.R;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.fragments.base.BaseParticipantListFragment;

public class ContributorsFragment extends BaseParticipantListFragment {

    private static final String CLASS = ContributorsFragment.class.getName();
    /**
     * Key for the session id read by the cursor loader.
     */
    private static final String ARG_SESSION_ID = CLASS + ".sessionId";


    public ContributorsFragment() {
    }


    public ContributorsFragment(String sessionId) {
        super(234);

        Bundle arguments = getArguments();
        arguments.putString(ARG_SESSION_ID, sessionId);
        setArguments(arguments);
    }


    @Override
    public Loader<Cursor> getCursorLoader(Bundle arguments) {
        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {

            @Override
            public Cursor run() {
                // Although contribution is left-joined, the WHERE on contribution_sessionId drops
                // participants with no contribution to this session, because their contribution
                // columns are NULL. A participant with several contributions to the session
                // appears once per contribution.
                String query = DbHelper.Tables.from("participant")
                        .leftJoin("contribution").on("participant_id", "contribution_participantId")
                        .leftJoin("followedParticipant").on("participant_id", "followedParticipant_id")
                        .leftJoin("participantNote").on("participant_id", "participantNote_participantId")
                        .toString();

                String[] projection = {
                        "participant._id",
                        "participant_id",
                        "participant_photoUrl", "participant_fullName", "participant_organizationName", "participant_positionTitle",
                        "contribution_type",
                        "followedParticipant_id", "participantNote_note"
                };

                String selection = "contribution_sessionId = ?";

                // Rows of the same contribution type stay together and are then sorted
                // case-insensitively by last name and first name.
                StringBuilder sbOrderBy = new StringBuilder("contribution_type").append(", ").append("participant_lastName").append(" COLLATE NOCASE, ").append("participant_firstName").append(" COLLATE NOCASE");
                query = SQLiteQueryBuilder.buildQueryString(false, query, projection, selection, null, null, sbOrderBy.toString(), null);

                // The only bind value, matching the single placeholder in the selection.
                String[] selectionArgs = { getArguments().getString(ARG_SESSION_ID) };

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
                "contribution_type",
                "followedParticipant_id",
                "participantNote_note"
        };
        int[] to = new int[] {
                R.id.participant_list_avatar,
                R.id.participant_list_name,
                R.id.participant_list_organization,
                R.id.participant_list_position,
                R.id.participant_list_contribution_type,
                R.id.participant_list_followed,
                R.id.participant_list_note
        };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // The shared binder also receives the contribution_type column, mapped onto the
        // contribution type view.
        adapter.setViewBinder(new ParticipantListFragment.ParticipantViewBinder());

        return adapter;
    }
}
