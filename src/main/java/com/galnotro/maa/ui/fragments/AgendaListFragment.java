/*
 * Shows one day's agenda as a single list that merges conference sessions and personal entries
 * read from the local database. The cursor loader builds a UNION of the two tables, left-joins
 * role, room, venue and note data onto it, filters by the caller's selection plus a date prefix,
 * and sorts by start time and title. The adapter maps columns onto list item views through
 * AgendaViewBinder, which strikes through cancelled sessions, highlights the filter text, writes
 * invitation text and colors a state indicator. A click opens a session or a personal entry detail
 * depending on the isAgendaSession marker. A personal entry id given to the constructor opens that
 * entry's detail once, after the first adapter is built.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Paint;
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
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DB;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

import java.io.Serializable;
import java.util.ArrayList;

public class AgendaListFragment extends BaseListFragment {

    /**
     * Argument keys are prefixed with the class name, so they cannot clash with keys already in
     * the caller's bundle, which is merged into the same arguments.
     */
    private static final String CLASS = AgendaListFragment.class.getName();
    private static final String ARG_DATE = CLASS + ".date";
    public static final String ARG_SELECTION = CLASS + ".selection";
    public static final String ARG_SELECTION_ARGS = CLASS + ".selectionArgs";

    /**
     * Bound to the looper of the thread that constructs the fragment. It defers opening the
     * personal entry detail until getCursorAdapter has returned.
     */
    private Handler mHandler = new Handler();
    /**
     * Kept only in this field and not in the arguments, so a fragment made through the no-argument
     * constructor has it null and opens no detail. It is cleared after its first use.
     */
    private String mPersonalEntryId;


    public AgendaListFragment() {
    }


    /**
     * Copies the caller's bundle before adding the date, so the caller's bundle is left unchanged.
     * The selection, selection args, filter text and ids array it carries are then read back from
     * getArguments by the loader and the click handlers.
     */
    public AgendaListFragment(int loaderId, String date, Bundle arguments, String personalEntryId) {
        super(loaderId);

        mPersonalEntryId = personalEntryId;

        Bundle bundle = new Bundle(arguments);
        bundle.putString(ARG_DATE, date);
        setArguments(bundle);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hands the fragment's own arguments, including the date added in the constructor, to
        // BaseListFragment.refresh.
        refresh(getArguments());
    }


    @Override
    public Loader<Cursor> getCursorLoader(Bundle arguments) {
        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
            @Override
            public Cursor run() {
                // Collects bind values in the same order as their placeholders appear in the final
                // WHERE clause.
                ArrayList<String> arSelectionArgs = new ArrayList<>();
                String query;

                { // agenda session
                    // These eleven columns and the personal entry columns below must keep the same
                    // count and order, because UNION matches columns by position.
                    String[] projection = {
                            "_id",
                            "agendaSession_id", "agendaSession_title", "agendaSession_startDatetime", "agendaSession_endDatetime", "agendaSession_startTime", "agendaSession_endTime",
                            "agendaSession_description", "agendaSession_cancelled", "agendaSession_roomId", "1 AS isAgendaSession"
                    };
                    query = SQLiteQueryBuilder.buildQueryString(false, "agendaSession", projection, null, null, null, null, null);
                }
                { // personal entry
                    // In a UNION the result column names come from the first SELECT. Personal
                    // entry id, subject and times are therefore read later under the
                    // agendaSession_ names, and the last value fills isAgendaSession.
                    String[] projection = {
                            "_id",
                            "personalEntry_id", "personalEntry_subject", "personalEntry_startDatetime", "personalEntry_endDatetime", "personalEntry_startTime", "personalEntry_endTime",
                            "null", "null", "null", "0"// to be UNIONed with agenda session we use nulls for missing columns
                    };
                    // Joins the session select and the personal entry select into one query string
                    // through DbProvider.buildUnionQuery.
                    query = DbProvider.buildUnionQuery(true, new String[]{query, SQLiteQueryBuilder.buildQueryString(false, "personalEntry", projection, null, null, null, null, null)}, null, null);
                }
                // Left joins keep every union row even when no role, room, venue or note matches.
                // A row that matches several role or note rows appears once per match. The joins
                // key on agendaSession_id, which holds the personal entry id for personal entry
                // rows.
                query = DbHelper.Tables.from(query)
                        .leftJoin("agendaRole").on("agendaSession_id", "agendaRole_sessionId")
                        .leftJoin("room").on("agendaSession_roomId", "room_id")
                        .leftJoin("venue").on("room_venueId", "venue_id")
                        .leftJoin("sessionNote").on("agendaSession_id", "sessionNote_sessionId")
                        .toString();

                StringBuilder sbSelection = new StringBuilder();

                // The caller's condition goes first and is followed by " AND ", so the date
                // condition always closes the clause. For example, "room_name = ?" becomes
                // "room_name = ? AND agendaSession_startDatetime LIKE ?".
                String filterSelection = getArguments().getString(ARG_SELECTION);
                if (!TextUtils.isEmpty(filterSelection)) {
                    sbSelection.append(filterSelection).append(" AND ");
                }
                // The caller's values are added before the date value because placeholders bind by
                // position.
                for (String filterSelectionArg : getArguments().getStringArray(ARG_SELECTION_ARGS)) {
                    arSelectionArgs.add(filterSelectionArg);
                }

                sbSelection.append("agendaSession_startDatetime").append(" LIKE ?");
                // The trailing % turns LIKE into a prefix match. A date D gives the pattern D%,
                // which matches every start datetime whose text begins with D. Personal entries
                // are included because their start column shares this name.
                arSelectionArgs.add(getArguments().getString(ARG_DATE) + "%");

                // Personal entries fall among the sessions by their own start time, and then by
                // their subject, which sits in the title column.
                StringBuilder sbOrderBy = new StringBuilder("agendaSession_startDatetime").append(", ").append("agendaSession_title");

                // The union-and-join query becomes the FROM source with a null projection, so
                // every column is selected before WHERE and ORDER BY are applied.
                query = SQLiteQueryBuilder.buildQueryString(false, query, null, sbSelection.toString(), null, null, sbOrderBy.toString(), null);

                String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
                return DbProvider.getInstance().query(query, selectionArgs);
            }
        });
    }


    @Override
    public ListAdapter getCursorAdapter(final Cursor cursor) {
        // The from and to arrays pair by index, so each column is bound to the view at the same
        // position. agendaSession_id goes to the state indicator, whose binder reads the role
        // columns instead.
        int layout = R.layout.session_list_item;
        String[] from = new String[] {
                "agendaSession_title",
                "agendaSession_startTime",
                "room_name",
                "agendaRole_status",
                "sessionNote_note",
                "agendaSession_id"
        };
        int[] to = new int[] {
                R.id.session_list_title,
                R.id.session_list_date,
                R.id.session_list_location,
                R.id.session_list_invitation,
                R.id.session_list_note,
                R.id.session_list_state_indicator
        };
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor for content changes.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // Each adapter gets a fresh binder, seeded with the current filter text used to highlight
        // titles.
        AgendaViewBinder viewBinder = new AgendaViewBinder();
        viewBinder.setTextFilter(getArguments().getString(Filterable.FILTER_TEXT));
        adapter.setViewBinder(viewBinder);

        // The detail is posted so that it opens after getCursorAdapter returns. Clearing the field
        // inside the runnable keeps later adapters for reloaded cursors from opening it again.
        if (mPersonalEntryId != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    showDetail(mPersonalEntryId, cursor);
                    mPersonalEntryId = null;
                }
            });
        }

        return adapter;
    }


    @Override
    public void onCursorChanged(Cursor cursor) {
        super.onCursorChanged(cursor);

        // Assumes the list adapter is the SimpleCursorAdapter with the AgendaViewBinder built in
        // getCursorAdapter. It updates the filter text so rebinding highlights the current filter.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
        AgendaViewBinder viewBinder = (AgendaViewBinder) adapter.getViewBinder();
        viewBinder.setTextFilter(getArguments().getString(Filterable.FILTER_TEXT));
    }


    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The item is the adapter's cursor, moved to the clicked row.
        Cursor item = (Cursor) adapter.getItemAtPosition(position);

        Bundle arguments = new Bundle();

        // For personal entry rows this column holds personalEntry_id, because of the UNION column
        // naming.
        String sessionId = item.getString(item.getColumnIndex("agendaSession_id"));
        arguments.putString(DetailFragment.ARG_ID, sessionId);

        // The ids array and the filter text pass unchanged from this fragment's arguments to the
        // detail.
        Serializable idsArray = getArguments().getSerializable(DetailFragment.ARG_IDS_ARRAY);
        arguments.putSerializable(DetailFragment.ARG_IDS_ARRAY, idsArray);

        String textFilter = getArguments().getString(Filterable.FILTER_TEXT);
        arguments.putString(Filterable.FILTER_TEXT, textFilter);

        // Rows from the personalEntry part of the union are personal entries; a session with no
        // matching role row still comes from the agendaSession part.
        int isAgendaSession = item.getInt(item.getColumnIndex("isAgendaSession"));
        if (isAgendaSession == 0) {
            // personal entry
            ((MainActivity) getActivity()).showDetail(PersonalEntryDetailFragment.class, arguments, false);

            Tracker.track("browse-personal-entry", false, "objectId", sessionId);
        } else {
            // agenda session
            ((MainActivity) getActivity()).showDetail(SessionDetailFragment.class, arguments, false);

            // Only session clicks read the title; it is tracked together with the session id.
            String displayedTitle =
                    item.getString(item.getColumnIndex("agendaSession_title"));
            Tracker.track("browse-session", false, "sessionId", sessionId, "sessionName", displayedTitle);
        }
    }


    /**
     * Opens the personal entry detail for the given id and passes along this fragment's ids array.
     * It is called from the runnable posted in getCursorAdapter.
     */
    public void showDetail(String personalEntryId, Cursor cursor) {
        Bundle arguments = new Bundle();
        arguments.putString(DetailFragment.ARG_ID, personalEntryId);

        ArrayList<String> idsArray = getArguments().getStringArrayList(DetailFragment.ARG_IDS_ARRAY);
        arguments.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);

        ((MainActivity) getActivity()).showDetail(PersonalEntryDetailFragment.class, arguments, false);
    }


