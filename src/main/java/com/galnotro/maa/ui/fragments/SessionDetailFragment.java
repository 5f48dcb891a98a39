/*
 * Shows one session's details and keeps its action menu in step with the session's live status. On
 * start the fragment runs two loaders in parallel: a cursor loader that reads the session from the
 * local database to fill the header and build the tabbed pager, and an async loader that fetches
 * the session status from the server. The status decides which agenda, watchlist and sign-up
 * actions the menu offers. Picking an action runs a third loader. When it finishes, the status is
 * reloaded and a dialog may follow. Fields such as mStatus, mActions and mTitle are shared between
 * these callbacks and the menu methods.
 */
package com.galnotro.maa.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.AgendaInfo;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.Filterable;
import com.galnotro.maa.common.SessionStatus;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.common.onPageSelectedListener;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.RequestCode;
import com.galnotro.maa.data.SupportAsyncLoader;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter;
import com.galnotro.maa.ui.fragments.base.DetailFragment;
import com.galnotro.maa.ui.fragments.dialogs.SupportConfirmationDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.SupportNotificationDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Detail screen for a session; the id of the session shown comes from getDetailId() in the base
 * class.
 */
public class SessionDetailFragment extends com.galnotro.maa.ui.fragments.base.DetailFragment {
    /**
     * Fully qualified class name, used as a prefix so the bundle keys below cannot collide with
     * keys from other classes.
     */
    private static final String CLASS = SessionDetailFragment.class.getName();

    /**
     * Bundle key under which a menu item id travels from onOptionsItemSelected to the
     * ASYNC_SESSION_ACTION loader, which switches on it.
     */
    public static final String ARG_SESSION_ACTION = CLASS + ".sessionAction";
    /**
     * The FOLLOW_UP_* keys are filled only by the signup and unsignup branches of the action
     * loader; the bundle is then copied into the confirmation dialog's arguments.
     */
    public static final String FOLLOW_UP_URL = CLASS + ".followUpUrl";
    public static final String FOLLOW_UP_METHOD = CLASS + ".followUpMethod";
    public static final String FOLLOW_UP_MESSAGE = CLASS + ".followUpMessage";
    public static final String FOLLOW_UP_SUCCESS_MESSAGE = CLASS + ".followUpSuccessMessage";
    public static final String FOLLOW_UP_ERROR_MESSAGE = CLASS + ".followUpErrorMessage";

    /**
     * Session title read from the cursor; it is also reused as the session name in every Tracker
     * event, so it is null until the cursor load finishes.
     */
    private String mTitle;
    /**
     * Last status from the server, or a placeholder when loading failed; null until the first
     * status load finishes.
     */
    private SessionStatus mStatus;

    /**
     * False while an action request is running, so the action group is greyed out and the user
     * cannot send a second request before the first one returns.
     */
    private boolean mActionsEnabled;
    /**
     * Action names the menu should show, kept in server order; it is cleared before each status
     * reload and refilled with recognised names only.
     */
    private ArrayList<String> mActions = new ArrayList<>();
    /**
     * Feedback link from the database; the feedback item is hidden when this is null or empty.
     */
    private String mFeedbackUrl;
    /**
     * True once the event's local date has reached the session date; computed in onLoadFinished of
     * the cursor loader.
     */
    private boolean mFeedbackEnabled;
    /**
     * Live feed link; the live feed item is visible only when this is non-null.
     */
    private String mWebcastUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.session_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base class runs first, so getDetailId() and the inflated view are both ready before
        // the loaders below use them.
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // restartLoader rather than initLoader, so the session row is read fresh each time the
        // activity is created instead of reusing an earlier cursor.
        getLoaderManager().restartLoader(LoaderId.CURSOR_GET_SESSION, null, cursorCallbacks);
        // Starts the status fetch at the same time as the database read; the two can finish in
        // either order, and both results feed into the pager adapter.
        refreshStatus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_session_detail, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The action items are rebuilt on every invalidateOptionsMenu call; without removing the
        // group first, items would pile up each time the menu is prepared.
        menu.removeGroup(R.id.session_action_group);
        // Names that are not among the six known actions are skipped, but the status loader
        // already filters to those six.
        for (String action : mActions) {
            switch (action) {
                case "add_to_agenda":
                    addSessionAction(menu, R.id.add_to_agenda, R.string.add_to_agenda, R.drawable.add_to_agenda);
                    break;
                case "remove_from_agenda":
                    addSessionAction(menu, R.id.remove_from_agenda, R.string.remove_from_agenda, R.drawable.remove_from_agenda);
                    break;
                case "add_to_watchlist":
                    addSessionAction(menu, R.id.add_to_watchlist, R.string.add_to_watchlist, R.drawable.add_to_watchlist);
                    break;
                case "remove_from_watchlist":
                    addSessionAction(menu, R.id.remove_from_watchlist, R.string.remove_from_watchlist, R.drawable.remove_from_watchlist);
                    break;
                case "signup":
                    addSessionAction(menu, R.id.signup, R.string.signup, R.drawable.signup);
                    break;
                case "unsignup":
                    addSessionAction(menu, R.id.unsignup, R.string.unsignup, R.drawable.unsignup);
                    break;
            }
        }
        // The whole group is disabled while a request is in flight or when offline; the items stay
        // visible so the menu does not jump around.
        menu.setGroupEnabled(R.id.session_action_group, (mActionsEnabled && Utils.isOnline()));

