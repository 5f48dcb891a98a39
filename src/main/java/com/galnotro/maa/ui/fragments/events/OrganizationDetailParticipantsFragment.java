/*
 * Lists the participants who belong to one top-level organization and appear in the booklet,
 * sorted by last name and then first name without regard to case. The organization ID is stored in
 * the fragment arguments by the one-argument constructor and bound as the query's only parameter
 * when the cursor loader runs. Rows are joined with follow and note data, shown through
 * ParticipantViewBinder, and a tap opens ParticipantDetailFragment and records a browse event.
 */
package com.galnotro.maa.ui.fragments.events;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.galnotro.maa.R;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BaseParticipantListFragment;

public class OrganizationDetailParticipantsFragment extends BaseParticipantListFragment {
    private final static String CLASS = OrganizationDetailParticipantsFragment.class.getName();
    public static final String ARG_TOP_LEVEL_ID = CLASS + ".topLevelId";

    public OrganizationDetailParticipantsFragment() {
        super();
    }

    /**
     * Writes into the Bundle from getArguments rather than creating one, so an arguments Bundle
     * must already exist after super(263) for this to work.
     */
    public OrganizationDetailParticipantsFragment(String topLevelId) {
        super(263);

        Bundle args = getArguments();
        args.putString(ARG_TOP_LEVEL_ID, topLevelId);
        setArguments(args);
    }

    @Override
    public Loader<Cursor> getCursorLoader(Bundle args) {
        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
            @Override
            public Cursor run() {
                // Left joins keep every participant; followedParticipant_id and
                // participantNote_note are null for participants who are not followed or have no
                // note.
                String tables = DbHelper.Tables.from("participant")
                        .leftJoin("followedParticipant").on("participant_id", "followedParticipant_id")
                        .leftJoin("participantNote").on("participant_id", "participantNote_participantId")
                        .toString();

                // participant._id is qualified because the joined tables could share the name, and
                // cursor adapters need an _id column to give each row an ID.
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

                // topLevelOrganizationId is not null
                sbSelection.append("participant_topLevelOrganizationId").append(" NOTNULL").append(" AND ");

                // participant is part of the booklet
                sbSelection.append("participant_inBooklet").append(" = '").append("true").append("'").append(" AND ");

                // it is filtered by topLevelOrganizationId
                sbSelection.append("participant_topLevelOrganizationId").append(" = ").append("?");

                StringBuilder sbOrderBy = new StringBuilder();
                sbOrderBy.append("participant_lastName").append(" COLLATE NOCASE").append(", ")
                        .append("participant_firstName").append(" COLLATE NOCASE");

                // The arguments are: not distinct, the joined tables, the projection, the
                // selection, no GROUP BY or HAVING, the name ordering, and no limit.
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

                // The ID is read when the job runs and bound to the single ? in the selection
                // rather than concatenated into the SQL.
                String topLevelId = getArguments().getString(ARG_TOP_LEVEL_ID);
                String[] selectionArgs = new String[] {
                        topLevelId,
                };

                return DbProvider.getInstance().query(query, selectionArgs);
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
        // Each from column binds to the view at the same index in to, so both arrays must keep the
        // same order and length.
        int[] to = {
                R.id.participant_list_avatar,
                R.id.participant_list_name,
                R.id.participant_list_organization,
                R.id.participant_list_position,
                R.id.participant_list_followed,
                R.id.participant_list_note,
        };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, data, from, to, 2);
        adapter.setViewBinder(new ParticipantListFragment.ParticipantViewBinder());
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);

        Bundle args = new Bundle();
        // Both columns are read from the cursor row under the tap, which works because the query's
        // projection includes them.
        String participantId = cursor.getString(cursor.getColumnIndex("participant_id"));
        String participantName = cursor.getString(cursor.getColumnIndex("participant_fullName"));
        args.putString(ParticipantDetailFragment.ARG_ID, participantId);

        ((MainActivity)getActivity()).showDetail(ParticipantDetailFragment.class, args, true);

        // Tracking
        ParticipantListFragment.trackBrowseUser(participantId, participantName, "Organization participants");
    }
}
