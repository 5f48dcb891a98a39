/*
 * Builds and shows the participant list. getCursorLoader turns a filters Bundle into one SQL query
 * over participant, left-joined to organization, forum networks, follows and notes.
 * getCursorAdapter binds each result row to a list item through ParticipantViewBinder, which
 * highlights the current text filter and shows or hides the followed and note markers. A
 * participant id given to the constructor is checked against the database during loading. If it
 * still exists, it is shown through MainActivity.showDetail once the adapter is built, then
 * cleared so it opens only once. A click on a row opens the same detail screen, passing the ids of
 * every row in the current cursor, and reports the click to Tracker.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.squareup.picasso.Picasso;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Filterable;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.DetailFragment;
import com.galnotro.maa.ui.fragments.base.FilterableListFragment;

import java.util.ArrayList;
import java.util.Set;

public class ParticipantListFragment extends FilterableListFragment {

    /**
     * The no-argument Handler is bound to the looper of the thread that creates the fragment. It
     * defers the preselected detail until after getCursorAdapter has returned.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the participant to preselect. The loader job clears it when no participant row has
     * this id, and the posted runnable clears it after showing it, so later loads never reopen it.
     */
    private String mItemId;

    public ParticipantListFragment() {
        super(250);
    }

    /** mItemId is the id of the item to be selected. */
    public ParticipantListFragment(String itemId) {
        this();
        mItemId = itemId;
    }

    @Override
    public Loader<Cursor> getCursorLoader(final Bundle filters) {

        // The filters Bundle is captured here, so each run of this job builds its query from the
        // filters this loader was created with.
        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {

            @Override
            public Cursor run() {
                // Build the joined tables
                String tables = DbHelper.Tables.from("participant")
                        .leftJoin("organization")
                        .on("participant_organizationId", "organization_id")
                        .leftJoin("forumNetwork")
                        .on("participant_id", "forumNetwork_participantId")
                        .leftJoin("followedParticipant")
                        .on("participant_id", "followedParticipant_id")
                        .leftJoin("participantNote")
                        .on("participant_id", "participantNote_participantId")
                        .toString();

                // The participant._id column gives the cursor the _id column that
                // SimpleCursorAdapter requires.
                String[] columns = {
                        "participant._id",
                        "participant_id",
                        "participant_thumbnailUrl",
                        "participant_fullName",
                        "participant_organizationName",
                        "participant_positionTitle",
                        "forumNetwork_network",
                        "forumNetwork_comunity",
                        "followedParticipant_id",
                        "participantNote_note",
                };

                StringBuilder sbSelection;

                // arSelection and arSelectionArgs must stay in step. Every "?" appended to a
                // clause gets its argument added in the same order, because SQLite binds the
                // arguments by position.
                ArrayList<String> arSelection = new ArrayList<>();

                ArrayList<String> arSelectionArgs = new ArrayList<>();

                // on main participant list show only booklet participants
                StringBuilder sb = new StringBuilder("(");
                sb.append("participant_inBooklet").append(" = ?").append(")");
                arSelection.add(sb.toString());
                // Boolean.toString(true) binds the text "true", so only rows whose
                // participant_inBooklet compares equal to that value are listed.
                arSelectionArgs.add(Boolean.toString(true));

                // country of citizenship filter
                String country = filters.getString(ParticipantsFragment.FILTER_COUNTRY);
                // A missing filter or FILTER_ALL adds no clause. For example, a country of "All"
                // leaves nationality unrestricted.
                if (country != null && !ParticipantsFragment.FILTER_ALL.equals(country)) {
                    sb = new StringBuilder("(");
                    sb.append("participant_countryOfNationality").append(" = ?");
                    sb.append(" )");
                    arSelection.add(sb.toString());
                    arSelectionArgs.add(country);
                }

                // network group filter
                String group = filters.getString(ParticipantsFragment.FILTER_GROUP);
                if (group != null && !ParticipantsFragment.FILTER_ALL.equals(group)) {
                    sb = new StringBuilder("(");
                    sb.append("forumNetwork_network").append(" = ?");
                    sb.append(")");
                    arSelection.add(sb.toString());
                    arSelectionArgs.add(group);
                }

                // organization sector filter
                String organizationSector = filters.getString(ParticipantsFragment.FILTER_ORGANIZATION_SECTOR);
                if (organizationSector != null && !ParticipantsFragment.FILTER_ALL.equals(organizationSector)) {
                    sb = new StringBuilder("(");
                    sb.append("organization_sector").append(" = ?");
                    sb.append(")");
                    arSelection.add(sb.toString());
                    arSelectionArgs.add(organizationSector);
                }

                // organization country filter
                String organizationContry = filters.getString(ParticipantsFragment.FILTER_ORGANIZATION_COUNTRY);
                if (organizationContry != null && !ParticipantsFragment.FILTER_ALL.equals(organizationContry)) {
                    sb = new StringBuilder("(");
                    sb.append("organization_country").append(" = ?");
                    sb.append(")");
                    arSelection.add(sb.toString());
                    arSelectionArgs.add(organizationContry);
                }

                // Followed participants filter
                String followed = filters.getString(ParticipantsFragment.FILTER_FOLLOWED);
                // Any value other than null or FILTER_ALL, such as FILTER_YES, keeps only rows
                // whose left join found a followedParticipant row. The clause has no placeholder,
                // so no argument is added.
                if (followed != null && !ParticipantsFragment.FILTER_ALL.equals(followed)) {
                    sb = new StringBuilder("(");
                    sb.append("followedParticipant_id").append(" NOT NULL");
                    sb.append(")");
                    arSelection.add(sb.toString());
                }

                // Networks filters
                Bundle networkFilters = filters.getBundle(ParticipantsFragment.FILTER_NETWORKS);
                // The nested Bundle maps a network name to the community chosen for it.
                if (networkFilters != null) {

                    // Each group have many possible comunities
                    Set<String> keys = networkFilters.keySet();

                    for (String network : keys) {
                        String comunity = networkFilters.getString(network);

                        if (comunity != null && !ParticipantsFragment.FILTER_ALL.equals(comunity)) {
                            sb = new StringBuilder("(");
                            // A subquery is used rather than the joined forumNetwork columns, so a
                            // participant with several network rows matches if any one of them has
                            // this network and community. For example, {"A":"x","B":"All"} adds
                            // one clause with the arguments "A" and "x", and B is skipped.
                            sb.append("participant_id IN (SELECT forumNetwork_participantId FROM forumNetwork WHERE ");
                            sb.append("forumNetwork_network").append(" = ?");
                            sb.append(" AND ");
                            sb.append("forumNetwork_comunity").append(" = ?");
                            sb.append(")");
                            sb.append(")");
                            arSelection.add(sb.toString());

                            arSelectionArgs.add(network);
                            arSelectionArgs.add(comunity);
                        }
                    }
                }

                // The existence check looks only at the participant table, not at the filtered
                // result, so a preselected participant filtered out of the list is still kept.
                if (mItemId != null) {
                    Cursor cursor = DbProvider.getInstance().query(false, "participant", null, "participant_id = ?", new String[] {mItemId}, null, null, null, null);
                    if (!cursor.moveToFirst()) {
                        mItemId = null;
                    }
                    cursor.close();
                }

                // Text filter
                String textFilter = filters.getString(Filterable.FILTER_TEXT);
                // The booklet clause is always present, so the joined selection is never empty
                // before DbHelper.textFilterSelection receives the builder and the argument list.
                // Both are read back after that call.
                sbSelection = new StringBuilder(Joiner.on(" AND ").join(arSelection));
                DbHelper.textFilterSelection(textFilter, sbSelection, arSelectionArgs, "participant_fullName", "participant_organizationName", "participant_profile");

                String selection = sbSelection.toString();
                // The array keeps the list order, so the arguments line up with the placeholders
                // in the selection.
                String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);

                // sorter
                StringBuilder sbOrderBy = new StringBuilder("participant_lastName");
                sbOrderBy.append(" COLLATE NOCASE, ");
                sbOrderBy.append("participant_firstName");
                sbOrderBy.append(" COLLATE NOCASE");

                // Grouping by participant_id gives one row per participant even when the left
                // joins match several network or note rows. Rows are ordered case-insensitively by
                // last name, then first name.
                String query = SQLiteQueryBuilder.buildQueryString(false, tables.toString(), columns, selection, "participant_id", null, sbOrderBy.toString(), null);

                return DbProvider.getInstance().query(query, selectionArgs);
            }
        });
    }

    @Override
    public ListAdapter getCursorAdapter(final Cursor cursor) {

        int layout = R.layout.participant_list_item;

        // The from and to arrays are parallel: the column at index i is bound to the view id at
        // index i.
        String[] from = new String[] { "participant_thumbnailUrl",
                "participant_fullName",
                "participant_organizationName",
                "participant_positionTitle",
                "followedParticipant_id",
                "participantNote_note",
        };

        int[] to = new int[] { R.id.participant_list_avatar,
                R.id.participant_list_name,
                R.id.participant_list_organization,
                R.id.participant_list_position,
                R.id.participant_list_followed,
                R.id.participant_list_note };

        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe the cursor for content changes.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        ParticipantViewBinder binder = new ParticipantViewBinder();
        // The binder gets the current text filter before the first bind, so the first rows drawn
        // are already highlighted.
        binder.setTextFilter(getFilters().getString(Filterable.FILTER_TEXT));
        adapter.setViewBinder(binder);

        if (mItemId != null) {
            // Posting delays showDetail to a later pass of the handler's queue, after this method
            // has returned the adapter. Clearing mItemId afterwards stops later adapters from
            // opening it again.
            mHandler.post(new Runnable() {

                @Override public void run() {
                    showDetail(cursor, mItemId);
                    mItemId = null;
                }
            });
        }

        return adapter;
    }

    /**
     * When the cursor changes, only the binder's text filter is updated, so highlighting follows
     * the current search. The casts rely on the list adapter being the SimpleCursorAdapter with a
     * ParticipantViewBinder that getCursorAdapter created.
     */
    @Override public void onCursorChanged(Cursor cursor) {
        super.onCursorChanged(cursor);
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
        ParticipantViewBinder binder = (ParticipantViewBinder) adapter.getViewBinder();
        binder.setTextFilter(getFilters().getString(Filterable.FILTER_TEXT));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter.getItem moves the shared cursor to the clicked position, so the reads
        // below come from the clicked row.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        String participantId = cursor.getString(cursor.getColumnIndex("participant_id"));
        showDetail(cursor, participantId);
        // Track
        String participantName = cursor.getString(cursor.getColumnIndex("participant_fullName"));
        Tracker.track("browse-participant", true, "participantId", participantId, "participantName", participantName);
    }

    /**
     * The detail arguments carry the selected id, every participant_id in the cursor's list order
     * and the text filter. The detail screen is thus given the ids of the whole filtered list and
     * the search text.
     */
    private void showDetail(Cursor cursor, String participantId) {
        Bundle args = new Bundle();
        args.putString(ParticipantDetailFragment.ARG_ID, participantId);
        ArrayList<String> idsArray = DbHelper.getColumnArrayList(cursor, "participant_id");
        args.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);
        String textFilter = getFilters().getString(Filterable.FILTER_TEXT);
        args.putString(Filterable.FILTER_TEXT, textFilter);
        ((MainActivity) getActivity()).showDetail(ParticipantDetailFragment.class, args, false);
    }

    /**
     * setViewValue returns true for the views it has filled. When it returns false,
     * SimpleCursorAdapter falls back to its default text or image binding for that view.
     */
    public static class ParticipantViewBinder implements SimpleCursorAdapter.ViewBinder {

        private String mTextFilter;

        /**
         * The permission is read once, when the binder is built. The call chain needs
         * ServiceManager to have a current user at that moment, or it throws a
         * NullPointerException.
         */
        private boolean mRelationsipsPermission = ServiceManager.getInstance().currentUser().getPermission("relationships:read");

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean handled = false;
            String content = cursor.getString(columnIndex);
            switch (view.getId()) {
                case R.id.participant_list_avatar: {
                    String url = content;
                    Picasso
                            .with(App.getContext())
                            .load(url)
                            .placeholder(R.drawable.john_doe)
                            .into((ImageView) view);
                    handled = true;
                    break;
                }
                case R.id.participant_list_name: {
                    TextView tv = (TextView) view;
                    // A null name leaves handled false, so the adapter's default binding runs.
                    // Otherwise the highlighted result is parsed as HTML before it is displayed.
                    if (content != null) {
                        content = Utils.highlightWord(content, mTextFilter);
                        tv.setText(Html.fromHtml(content));
                        handled = true;
                    }
                    break;
                }
                case R.id.participant_list_organization: {
                    TextView tv = (TextView) view;
                    if (content != null) {
                        content = Utils.highlightWord(content, mTextFilter);
                        tv.setText(Html.fromHtml(content));
                        handled = true;
                    }
                    break;
                }
                case R.id.participant_list_followed: {
                    // The left join leaves followedParticipant_id null when the participant isn't
                    // followed. The marker is shown only when the user has the relationships:read
                    // permission and a follow row exists.
                    int visibility = mRelationsipsPermission && content != null ? View.VISIBLE : View.GONE;
                    view.setVisibility(visibility);
                    handled = true;
                    break;
                }
                case R.id.participant_list_contribution_type: {
                    // shows contribution type only when it exists
                    if (content != null) {
                        TextView tv = (TextView) view;
                        tv.setText(content);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    handled = true;
                    break;
                }
                case R.id.participant_list_note: {
                    // The note marker is hidden when the note is null or empty.
                    int visibility = TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE;
                    view.setVisibility(visibility);
                    handled = true;
                    break;
                }
            }
            return handled;
        }

        /**
         * The method is private but still callable from the enclosing fragment, because Java lets
         * a top-level class reach the private members of its nested classes.
         */
        private void setTextFilter(String textFilter) {
            this.mTextFilter = textFilter;

        }
    }
}