        MenuItem feedback = menu.findItem(R.id.session_feedback);
        // Visibility and enabling are separate: the feedback item shows whenever a link exists,
        // but it can only be used once the session day has arrived and the device is online.
        feedback.setVisible(!TextUtils.isEmpty(mFeedbackUrl));
        feedback.setEnabled(mFeedbackEnabled && Utils.isOnline());

        MenuItem liveFeed = menu.findItem(R.id.session_live_feed);
        // The visibility test is only for null, unlike the feedback check; an empty string would
        // still show the item.
        liveFeed.setVisible(mWebcastUrl != null);
        liveFeed.setEnabled(Utils.isOnline());
    }

    /**
     * Adds one action to the session_action_group so the single removeGroup call in
     * onPrepareOptionsMenu clears it again; SHOW_AS_ACTION_ALWAYS puts it in the action bar as an
     * icon.
     */
    private void addSessionAction(Menu menu, int id, int title, int icon) {
        MenuItem item = menu.add(R.id.session_action_group, id, 0, title);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Assumed true and cleared only in the default branch, so the framework gets false for
        // items this fragment does not own.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // The six action cases differ only in the tracked event name and the created flag (1
            // to add, 0 to remove); each passes its own menu item id to the shared
            // ASYNC_SESSION_ACTION loader.
            case R.id.add_to_agenda: {
                Bundle args = new Bundle();
                args.putInt(ARG_SESSION_ACTION, menuItem.getItemId());
                // Restarting drops any earlier action loader with the same id. The loader's
                // onCreateLoader disables the action group before the request runs.
                getLoaderManager().restartLoader(LoaderId.ASYNC_SESSION_ACTION, args, loaderCallbacks);

                // Tracked when the request is sent, before the server has answered, so failed
                // requests are counted as well.
                Tracker.track("agenda-session",true,"sessionId", getDetailId(),"sessionName",mTitle,"created","1");

                break;
            }
            case R.id.remove_from_agenda: {
                Bundle args = new Bundle();
                args.putInt(ARG_SESSION_ACTION, menuItem.getItemId());
                getLoaderManager().restartLoader(LoaderId.ASYNC_SESSION_ACTION, args, loaderCallbacks);

                Tracker.track("agenda-session",true,"sessionId", getDetailId(),"sessionName",mTitle,"created","0");

                break;
            }
            case R.id.add_to_watchlist: {
                Bundle args = new Bundle();
                args.putInt(ARG_SESSION_ACTION, menuItem.getItemId());
                getLoaderManager().restartLoader(LoaderId.ASYNC_SESSION_ACTION, args, loaderCallbacks);

                Tracker.track("agenda-watchlist",true,"sessionId", getDetailId(),"sessionName",mTitle,"created","1");

                break;
            }
            case R.id.remove_from_watchlist: {
                Bundle args = new Bundle();
                args.putInt(ARG_SESSION_ACTION, menuItem.getItemId());
                getLoaderManager().restartLoader(LoaderId.ASYNC_SESSION_ACTION, args, loaderCallbacks);

                Tracker.track("agenda-watchlist",true,"sessionId", getDetailId(),"sessionName",mTitle,"created","0");

                break;
            }
            case R.id.signup: {
                Bundle args = new Bundle();
                args.putInt(ARG_SESSION_ACTION, menuItem.getItemId());
                getLoaderManager().restartLoader(LoaderId.ASYNC_SESSION_ACTION, args, loaderCallbacks);

                Tracker.track("agenda-signup",true,"sessionId", getDetailId(),"sessionName",mTitle,"created","1");

                break;
            }
            case R.id.unsignup: {
                Bundle args = new Bundle();
                args.putInt(ARG_SESSION_ACTION, menuItem.getItemId());
                getLoaderManager().restartLoader(LoaderId.ASYNC_SESSION_ACTION, args, loaderCallbacks);

                Tracker.track("agenda-signup",true,"sessionId", getDetailId(),"sessionName",mTitle,"created","0");

                break;
            }
            // The feedback and live feed items open their links in an external viewer through
            // ACTION_VIEW; no loader is involved.
            case R.id.session_feedback:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mFeedbackUrl)));

                Tracker.track("browse-session-subpage",false,"sessionId", getDetailId(),"sessionName",mTitle,"subpage","feedback");

                break;
            case R.id.session_live_feed:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mWebcastUrl)));

                Tracker.track("browse-session-subpage",false,"sessionId", getDetailId(),"sessionName",mTitle,"subpage","video");

                break;
            // Unknown ids fall through as unhandled so the activity or other fragments can process
            // them.
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Picks the fragment class for the next item the user moves to from this detail view.
     */
    @Override
    protected Class<? extends DetailFragment> getNextDetailType(Object newId) {
        final Class detailType;
        // An AgendaInfo with a null type is a personal entry and gets its own detail screen; any
        // typed agenda item is shown as a session. All other id kinds are left to the base class.
        if (newId instanceof AgendaInfo) {
            final AgendaInfo info = (AgendaInfo)newId;
            detailType = (info.type == null) ? PersonalEntryDetailFragment.class : SessionDetailFragment.class;
        } else {
            detailType = super.getNextDetailType(newId);
        }
        return detailType;
    }

    /**
     * Receives the result of the confirmation dialog that onLoadFinished of the action loader
     * targets at this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed CONFIRMATION request goes on; a cancelled dialog or any other request
        // code does nothing here.
        if (requestCode == RequestCode.CONFIRMATION && resultCode == Activity.RESULT_OK) {
            // Copies the extras of the returned intent, so the activity loader gets its own bundle
            // and not one the dialog still holds.
            final Bundle args = new Bundle(data.getExtras());
            final MainActivity activity = (MainActivity)getActivity();
            // The follow-up request runs on the activity's loader manager with the activity's
            // callbacks, so its result is still handled if this fragment is replaced in the
            // meantime.
            activity.getSupportLoaderManager().restartLoader(LoaderId.ASYNC_FOLLOW_UP_URL, args, activity.loaderCallbacks);
        }
    }

    /**
     * Resets the status area to a loading state and starts a new status fetch; it is called on
     * creation and again after every finished action.
     */
    public void refreshStatus() {
        // Each view is looked up and null-checked, so a layout variant without one of these views
        // is tolerated; getView() itself must not be null, so this may only run once the view
        // exists.
        View view = getView().findViewById(R.id.session_invitation_container);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = getView().findViewById(R.id.short_message);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = getView().findViewById(R.id.long_message);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // Progress is shown until the status arrives; no code in this class hides it again.
        view = getView().findViewById(R.id.progress);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // Clearing first makes the menu show no actions while loading, so a stale action such as
        // add_to_agenda right after adding cannot be tapped again.
        mActions.clear();
        // Re-enables the group that ASYNC_SESSION_ACTION disabled; the group is still empty until
        // the new status fills mActions.
        mActionsEnabled = true;

        // Forces onPrepareOptionsMenu to run again so the cleared action list is shown at once.
        getActivity().invalidateOptionsMenu();
        getLoaderManager().restartLoader(LoaderId.ASYNC_GET_SESSION_STATUS, null, loaderCallbacks);
    }

    /**
     * Builds and consumes the local database query for the session row; only CURSOR_GET_SESSION is
     * handled, and any other id yields a null loader.
     */
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Column alias used both to tag which table a row came from and as the GROUP BY column of
        // the final query.
        private final String TYPE = "type";
        // A string literal selected as a column; appending TYPE gives the SQL text
        // "programme"type, a constant aliased as type. The agenda projection gets "agenda" the
        // same way.
        private final String TYPE_PROGRAMME = "\"programme\"" + TYPE;
        private final String TYPE_AGENDA = "\"agenda\"" + TYPE;
        // Alias for the contribution count column; onLoadFinished reads the count back by this
        // same name.
        private final String CONTRIBUTORS_COUNT = "contributorsCount";
        private final String INSIGHTS_COUNT = "insightsCount";


        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            SupportCursorLoader loader = null;
            switch (id) {
                // The Job runs off the main thread in the SupportCursorLoader and returns the
                // cursor delivered to onLoadFinished.
                case LoaderId.CURSOR_GET_SESSION:
                    loader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
                        @Override
                        public Cursor run() {

                            // Both projections list the same columns in the same order because
                            // they are joined in a UNION. The agenda columns end up under the
                            // programme names such as session_id, and the later joins and lookups
                            // depend on those names.
                            final String[] programProjection = {
                                    TYPE_PROGRAMME,
                                    "session_id",
                                    "session_title",
                                    "session_date",
                                    "session_displayDate",
                                    "session_startTime",
                                    "session_endTime",
                                    "session_roomId",
                                    "session_feedbackUrl",
                                    "session_webcastUrl",
                                    "session_sessionStructure",
                            };

                            final String[] agendaProjection = {
                                    TYPE_AGENDA,
                                    "agendaSession_id",
                                    "agendaSession_title",
                                    "agendaSession_date",
                                    "agendaSession_displayDate",
                                    "agendaSession_startTime",
                                    "agendaSession_endTime",
                                    "agendaSession_roomId",
                                    "agendaSession_feedbackUrl",
                                    "agendaSession_webcastUrl",
                                    "agendaSession_sessionStructure",
                            };

                            // Builds a subquery with two id placeholders, one per half of the
                            // union; it is aliased as session below.
                            String sessionSubquery = buildSessionUnion(programProjection, agendaProjection);

                            // Every join is a LEFT JOIN, so a session with no room, venue, role,
                            // contributions or insights still yields a row, with nulls in those
                            // columns.
                            String sessionTable = DbHelper.Tables
                                    .from("(" + sessionSubquery + ")" + "session")
                                    .leftJoin("agendaRole").on("session_id", "agendaRole_sessionId")
                                    .leftJoin("room").on("session_roomId", "room_id")
                                    .leftJoin("venue").on("room_venueId", "venue_id")
                                    .leftJoin("contribution").on("session_id", "contribution_sessionId")
                                    .leftJoin("insight").on("session_id", "insight_sessionId")
                                    .toString();

                            // COUNT over the joined foreign key counts only matching rows, because
                            // COUNT skips the nulls a left join leaves when nothing matches.
                            final String contributorsCount = "COUNT(" + "contribution_sessionId" + ")" + CONTRIBUTORS_COUNT;
                            final String insightsCount = "COUNT(" + "insight_sessionId" + ")" + INSIGHTS_COUNT;

                            String[] projection = new String[] {
                                    "session.*",
                                    "agendaRole_id",
                                    "agendaRole_sessionType",
                                    "room_id",
                                    "room_name",
                                    "venue_name",
                                    contributorsCount,
                                    insightsCount
                            };

                            // Grouping by type folds the joined rows into one row per source
                            // table: one row when the session is found only in the programme or
                            // only in the agenda, and two when it is found in both.
                            String query = SQLiteQueryBuilder.buildQueryString(false, sessionTable, projection, null, TYPE, null, null, null);
                            // The id is passed twice because the union holds two ? placeholders,
                            // first session_id in the programme half and then agendaSession_id in
                            // the agenda half.
                            String[] args = { getDetailId(), getDetailId() };

                            return DbProvider.getInstance().query(query, args);
                        }
                    });

                    break;
            }
            // Returns null for any id other than CURSOR_GET_SESSION.
            return loader;
        }

        // Fills the header, works out the menu flags and builds the pager from the first row; a
        // null, closed or empty cursor leaves the screen untouched.
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case LoaderId.CURSOR_GET_SESSION:
                    // moveToFirst also puts the cursor on the row every read below uses; the later
                    // cursor.getCount() check is the only thing that looks past this row.
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {

                        TextView tvTitle = (TextView)getView().findViewById(R.id.session_detail_title);
                        // Stored in the field because the tracking calls and the pager adapter
                        // both need the title later.
                        mTitle = cursor.getString(cursor.getColumnIndex("session_title"));

                        Bundle arguments = getArguments();
                        // The filter text from the arguments is used to mark the matching words in
                        // the title; Html.fromHtml then renders the markup that
                        // Utils.highlightWord returns.
                        String filter = arguments.getString(Filterable.FILTER_TEXT);

                        String text = Utils.highlightWord(mTitle, filter);
                        tvTitle.setText(Html.fromHtml(text));

                        TextView tvDate = (TextView)getView().findViewById(R.id.session_detail_date);
                        String displayDate = cursor.getString(cursor.getColumnIndex("session_displayDate"));
                        String startTime = cursor.getString(cursor.getColumnIndex("session_startTime"));
                        String endTime = cursor.getString(cursor.getColumnIndex("session_endTime"));

                        // The date line is displayDate, a space, then start and end time joined by
                        // a dash, for example "Monday 09:00 - 10:30".
                        StringBuilder sbDate = new StringBuilder(displayDate);
                        sbDate.append(" ").append(startTime).append(" - ").append(endTime);
                        tvDate.setText(sbDate.toString());

                        // Room first, then venue; skipNulls drops a missing part, so a room named
                        // A in venue B gives "A, B", and only the venue gives "B" with no stray
                        // comma.
                        String[] arLocation = new String[] {
                                cursor.getString(cursor.getColumnIndex("room_name")),
                                cursor.getString(cursor.getColumnIndex("venue_name"))
                        };

                        TextView tvLocation = (TextView)getView().findViewById(R.id.session_detail_location);
                        final String locationText = Joiner.on(", ").skipNulls().join(arLocation);

                        // No link is attached when both parts are missing, so the location view
                        // keeps whatever text the layout gave it.
                        if (!TextUtils.isEmpty(locationText)) {
                            final URLSpan urlSpan = new URLSpan(locationText) {
                                @Override
                                public void onClick(View widget) {
                                    // The room id is read from the cursor when the link is tapped,
                                    // not when the link is built, and it opens the room's detail
                                    // screen through MainActivity.
                                    String id = cursor.getString(cursor.getColumnIndex("room_id"));
                                    Bundle args = new Bundle();
                                    args.putString(RoomDetailFragment.ARG_ID, id);

                                    MainActivity activity = (MainActivity)getActivity();
                                    activity.showDetail(RoomDetailFragment.class, args, false);
                                }
                            };

                            Utils.setClickableText(tvLocation, locationText, urlSpan);
                        }

                        String todayString, sessionDateString;
                        // yyyy-MM-dd strings sort in date order, so comparing them as text is a
                        // date comparison; formatting in the event's time zone makes "today" the
                        // event's local day, not the device's.
                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        final String timezone = ServiceManager.getInstance().currentEvent().timezone;
                        sdf.setTimeZone(TimeZone.getTimeZone(timezone));
                        todayString = sdf.format(new Date());
                        sessionDateString = cursor.getString(cursor.getColumnIndex("session_date"));

                        // compareTo is zero or positive when today is the session day or later, so
                        // feedback is enabled from the session date onward and disabled before it.
                        mFeedbackEnabled = (todayString.compareTo(sessionDateString) >= 0);
                        mFeedbackUrl = cursor.getString(cursor.getColumnIndex("session_feedbackUrl"));
                        mWebcastUrl = cursor.getString(cursor.getColumnIndex("session_webcastUrl"));

                        // Rebuilds the menu now that the feedback and webcast links are known.
                        getActivity().invalidateOptionsMenu();

                        // Tab titles are built in a fixed order with Details always first; the
                        // adapter's setSessionStatus depends on page 0 being the details page. For
                        // example, 3 contributors, 0 insights, a structure and being online give
                        // Details, Contributors, Structure, Recommendations, plus Attendees if
                        // allowed.
                        ArrayList<String> arTitles = new ArrayList<>();
                        arTitles.add(getString(R.string.details));
                        // These counts come from the COUNT columns of the grouped row, so zero
                        // hides the tab.
                        if (cursor.getInt(cursor.getColumnIndex(CONTRIBUTORS_COUNT)) > 0) {
                            arTitles.add(getString(R.string.contributors));
                        }
                        if (cursor.getInt(cursor.getColumnIndex(INSIGHTS_COUNT)) > 0) {
                            arTitles.add(getString(R.string.insights));
                        }
                        if (cursor.getString(cursor.getColumnIndex("session_sessionStructure")) != null) {
                            arTitles.add(getString(R.string.structure));
                        }
                        // Recommendations and attendees need the network, so they are left out
                        // offline; the set of tabs is fixed when the cursor loads and does not
                        // change if connectivity changes later.
                        if (Utils.isOnline()) {
                            arTitles.add(getString(R.string.recommendations));
                            // Attendees show only with the session:attendees permission, and then
                            // either when the row has no agenda role type or when the query
                            // returned two rows, meaning the session is in both the programme and
                            // the agenda.
                            if (ServiceManager.getInstance().currentUser().getPermission("session:attendees") &&
                                    (cursor.getString(cursor.getColumnIndex("agendaRole_sessionType")) == null || cursor.getCount() > 1)) {
                                arTitles.add(getString(R.string.attendees));
                            }
                        }
                        // Converted to an array because the adapter takes its page titles as a
                        // String array.
                        final String[] titles = arTitles.toArray(new String[arTitles.size()]);

                        String agendaRoleId = cursor.getString(cursor.getColumnIndex("agendaRole_id"));
                        String agendaType = cursor.getString(cursor.getColumnIndex("agendaRole_sessionType"));

                        final ViewPager pager = (ViewPager)getView().findViewById(R.id.detail_pager);
                        // mStatus may still be null here if the status load has not finished; the
                        // status loader pushes the value into the adapter later when it arrives.
                        final SessionPagerAdapter adapter = new SessionPagerAdapter(getChildFragmentManager(), titles, getDetailId(), mTitle, agendaRoleId, agendaType, mStatus);
                        pager.setAdapter(adapter);

                        // Sets the status again right after construction; when fragment 0 already
                        // exists, it also receives the status at once.
                        adapter.setSessionStatus(mStatus);

                        final View pagerHeader = getView().findViewById(R.id.detail_pager_header);
                        pagerHeader.setVisibility(View.VISIBLE);

                        // Only the structure and recommendations pages are tracked when selected;
                        // pages are identified by their localised title because the set of tabs
                        // varies per session.
                        pager.setOnPageChangeListener(new onPageSelectedListener() {
                            @Override
                            public void onPageSelected(int position) {
                                // Titles come from the same string resources the adapter was built
                                // with, so a plain equals comparison against the resource strings
                                // is enough.
                                String title=adapter.getPageTitle(position).toString();

                                if(title.equals(App.getContext().getString(R.string.structure))) {
                                    Tracker.track("browse-session-subpage",false,"sessionId", getDetailId(),"sessionName",mTitle,"subpage","structure");
                                }else if(title.equals(App.getContext().getString(R.string.recommendations))) {
                                    Tracker.track("recommend-session",false,"sessionId", getDetailId(),"sessionName",mTitle);
                                }
                            }
                        });

                    }
                    break;
            }
        }

        // Nothing is kept from the cursor beyond values already copied into fields and views, so
        // there is nothing to release here.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    };

    /**
     * Runs the network work for this screen: fetching the session status and sending the user's
     * actions. Each result arrives as a LoaderPayload whose status tells onLoadFinished how to
     * read its data.
     */
    private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
            SupportAsyncLoader loader = null;

            switch (id) {
                // Clears the actions again at loader creation, so the menu is emptied even when
                // this loader is started by something other than refreshStatus.
                case LoaderId.ASYNC_GET_SESSION_STATUS:
                    mActions.clear();
                    getActivity().invalidateOptionsMenu();
                    loader = new SupportAsyncLoader(getActivity()) {

                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload;
                            try {
                                // Runs on the loader's background thread; a ConnectionException
                                // becomes an error payload, which onLoadFinished turns into a
                                // placeholder status.
                                final SessionStatus status = ServiceManager.getInstance().getSessionStatus(getDetailId());
                                payload = new LoaderPayload(LoaderPayload.STATUS_OK, status);
                            } catch (ConnectionException e) {
                                Utils.printStackTrace(e);
                                payload = new LoaderPayload(LoaderPayload.STATUS_ERROR);
                            }
                            return payload;
                        }
                    };
                    break;
                // Disables the action group at once, before the background work starts, so the
                // group stays greyed out until refreshStatus re-enables it after the result.
                case LoaderId.ASYNC_SESSION_ACTION:
                    mActionsEnabled = false;
                    getActivity().invalidateOptionsMenu();
                    loader = new SupportAsyncLoader(getActivity()) {

                        @Override
                        public LoaderPayload loadInBackground() {
                            // The menu item id put in args by onOptionsItemSelected; it picks the
                            // server call and, on failure, is returned as the payload data.
                            int action = args.getInt(ARG_SESSION_ACTION);
                            LoaderPayload payload;
                            try {
                                // Stays empty for agenda and watchlist actions, so onLoadFinished
                                // finds no follow-up message and shows no dialog for them.
                                Bundle bundle = new Bundle();
                                switch (action) {
                                    case R.id.add_to_agenda:
                                        ServiceManager.getInstance().addSessionToAgenda(getDetailId());
                                        break;
                                    case R.id.remove_from_agenda:
                                        ServiceManager.getInstance().removeSessionFromAgenda(getDetailId());
                                        break;
                                    case R.id.add_to_watchlist:
                                        ServiceManager.getInstance().addSessionToWatchlist(getDetailId());
                                        break;
                                    case R.id.remove_from_watchlist:
                                        ServiceManager.getInstance().removeSessionFromWatchlist(getDetailId());
                                        break;
                                    case R.id.signup: {
                                        // Sign-up returns a map with url, method and title
                                        // entries; a null title means no follow-up is offered,
                                        // because onLoadFinished only opens the confirmation
                                        // dialog when the message is not empty.
                                        HashMap<String, String> followUp = ServiceManager.getInstance().signupToSession(getDetailId());
                                        String url = followUp.get("url");
                                        String method = followUp.get("method");
                                        String message = followUp.get("title");
                                        bundle.putString(FOLLOW_UP_URL, url);
                                        bundle.putString(FOLLOW_UP_METHOD, method);
                                        bundle.putString(FOLLOW_UP_MESSAGE, message);
                                        // Fixed texts for the later follow-up step, carried in the
                                        // bundle so the activity loader can report the outcome of
                                        // the confirmed request.
                                        bundle.putString(FOLLOW_UP_SUCCESS_MESSAGE, "Your spouse has been successfully signed-up to the session.");
                                        bundle.putString(FOLLOW_UP_ERROR_MESSAGE, "Unable to sign up your spouse to this session. Please try again later.");
                                        break;
                                    }
                                    case R.id.unsignup: {
                                        HashMap<String, String> followUp = ServiceManager.getInstance().unsignupFromSession(getDetailId());
                                        String url = followUp.get("url");
                                        String method = followUp.get("method");
                                        String message = followUp.get("title");
                                        bundle.putString(FOLLOW_UP_URL, url);
                                        bundle.putString(FOLLOW_UP_METHOD, method);
                                        bundle.putString(FOLLOW_UP_MESSAGE, message);
                                        bundle.putString(FOLLOW_UP_SUCCESS_MESSAGE, "Your spouse has been successfully unsigned-up from the session.");
                                        bundle.putString(FOLLOW_UP_ERROR_MESSAGE, "Unable to cancel your spouse's sign-up for this session. Please try again later.");
                                        break;
                                    }
                                }
                                // The same STATUS_OK payload shape is used for all six actions;
                                // only signup and unsignup put anything in the bundle.
                                payload = new LoaderPayload(LoaderPayload.STATUS_OK, bundle);
                            } catch (ConnectionException e) {
                                Utils.printStackTrace(e);
                                // For sign-up actions any server error text becomes a status 2
                                // payload, which onLoadFinished shows under the title Conflict;
                                // without error text the action id is sent back for the generic
                                // message.
                                if (action == R.id.signup || action == R.id.unsignup) {
                                    payload = (e.error != null)
                                        ? new LoaderPayload(2, e.error)
                                        : new LoaderPayload(LoaderPayload.STATUS_ERROR, action);
                                } else {
                                    // Other actions use status 2 only for a 409 response code,
                                    // HTTP's conflict status; any other failure carries the action
                                    // id so onLoadFinished can pick a matching error text.
                                    payload = (e.responseCode == 409)
                                            ? new LoaderPayload(2, e.error)
                                            : new LoaderPayload(LoaderPayload.STATUS_ERROR, action);
                                }
                            }
                            return payload;
                        }
                    };
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {

            // Both branches end by rebuilding the menu, either directly or through refreshStatus.
            switch (loader.getId()) {
                case LoaderId.ASYNC_GET_SESSION_STATUS:
                    // On failure a placeholder status with explanatory messages and no actions is
                    // used, so the details page still gets a non-null status and the menu shows no
                    // actions.
                    if (payload.status == LoaderPayload.STATUS_OK) {
                        mStatus = (SessionStatus)payload.data;
                    } else {
                        mStatus = new SessionStatus();
                        mStatus.shortMessage = "Status is not available";
                        mStatus.longMessage = "Session status cannot be determined without an Internet connection";
                    }
                    // The adapter is null when the cursor load has not finished yet; the status
                    // then reaches the details page through the adapter constructor instead.
                    ViewPager pager = (ViewPager)getView().findViewById(R.id.detail_pager);
                    SessionPagerAdapter adapter = (SessionPagerAdapter)pager.getAdapter();
                    if (adapter != null) {
                        adapter.setSessionStatus(mStatus);
                    }
                    // Only the six names known to onPrepareOptionsMenu are kept, in the order the
                    // server sent them; the list was already cleared when the loader was created.
                    if (mStatus != null && mStatus.actions != null) {
                        final List<String> actions = Arrays.asList(mStatus.actions);
                        for (String action : actions) {
                            if (action.equals("add_to_agenda") ||
                                    action.equals("remove_from_agenda") ||
                                    action.equals("signup") ||
                                    action.equals("unsignup") ||
                                    action.equals("add_to_watchlist") ||
                                    action.equals("remove_from_watchlist")) {
                                mActions.add(action);
                            }
                        }
                    }
                    // Re-enabled here as well, so an action that completed while a status load was
                    // in flight does not leave the group disabled.
                    mActionsEnabled = true;
                    getActivity().invalidateOptionsMenu();
                    break;
                case LoaderId.ASYNC_SESSION_ACTION:
                    // Reloads the status first so the menu switches to the new state, for example
                    // from add_to_agenda to remove_from_agenda; the dialogs below appear on top of
                    // the loading state.
                    refreshStatus();

                    // Only a follow-up message from signup or unsignup opens the confirmation
                    // dialog; other successful actions finish silently.
                    if (payload.status == LoaderPayload.STATUS_OK) {
                        Bundle bundle = (Bundle)payload.data;
                        String message = bundle.getString(FOLLOW_UP_MESSAGE);
                        if (!TextUtils.isEmpty(message)) {
                            SupportConfirmationDialogFragment dlg = new SupportConfirmationDialogFragment();
                            // Targets this fragment with RequestCode.CONFIRMATION so that
                            // confirming it reaches onActivityResult above.
                            dlg.setTargetFragment(SessionDetailFragment.this, RequestCode.CONFIRMATION);
                            // Copies every follow-up key, including url and method, into the
                            // dialog's arguments so they can come back in the result intent.
                            dlg.getArguments().putAll(bundle);
                            dlg.show(getFragmentManager(), null, message);
                        }
                    } else if (payload.status == 2) {
                        // Status 2 carries error text in data, which is shown as is.
                        new SupportNotificationDialogFragment().title("Conflict").message(payload.data.toString()).show(getFragmentManager());
                    } else {
                        // Any other status carries the action id as data; an id outside the six
                        // cases leaves the message null and no dialog is shown.
                        String message = null;
                        int action = (int)payload.data;
                        switch (action) {
                            case R.id.add_to_agenda:
                                message = "Unable to add this session to your agenda. Please try again later.";
                                break;
                            case R.id.remove_from_agenda:
                                message = "Unable to remove this session from your agenda. Please try again later.";
                                break;
                            case R.id.add_to_watchlist:
                                message = "Unable to add this session to your watchlist. Please try again later.";
                                break;
                            case R.id.remove_from_watchlist:
                                message = "Unable to remove this session from your watchlist. Please try again later.";
                                break;
                            case R.id.signup:
                                message = "Unable to sign up to this session. Please try again later.";
                                break;
                            case R.id.unsignup:
                                message = "Unable to cancel your sign-up for this session. Please try again later.";
                                break;
                        }
                        if (message != null) {
                            new SupportNotificationDialogFragment().title("Error").message(message).show(getFragmentManager());
                        }
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {}
    };

    // A session may come from the programme table or from the personal agenda table, so both are queried by id.
    static String buildSessionUnion(final String[] sessionProjection, final String[] agendaSessionProjection) {
        // The two halves share one id value passed twice by the caller; the bind order is
        // programme first, then agenda.
        final String sessionSelection = "session_id" + " = ?";
        final String q1 = SQLiteQueryBuilder.buildQueryString(false,
                "session", sessionProjection, sessionSelection, null, null, null, null);

        final String agendaSelection = "agendaSession_id" + " = ?";
        final String q2 = SQLiteQueryBuilder.buildQueryString(false,
                "agendaSession", agendaSessionProjection, agendaSelection, null, null, null, null);

        // The programme query comes first in the union, matching the order of the two bind
        // arguments.
        return DbProvider.buildUnionQuery(true, new String[] { q1, q2 }, null, null);
    }

    /**
     * Builds the tab pages from the titles chosen in onLoadFinished and keeps the session status
     * so the details page can be updated later.
     */
    private static class SessionPagerAdapter extends BasePagerAdapter {
        private String mSessionId;
        private String mSessionTitle;
        private String mAgendaRoleId;
        private String mAgendaType;
        /**
         * Kept so that a details page created after a status update is constructed with the latest
         * status.
         */
        private SessionStatus mStatus;

        /**
         * All the ids and texts are captured once; a new adapter is built on each cursor load
         * rather than updating these.
         */
        public SessionPagerAdapter(FragmentManager fragmentManager, String[] pageTitles, String sessionId, String sessionTitle, String agendaRoleId, String agendaType, SessionStatus status) {
            super(fragmentManager, pageTitles);
            mSessionId = sessionId;
            mSessionTitle = sessionTitle;
            mAgendaRoleId = agendaRoleId;
            mAgendaType = agendaType;
            mStatus = status;
        }

        /**
         * Stores the status for pages created later and pushes it straight into the details page
         * if it exists.
         */
        public void setSessionStatus(SessionStatus status) {
            this.mStatus = status;
            try {
                // Page 0 is assumed to be the details page because the title list always starts
                // with Details; any exception, such as an index or cast failure before pages
                // exist, is logged and ignored.
                final SessionDetailDetailsFragment fragment = (SessionDetailDetailsFragment)getFragments().get(0);
                if (fragment != null) {
                    fragment.setSessionStatus(mStatus);
                }
            } catch (Exception e) {
                Utils.printStackTrace(e);
            }
        }

        /**
         * Maps a page to its fragment by comparing its title with the localised resource strings,
         * so the page order can vary from session to session.
         */
        @Override
        public Fragment getFragment(int position) {
            final String title = getPageTitle(position).toString();

            if (title.equals(App.getContext().getString(R.string.details))) {
                return new SessionDetailDetailsFragment(mSessionId, mSessionTitle, mAgendaRoleId, mAgendaType, mStatus);
            } else if (title.equals(App.getContext().getString(R.string.contributors))) {
                return new ContributorsFragment(mSessionId);
            } else if (title.equals(App.getContext().getString(R.string.structure))) {
                return new SessionDetailStructureFragment(mSessionId);
            } else if (title.equals(App.getContext().getString(R.string.insights))) {
                return new InsightListFragment(mSessionId, null);
            } else if (title.equals(App.getContext().getString(R.string.recommendations))) {
                return new RecommendedSessionListFragment(mSessionId);
            } else if (title.equals(App.getContext().getString(R.string.attendees))) {
                return new AttendeesListFragment(mSessionId);
            }

            // Returned for a title that matches none of the six known tabs.
            return null;
        }
    }
}
