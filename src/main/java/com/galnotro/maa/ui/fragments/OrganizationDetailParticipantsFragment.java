/*
 * Lists the participants whose top-level organization id equals the one passed in; it fills the
 * participants tab of the organization detail pager. BaseParticipantListFragment calls
 * getCursorLoader and getCursorAdapter. The loader runs a hand-built SQL query joining
 * participants with their follow and note rows. The adapter maps each row onto a participant list
 * item through ParticipantListFragment's view binder. Only participants marked as in the booklet
 * are included, sorted by last name and then first name, ignoring case.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.ListAdapter;

import com.galnotro.maa.R;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.fragments.base.BaseParticipantListFragment;

public class OrganizationDetailParticipantsFragment extends BaseParticipantListFragment {

    private static final String CLASS = OrganizationDetailParticipantsFragment.class.getName();

    /**
     * Prefixed with the class name so the key does not clash with other entries in the same
     * argument bundle.
     */
    private static final String ARG_TOP_LEVEL_ID = CLASS + ".topLevelId";

    /**
     * Called whenever the system needs to recreate this instance. Do not call yourself (instead,
     * use the other constructor!).
     */
    public OrganizationDetailParticipantsFragment() {
        super();
    }

    /**
     * @param topLevelId The top-level organization whose participants are listed.
     */
    public OrganizationDetailParticipantsFragment(final String topLevelId) {
        // Adds the id to the bundle already returned by getArguments instead of replacing it, so
        // any entries already in it are kept.
        super(263);

        final Bundle args = getArguments();
        args.putString(ARG_TOP_LEVEL_ID, topLevelId);
        setArguments(args);
    }

    @Override
    public Loader<Cursor> getCursorLoader(final Bundle args) {

        // The loader is given a job whose run method builds and executes a raw query, rather than
        // a table name and clauses.
        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
            @Override
            public Cursor run() {

                // Left joins keep participants that have no follow or note row; for them
                // followedParticipant_id and participantNote_note come back null.
                final String tableName = DbHelper.Tables.from("participant")
                        .leftJoin("followedParticipant")
                        .on("participant_id", "followedParticipant_id")
                        .leftJoin("participantNote")
                        .on("participant_id", "participantNote_participantId")
                        .toString();

                // CursorAdapter needs an _id column; the participant table supplies it, qualified
                // because the query reads three joined tables.
                final String[] selectedColumns = new String[] {
                        "participant._id",
                        "participant_id",
                        "participant_photoUrl",
                        "participant_fullName",
                        "participant_organizationName",
                        "participant_positionTitle",
                        "followedParticipant_id",
                        "participantNote_note"
                };

                // Builds "participant_topLevelOrganizationId NOTNULL AND participant_inBooklet =
                // 'true' AND participant_topLevelOrganizationId = ?"; inBooklet is compared with
                // the text 'true'.
                final StringBuilder sbSelection = new StringBuilder(
                        "participant_topLevelOrganizationId")
                        .append(" NOTNULL AND ")
                        .append("participant_inBooklet")
                        .append(" = 'true' AND ")
                        .append("participant_topLevelOrganizationId")
                        .append(" = ?");

                final StringBuilder sbOrderBy = new StringBuilder("participant_lastName")
                        .append(" COLLATE NOCASE, ")
                        .append("participant_firstName")
                        .append(" COLLATE NOCASE");

                // Not distinct, with no group by, having or limit; only the selection and order by
                // are set.
                final String query = SQLiteQueryBuilder.buildQueryString(false, tableName, selectedColumns,
                        sbSelection.toString(), null, null, sbOrderBy.toString(), null);

                // The single ? is bound to the top-level id read from the arguments when the job
                // runs.
                final String[] selectionArgs = new String[] {
                        getArguments().getString(ARG_TOP_LEVEL_ID)};

                return DbProvider.getInstance().query(query, selectionArgs);
            }
        });
    }

    @Override
    public ListAdapter getCursorAdapter(final Cursor cursor) {

        final int layoutResId = R.layout.participant_list_item;

        // from and to pair up by index, e.g. participant_fullName goes to participant_list_name;
        // the two arrays must stay the same length and order.
        final String[] from = new String[] {
                "participant_photoUrl",
                "participant_fullName",
                "participant_organizationName",
                "participant_positionTitle",
                "followedParticipant_id",
                "participantNote_note"
        };

        final int[] to = new int[] {
                R.id.participant_list_avatar,
                R.id.participant_list_name,
                R.id.participant_list_organization,
                R.id.participant_list_position,
                R.id.participant_list_followed,
                R.id.participant_list_note
        };

        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layoutResId,
                cursor, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // The shared binder decides how each column is shown in its view, in place of the
        // adapter's default text and image binding.
        adapter.setViewBinder(new ParticipantListFragment.ParticipantViewBinder());

        return adapter;
    }
}