//------------------------------------------------------------------------------


    public static class AgendaViewBinder implements SimpleCursorAdapter.ViewBinder {

        /**
         * The word highlighted in titles; it may be null when no filter is set.
         */
        private String mTextFilter;


        /**
         * Called for each from/to pair. Returning true means the view is fully handled. Returning
         * false lets SimpleCursorAdapter apply its default text or image binding.
         */
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            // A row counts as cancelled only when the stored text is exactly "true". Personal
            // entry rows hold NULL here, so they are never struck through.
            String sessionCancelled = cursor.getString(cursor.getColumnIndex("agendaSession_cancelled"));
            boolean cancelled = sessionCancelled != null && sessionCancelled.equals("true");

            String string = cursor.getString(columnIndex);
            // A null or empty column hides the view and falls back to the default binding. The
            // location, invitation and note branches turn visibility back on, because list rows
            // are recycled.
            if (TextUtils.isEmpty(string)) {
                view.setVisibility(View.GONE);
                return false;
            }

            // Cases are chosen by target view id rather than by column index, so each case can
            // read other columns of the same row.
            switch (view.getId()) {
                // After highlightWord, the title text is parsed as HTML so any markup in it is
                // rendered.
                case R.id.session_list_title: {
                    // highlight if filtered
                    string = Utils.highlightWord(string, mTextFilter);
                    ((TextView) view).setText(Html.fromHtml(string));

                    strikeThru((TextView) view, cancelled);
                    return true;
                }
                case R.id.session_list_date: {
                    // Start and end are shown as a range; for example, 09:00 and 10:30 give "09:00
                    // - 10:30".
                    String endTime = cursor.getString(cursor.getColumnIndex("agendaSession_endTime"));
                    ((TextView) view).setText(string + " - " + endTime);

                    strikeThru((TextView) view, cancelled);
                    return true;
                }
                case R.id.session_list_location: {
                    // Made visible again because a recycled row may have been hidden for an empty
                    // room.
                    view.setVisibility(View.VISIBLE);
                    String room = string;

                    String venue = cursor.getString(cursor.getColumnIndex("venue_name"));

                    // skipNulls drops a null venue, so room A alone shows "A", and room A with
                    // venue V shows "A, V".
                    string = Joiner.on(", ").skipNulls().join(room, venue);
                    ((TextView) view).setText(string);

                    strikeThru((TextView) view, cancelled);
                    return true;
                }
                case R.id.session_list_invitation: {
                    // Only INVITATION roles show text. Invited maps to received, and Confirmed
                    // maps to accepted, or accepted with spouse when agendaRole_withSpouse is
                    // "true". Declined or Cancelled map to declined, and Delegated maps to
                    // delegated. Any other status leaves text null and the visibility as it was.
                    String sessionType = cursor.getString(cursor.getColumnIndex("agendaRole_sessionType"));
                    if (sessionType.equals(DB.AgendaRole.SessionType.INVITATION.toString())) {
                        String text = null;
                        if (string.equals("Invited")) text = App.getContext().getString(R.string.invitation_received);
                        else if (string.equals("Confirmed")) {
                            boolean withSpouse =
                                    cursor.getString(cursor.getColumnIndex("agendaRole_withSpouse")).equals("true");
                            if (withSpouse) {
                                text = App.getContext().getString(R.string.invitation_accepted_with_spouse);
                            } else {
                                text = App.getContext().getString(R.string.invitation_accepted);
                            }
                        } else if (string.equals("Declined") || string.equals("Cancelled")) {
                            text = App.getContext().getString(R.string.invitation_declined);
                        } else if (string.equals("Delegated")) text = App.getContext().getString(R.string.invitation_delegated);
                        if (text != null) {
                            view.setVisibility(View.VISIBLE);
                            ((TextView) view).setText(text);
                        }
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    // Falls through to the final return true, so the adapter does not overwrite
                    // the view with the raw status.
                    break;
                }
                case R.id.session_list_state_indicator: {
                    // The indicator is driven by the role columns; the bound agendaSession_id
                    // value only decides the empty check above.
                    String sessionType =
                            cursor.getString(cursor.getColumnIndex("agendaRole_sessionType"));
                    String status =
                            cursor.getString(cursor.getColumnIndex("agendaRole_status"));
                    String type =
                            cursor.getString(cursor.getColumnIndex("agendaRole_type"));
                    setIndicator(view, sessionType, type, status);
                    break;
                }
                case R.id.session_list_note: {
                    // Only visibility changes here. Returning true keeps the adapter from writing
                    // the note text into the view.
                    view.setVisibility(TextUtils.isEmpty(string) ? View.GONE : View.VISIBLE);
                    break;
                }
                default: {
                    // Views with no case get the adapter's default binding.
                    return false;
                }
            }
            return true;
        }


        /**
         * The first matching rule wins. SELECTION plus Confirmed gives green with no icon.
         * RESPONSABILITY, or a Confirmed INVITATION whose type is not "Reserve a Seat", gives
         * green with ic_alien. An empty type, SIGNUP, or a Confirmed "Reserve a Seat" INVITATION
         * gives green with ic_done. WATCHLIST, a SELECTION of type "Suggestion", or an Invited
         * INVITATION gives yellow. An INVITATION that is Declined, Cancelled or Delegated gives
         * red. For example, a Confirmed SELECTION of type Suggestion hits the first rule and shows
         * green.
         */
        private static void setIndicator(View view, String sessionType,
                                         String type, String status) {
            // Both start as the transparent resource, so a row that matches no rule shows neither
            // a color nor an icon.
            int colorRes = android.R.color.transparent;
            int imageRes = android.R.color.transparent;
            if (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.SELECTION.toString()) && TextUtils.equals(status, "Confirmed")) {
                colorRes = R.color.session_state_green;
            } else if (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.RESPONSABILITY.toString()) || (
                    TextUtils.equals(sessionType, DB.AgendaRole.SessionType.INVITATION.toString()) && TextUtils
                            .equals(status, "Confirmed") && !TextUtils.equals(type, "Reserve a Seat"))) {
                colorRes = R.color.session_state_green;
                imageRes = R.drawable.ic_alien;
            } else if (TextUtils.isEmpty(sessionType) || TextUtils
                    .equals(sessionType, DB.AgendaRole.SessionType.SIGNUP.toString()) || (
                    TextUtils.equals(sessionType, DB.AgendaRole.SessionType.INVITATION.toString()) && TextUtils
                            .equals(status, "Confirmed") && TextUtils
                            .equals(type, "Reserve a Seat"))) {
                colorRes = R.color.session_state_green;
                imageRes = R.drawable.ic_done;
            } else if (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.WATCHLIST.toString()) || (
                    TextUtils.equals(sessionType, DB.AgendaRole.SessionType.SELECTION.toString()) && TextUtils
                            .equals(type, "Suggestion")) || (
                    TextUtils.equals(sessionType, DB.AgendaRole.SessionType.INVITATION.toString()) && TextUtils
                            .equals(status, "Invited"))) {
                colorRes = R.color.session_state_yellow;
            } else if (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.INVITATION.toString()) && (
                    TextUtils.equals(status, "Declined") || TextUtils.equals(status, "Cancelled") || TextUtils
                            .equals(status, "Delegated"))) {
                colorRes = R.color.session_state_red;
            }
            view.setBackgroundColor(App.getContext().getResources().getColor(colorRes));
            // Picasso loads the chosen resource into the view, which must be an ImageView.
            Picasso.with(App.getContext()).load(imageRes).into((ImageView) view);
        }


        /**
         * Sets or clears only the strike-through bit and keeps the other paint flags. Clearing
         * matters because a recycled view may still carry the bit from a cancelled row.
         */
        private void strikeThru(TextView textView, boolean strikethru) {
            if (strikethru) {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }


        /**
         * Affects rows bound after the call; onCursorChanged calls it with the current filter
         * text.
         */
        public void setTextFilter(String textFilter) {
            mTextFilter = textFilter;
        }
    }
}
