/*
 * Shows the current event's name, city and dates above an expandable list with up to three groups:
 * unacknowledged notifications, sessions running now ("What's On") and up to ten upcoming sessions
 * ("Coming Up"). refresh() stamps the current UTC time into mDate and restarts the event-info
 * loader. That loader's completion fills the header texts and restarts the list loader. The list
 * loader builds one union query whose rows are the groups; each row carries its own WHERE text and
 * arguments, which SpotlightTreeAdapter reuses to query that group's children. The fragment
 * watches DbProvider table changes between onStart and onStop and refreshes when a related table
 * changes.
 */
package com.galnotro.maa.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.squareup.picasso.Picasso;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.OccupancyLoader;
import com.galnotro.maa.common.OnTextChangedListener;
import com.galnotro.maa.common.SessionOccupancy;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.CalendarSyncService;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.RequestCode;
import com.galnotro.maa.data.SupportAsyncLoader;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.User;
import com.galnotro.maa.data.db.DB;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.NavigationList;
import com.galnotro.maa.ui.fragments.dialogs.SupportConfirmationDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.SwitchUserDialogFragment;
import com.galnotro.maa.ui.widgets.SmartButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class SpotlightFragment extends Fragment implements DbProvider.DBObserver {

    private static final String CLASS = SpotlightFragment.class.getName();
    /**
     * Bundle key for the notification id passed to the delete loader; prefixing with the class
     * name keeps it distinct from keys used elsewhere.
     */
    private static final String ARG_NOTIFICATION_ID = CLASS + ".notificationId";
    private static final String SESSION_IDS_KEY = CLASS + ".sessionIds";
    /**
     * Column aliases used in the group query; the adapter reads group rows back by these same
     * names, so both sides must stay in sync.
     */
    private static final String CATEGORY_SELECTION = "categorySelection";
    private static final String CATEGORY_SELECTION_ARGS = "categorySelectionArgs";
    private static final String CATEGORY_TITLE = "categoryTitle";

    /**
     * Bound to the looper of the thread that constructs the fragment; refresh() posts its work
     * here so it runs after the current callback returns.
     */
    private Handler mHandler = new Handler();
    /**
     * Current time as a UTC "yyyy-MM-dd'T'HH:mm:ss" string, set in refresh() and bound as the
     * ?-argument of datetime() comparisons for What's On and Coming Up.
     */
    private String mDate;

    // Loaders
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            SupportCursorLoader loader = null;
            switch (id) {
                case LoaderId.CURSOR_GET_SPOTLIGHT_INFO:
                    loader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
                        @Override
                        public Cursor run() {
                            String[] columns = new String[] {
                                    "event_name",
                                    "event_city",
                                    "event_startDate",
                                    "event_endDate",
                            };
                            // Filters the event table down to the current event's row.
                            String selection = new StringBuilder().append("event_id")
                                    .append(" = ?")
                                    .toString();
                            String query = SQLiteQueryBuilder.buildQueryString(false,
                                    "event",
                                    columns,
                                    selection,
                                    null,
                                    null,
                                    null,
                                    null);
                            // Binds the id of the event held by ServiceManager as the current
                            // event.
                            String[] selectionArgs = new String[] { ServiceManager.getInstance().currentEvent().id};
                            return DbProvider.getInstance().query(query, selectionArgs);
                        }
                    });
                    break;
                case LoaderId.CURSOR_GET_SPOTLIGHT_LIST:
                    loader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
                        @Override
                        public Cursor run() {
                            ArrayList<String> arSelectionArgs = new ArrayList<String>();

                            // Parenthesised union of session, agenda-session and personal-entry
                            // start/end times. It holds three placeholders of its own, which must
                            // be bound before each group's WHERE arguments.
                            String tables = getSpotlightGroupTables();

                            // Notifications
                            StringBuilder sbSelection = new StringBuilder("notification_acknowledged")
                                    .append(" = ?");
                            // Binds the string "false", so only notifications whose acknowledged
                            // flag holds that text form the group.
                            arSelectionArgs.add(Boolean.FALSE.toString());
                            // Produces the selection text wrapped in double quotes followed by the
                            // alias, so the group row carries its own WHERE clause as a value for
                            // the adapter to reuse.
                            StringBuilder sbCatogorySelection = new StringBuilder("\"").append(sbSelection).append("\"").append(CATEGORY_SELECTION);
                            // Likewise stores the argument list as text; the adapter splits it
                            // back on ", ".
                            StringBuilder sbCatogorySelectionArgs = new StringBuilder("\"").append(Boolean.FALSE.toString()).append("\"").append(CATEGORY_SELECTION_ARGS);

                            // Group id 0 marks Notifications. Because the union takes its column
                            // names from the first select, only this select needs the aliases.
                            String[] columns = new String[] { "0 _id", "\"Notifications\"" + CATEGORY_TITLE, sbCatogorySelection.toString(), sbCatogorySelectionArgs.toString() };
                            String notifications = SQLiteQueryBuilder.buildQueryString(true, "notification", columns, sbSelection.toString(), null, null, null, null);

                            // What's On
                            sbSelection.setLength(0);
                            // A row is "on" when it started before now and ends after now;
                            // datetime() normalises both sides so the T-separated mDate compares
                            // correctly with stored values.
                            sbSelection.append("datetime(").append("session_startDatetime").append(")").append(" < datetime(?) AND ")
                                    .append("datetime(").append("session_endDatetime").append(")").append(" > datetime(?)");
                            // These three fill the placeholders inside the tables subquery, which
                            // precedes this select's WHERE clause in the SQL text.
                            arSelectionArgs.add(DB.AgendaRole.SessionType.INVITATION.toString());
                            arSelectionArgs.add("Confirmed");
                            arSelectionArgs.add("Invited");
                            ArrayList<String> arWhatsOnSelectionArgs = new ArrayList<String>();
                            // Bound twice because the condition has two placeholders, one for
                            // start and one for end.
                            arWhatsOnSelectionArgs.add(mDate);
                            arWhatsOnSelectionArgs.add(mDate);
                            arSelectionArgs.addAll(arWhatsOnSelectionArgs);

                            sbCatogorySelection.setLength(0);
                            sbCatogorySelection.append("\"").append(sbSelection).append("\"");
                            // Joined with ", " to match the Splitter in getChildrenCursor. mDate
                            // has no commas, so each value splits back intact.
                            String whatsOnArgsText = Joiner.on(", ").join(arWhatsOnSelectionArgs);
                            // Group id 1 marks What's On; the adapter relies on ids 0, 1 and 2 to
                            // pick child queries, limits and occupancy loaders.
                            String[] whatsOnColumns = new String[] { "1", "\"What's On\"", sbCatogorySelection.toString(), "\"" + whatsOnArgsText + "\"" };
                            String whatsOn = SQLiteQueryBuilder.buildQueryString(true, tables, whatsOnColumns, sbSelection.toString(), null, null, null, null);

                            // Coming Up
                            sbSelection.setLength(0);
                            // Anything starting after now counts as Coming Up.
                            sbSelection.append("datetime(").append("session_startDatetime").append(")").append(" > datetime(?)");
                            // Again fills the three placeholders of the tables subquery, which
                            // sits ahead of this select's WHERE clause.
                            arSelectionArgs.add(DB.AgendaRole.SessionType.INVITATION.toString());
                            arSelectionArgs.add("Confirmed");
                            arSelectionArgs.add("Invited");
                            ArrayList<String> arComingUpSelectionArgs = new ArrayList<String>();
                            arComingUpSelectionArgs.add(mDate);
                            arSelectionArgs.addAll(arComingUpSelectionArgs);

                            sbCatogorySelection.setLength(0);
                            sbCatogorySelection.append("\"").append(sbSelection).append("\"");
                            String comingUpsArgsText = Joiner.on(", ").join(arComingUpSelectionArgs);
                            // Group id 2 marks Coming Up.
                            String[] comingUpsColumns = new String[] { "2", "\"Coming Up\"", sbCatogorySelection.toString(), "\"" + comingUpsArgsText + "\"" };
                            String comingUp = SQLiteQueryBuilder.buildQueryString(true, tables.toString(), comingUpsColumns, sbSelection.toString(), null, null, null, null);

                            // The union's row order and column names decide the group order and
                            // the names the adapter reads.
                            String query = DbProvider.buildUnionQuery(true, new String[] { notifications, whatsOn, comingUp }, null, null);
                            // Ten arguments in total: 1 for notifications, then 3 + 2 for What's
                            // On, then 3 + 1 for Coming Up.
                            String[] selectionArgs = arSelectionArgs.toArray(new String[arWhatsOnSelectionArgs.size()]);
                            return DbProvider.getInstance().query(query, selectionArgs);
                        }
                    });
                    break;

                default:
                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Dispatches on loader id; the info result fills the header and then triggers the list
            // load, so the list always follows the header.
            switch (loader.getId()) {
                case LoaderId.CURSOR_GET_SPOTLIGHT_INFO:
                    // moveToFirst() both checks that the event row exists and positions the cursor
                    // before the column reads.
                    if (data != null && !data.isClosed() && data.moveToFirst()) {
                        TextView tvSpotlightName = (TextView) getView().findViewById(R.id.spotlight_event_name);
                        String spotlightName = data.getString(data.getColumnIndex("event_name"));
                        tvSpotlightName.setText(spotlightName);

                        TextView tvDate = (TextView) getView().findViewById(R.id.spotlight_event_date);
                        String city = data.getString(data.getColumnIndex("event_city"));
                        String startDate = data.getString(data.getColumnIndex("event_startDate"));
                        String endDate = data.getString(data.getColumnIndex("event_endDate"));
                        // Builds "city, startDay - endDay month"; with no dates the text is the
                        // city alone.
                        StringBuilder sb = new StringBuilder(city);
                        if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
                            // The start keeps only the day pattern "dd" and the end keeps "dd
                            // MMMM", so the month appears once, at the end of the range.
                            startDate = Utils.formatDateTIme(startDate, "yyyy-MM-dd", "dd");
                            endDate = Utils.formatDateTIme(endDate, "yyyy-MM-dd", "dd MMMM");
                            sb.append(", ").append(startDate).append(" - ").append(endDate);
                        }

                        tvDate.setText(sb.toString());

                        // Load sessions
                        if (mDate != null) {
                            getLoaderManager().restartLoader(LoaderId.CURSOR_GET_SPOTLIGHT_LIST, null, cursorCallbacks);
                        }
                    }
                    break;
                case LoaderId.CURSOR_GET_SPOTLIGHT_LIST:
                    if (mDate != null) {
                        // With no group rows, the list built by an earlier setupList is taken down
                        // and the spotlight view returns to the root layout. If no list exists
                        // yet, the spotlight is still in the root and nothing needs to change.
                        if (data == null || data.isClosed() || !data.moveToFirst()) {
                            ViewGroup view = (ViewGroup) getView();
                            ExpandableListView list = (ExpandableListView) view.findViewById(android.R.id.list);
                            if (list != null) {
                                View header = list.findViewById(R.id.header);
                                View spotlight = view.findViewById(R.id.spotlight);
                                ((ViewGroup) header).removeView(spotlight);
                                view.removeView(list);
                                view.addView(spotlight);
                            }
                        } else {
                            setupList(data);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {
        // Only ASYNC_DELETE_NOTIFICATION creates a loader; any other id returns null.
        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, Bundle args) {
            SupportAsyncLoader loader = null;
            switch (id) {
                case LoaderId.ASYNC_DELETE_NOTIFICATION:
                    loader = new SupportAsyncLoader(getActivity()) {
                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload = null;
                            try {
                                // The id arrives through the Bundle that bindChildView passes to
                                // restartLoader.
                                String notificationId = args.getString(ARG_NOTIFICATION_ID);
                                ServiceManager.getInstance().deleteNotifications(notificationId);
                                payload = new LoaderPayload(LoaderPayload.STATUS_OK);
                            } catch (ConnectionException e) {
                                Utils.printStackTrace(e);
                                payload = new LoaderPayload(LoaderPayload.STATUS_ERROR);
                            }
                            return payload;
                        }
                    };
                    break;

                default:
                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
            switch (loader.getId()) {
                // The button and progress states are reset the next time the child view is bound.
                case LoaderId.ASYNC_DELETE_NOTIFICATION:
                    // Nothing to do
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.spotlight, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // setHasOptionsMenu lets onCreateOptionsMenu add the delegator and feedback items.
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Starts the load chain before the search widgets are wired; the actual work is posted to
        // mHandler.
        refresh();

        final EditText etSearch = (EditText) getView().findViewById(R.id.search_edit);
        final View btnClear = getView().findViewById(R.id.btn_clear);
        final View btnSearch = getView().findViewById(R.id.btn_search);
        // Clearing the text also hides the clear button through the text-changed listener below.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });
        etSearch.addTextChangedListener(new OnTextChangedListener() {
            @Override
            public void onTextChanged(Editable s) {
                // The clear button is shown only while the field holds text.
                int visibility = View.GONE;
                if (!TextUtils.isEmpty(s)) {
                    visibility = View.VISIBLE;
                }

                btnClear.setVisibility(visibility);
            }
        });

        // Both the search button and the keyboard's search action hand the current text to the
        // global search screen.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).navigateTo(NavigationList.NavigationItem.GLOBAL_SEARCH, etSearch.getText().toString());
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so the default handling still applies.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((MainActivity) getActivity()).navigateTo(NavigationList.NavigationItem.GLOBAL_SEARCH, etSearch.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Safe to call repeatedly: each call re-stamps mDate and restarts the info loader, which in
     * turn restarts the list loader. Called from onActivityCreated and from reload().
     */
    public void refresh() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                // The posted runnable may run after the fragment has detached, in which case it
                // does nothing.
                if (activity != null) {
                    // Rebuilds the menu, since delegator and feedback visibility depend on the
                    // current user and event.
                    activity.invalidateOptionsMenu();

                    // Date notation format
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    // UTC keeps mDate comparable with datetime() values, which SQLite evaluates in
                    // UTC.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    mDate = dateFormat.format(new Date());

                    getLoaderManager().restartLoader(LoaderId.CURSOR_GET_SPOTLIGHT_INFO, null, cursorCallbacks);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_spotlight, menu);
        MenuItem delegator = menu.findItem(R.id.menu_delegator);

        final User parentUser = ServiceManager.getInstance().parentUser();
        if (parentUser != null) {
            delegator.setVisible(true);
            delegator.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Warning dialog before return to parent user
                    SupportConfirmationDialogFragment dlg = new SupportConfirmationDialogFragment();
                    // The dialog's result comes back through onActivityResult with
                    // RequestCode.CONFIRMATION.
                    dlg.setTargetFragment(SpotlightFragment.this, RequestCode.CONFIRMATION);
                    dlg.show(getFragmentManager(), "Switch user", "Log back in as " + parentUser.fullName);
                    return true;
                }
            });
        }

        final CurrentEvent currentEvent = ServiceManager.getInstance().currentEvent();
        MenuItem eventFeedback = menu.findItem(R.id.menu_event_feedback);
        eventFeedback.setEnabled(Utils.isOnline());
        if (currentEvent != null && currentEvent.feedbackFormUrl != null) {
            eventFeedback.setVisible(true);
            eventFeedback.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Tracker.track("browse-event-feedback", false);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentEvent.feedbackFormUrl)));
                    return true;
                }
            });
        } else {
            eventFeedback.setVisible(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with onStop, so reload() is called only while the fragment is started.
        DbProvider.getInstance().registerObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        DbProvider.getInstance().unregisterObserver(this);
    }

    @Override
    public void reload(String tableName) {
        if (tableName.equals("event") ||
                tableName.equals("session") ||
                tableName.equals("agendaSession") |
                tableName.equals("personalEntry") ||
                tableName.equals("room") ||
                tableName.equals("venue") ||
                tableName.equals("agendaRole") ||
                tableName.equals("notification")) {
            refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On confirmation, clears calendar sync for the current event's name and then opens the
        // switch-user dialog with no preselected user.
        switch (requestCode) {
            case RequestCode.CONFIRMATION:
                if (resultCode == Activity.RESULT_OK) {
                    // Cancel Calendar Sync
                    CalendarSyncService.clear(ServiceManager.getInstance().currentEvent().name);
                    SwitchUserDialogFragment dlg = new SwitchUserDialogFragment();
                    dlg.show(getActivity().getFragmentManager(), (User) null);
                }
                break;

            default:
                break;
        }
    }

    /**
     * On the first non-empty result, creates the ExpandableListView, moves the spotlight into its
     * header and attaches a new adapter. Later results only swap the adapter's cursor and
     * re-expand every group.
     */
    private void setupList(Cursor dataCursor) {
        ViewGroup view = (ViewGroup) getView();
        ExpandableListView list = (ExpandableListView) view.findViewById(android.R.id.list);
        if (list != null) {
            CursorTreeAdapter adapter = (CursorTreeAdapter) list.getExpandableListAdapter();
            // changeCursor replaces the group cursor and closes the old one.
            adapter.changeCursor(dataCursor);

            // Expand all groups
            int groupCount = adapter.getGroupCount();
            // Groups start expanded, so the children of every group are queried and shown at once.
            for (int i = 0; i < groupCount; i++) {
                list.expandGroup(i);
            }
        } else {
            View spotlight = view.findViewById(R.id.spotlight);
            if (spotlight != null) {
                // Detach the static spotlight view so it can be moved into the list header
                view.removeView(spotlight);
            }

            list = new ExpandableListView(getActivity());
            list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            list.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
            // A zero cache colour hint keeps the list background from turning solid while
            // scrolling.
            list.setCacheColorHint(0x0);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setId(android.R.id.list);
            list.setVisibility(View.GONE);
            view.addView(list);

            // Inflated with the list as parent only so that layout params are created; attachment
            // happens through addHeaderView.
            ViewGroup header = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.spotlight_header, list, false);
            list.addHeaderView(header);
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The header takes half the display height; a 1920-pixel-tall display gives a
            // 960-pixel header.
            lp.height = (int) (displayMetrics.heightPixels / 2);
            header.setLayoutParams(lp);
            list.setVisibility(View.VISIBLE);
            // Move the static spotlight view into the list header
            header.addView(spotlight);

            SpotlightTreeAdapter adapter = new SpotlightTreeAdapter(dataCursor, getActivity());
            list.setAdapter(adapter);

            list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                // getChild returns the child cursor positioned at the clicked row. Rows with a
                // personalEntry_id open the agenda; all other rows open the programme for that
                // session id.
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                    Cursor data = (Cursor) adapter.getChild(groupPosition, childPosition);
                    String sessionId = data.getString(data.getColumnIndex("session_id"));
                    String personalEntryId = data.getString(data.getColumnIndex("personalEntry_id"));
                    if (personalEntryId == null) {
                        // Session
                        ((MainActivity) getActivity()).navigateTo(NavigationList.NavigationItem.PROGRAMME, sessionId);
                    } else {
                        // Personal entry
                        ((MainActivity) getActivity()).navigateTo(NavigationList.NavigationItem.AGENDA, sessionId);
                    }

                    return true;
                }
            });

            // Expand all groups
            int groupCount = adapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                list.expandGroup(i);
            }
        }
    }

    /**
     * Builds a child query for group 1 or 2. It unions sessions, filtered agenda sessions and
     * personal entries into one session-shaped set, joins roles, rooms, venues and personal
     * entries onto it, and filters with the group's WHERE text. It adds three arguments to
     * arSelectionArgs, which must come before the caller appends the group's own arguments because
     * the subquery precedes the WHERE clause.
     */
    private String getSessionChildQuery(int groupId, String categorySelection, ArrayList<String> arSelectionArgs) {
        // Build the sessions query
        String[] columns = new String[] {
                "_id",
                "session_id",
                "session_title",
                "session_displayDate",
                "session_startTime",
                "session_endTime",
                "session_startDatetime",
                "session_endDatetime",
                "session_cancelled",
                "session_keyword",
                "session_roomId"
        };
        String sessionQuery = SQLiteQueryBuilder.buildQueryString(false, "session", columns, null, null, null, null, null);

        // Build the agenda session query (only show agenda sessions that are not an invitation or invites that are confirmed or invited)
        columns = new String[] {
                "agendaSession._id",
                "agendaSession_id",
                "agendaSession_title",
                "agendaSession_displayDate",
                "agendaSession_startTime",
                "agendaSession_endTime",
                "agendaSession_startDatetime",
                "agendaSession_endDatetime",
                "agendaSession_cancelled",
                "agendaSession_keyword",
                "agendaSession_roomId"
        };
        String tables = DbHelper.Tables.from("agendaSession").leftJoin("agendaRole").on("agendaSession_id", "agendaRole_sessionId").toString();
        StringBuilder sbSelection = new StringBuilder();
        // Keeps an agenda session unless it is an invitation whose status is neither Confirmed nor
        // Invited; a left-joined row with no role has a null type and fails both tests.
        sbSelection.append("agendaRole_sessionType")
                .append(" != ?")
                .append(" OR (")
                .append("agendaRole_status")
                .append(" IN (?, ?))");
        arSelectionArgs.add(DB.AgendaRole.SessionType.INVITATION.toString());
        arSelectionArgs.add("Confirmed");
        arSelectionArgs.add("Invited");
        // DISTINCT removes duplicates that arise when one agenda session has several role rows.
        String agendaSessionsQuery = SQLiteQueryBuilder.buildQueryString(true, tables, columns, sbSelection.toString(), null, null, null, null);

        // Personal entries fill the session columns they have; the rest stay null
        columns = new String[] {
                "_id",
                "personalEntry_id",
                "personalEntry_subject",
                "personalEntry_displayDate",
                "personalEntry_startTime",
                "personalEntry_endTime",
                "personalEntry_startDatetime",
                "personalEntry_endDatetime",
                "null",
                "null",
                "null"
        };
        String personalEntryQuery = SQLiteQueryBuilder.buildQueryString(false, "personalEntry", columns, null, null, null, null, null);

        // Build the union query
        String[] queries = new String[] {
                sessionQuery,
                agendaSessionsQuery,
                personalEntryQuery
        };
        // Union column names come from the first select, so every row is read as session_*
        // regardless of its source.
        String query = DbProvider.buildUnionQuery(true, queries, null, null);

        // Build the query for all concerned tables
        tables = DbHelper.Tables.from(query).alias("session")
                .leftJoin("agendaRole").on("session_id", "agendaRole_sessionId")
                .leftJoin("room").on("session_roomId", "room_id")
                .leftJoin("venue").on("room_venueId", "venue_id")
                .leftJoin("personalEntry").on("session_id", "personalEntry_id")
                .toString();
        columns = new String[] {
                "session.*",
                "agendaRole_sessionType",
                "agendaRole_status",
                "agendaRole_type",
                "room_name",
                "venue_name",
                "personalEntry_id"
        };
        sbSelection.setLength(0);
        // Orders children by start time, then keyword, then title.
        sbSelection.append("session_startDatetime")
                .append(", ")
                .append("session_keyword")
                .append(", ")
                .append("session_title");
        String limit = groupId == 2 ? "10" : null; // 2 is for "Coming Up"
        // Grouping by session_id folds the extra rows that the role and personal-entry joins can
        // add into one row per session.
        query = SQLiteQueryBuilder.buildQueryString(false, tables, columns, categorySelection, "session_id", null, sbSelection.toString(), limit);
        return query;
    }

    /**
     * Returns a parenthesised union of start/end time pairs drawn from all three sources, usable
     * directly as a FROM clause. The caller must bind the three placeholders of the agenda-session
     * filter, in the order sessionType, status, status.
     */
    public static String getSpotlightGroupTables() {
        // Build the sessions query
        String[] columns = new String[] {
                "session_startDatetime",
                "session_endDatetime"
        };
        // The outer selects use only constant columns, so these times serve only to decide whether
        // a group has at least one match.
        String sessionQuery = SQLiteQueryBuilder.buildQueryString(true, "session", columns, null, null, null, null, null);

        // Build the agenda session query (only show agenda sessions that are not an invitation or invites that are confirmed or invited)
        columns = new String[] {
                "agendaSession_startDatetime",
                "agendaSession_endDatetime"
        };
        String tables = DbHelper.Tables.from("agendaSession").leftJoin("agendaRole").on("agendaSession_id", "agendaRole_sessionId").toString();
        StringBuilder sbSelection = new StringBuilder();
        sbSelection.append("agendaRole_sessionType")
                .append(" != ?")
                .append(" OR (")
                .append("agendaRole_status")
                .append(" IN (?, ?))");
        String agendaSessionsQuery = SQLiteQueryBuilder.buildQueryString(true, tables, columns, sbSelection.toString(), null, null, null, null);

        columns = new String[] {
                "personalEntry_startDatetime",
                "personalEntry_endDatetime"
        };
        String personalEntryQuery = SQLiteQueryBuilder.buildQueryString(true, "personalEntry", columns, null, null, null, null, null);

        // Build the union query
        String[] queries = new String[] {
                sessionQuery,
                agendaSessionsQuery,
                personalEntryQuery
        };
        String query = DbProvider.buildUnionQuery(true, queries, null, null);
        StringBuilder sb = new StringBuilder("(");
        return sb.append(query).append(")").toString();
    }

    /**
     * Group rows come from the union cursor; getChildrenCursor runs a separate query per group.
     * The occupancies map is keyed by session id and filled asynchronously, and bindChildView
     * reads it to show seat availability.
     */
    private final class SpotlightTreeAdapter extends CursorTreeAdapter {
        HashMap<String, SessionOccupancy> occupancies = new HashMap<String, SessionOccupancy>();

        private SpotlightTreeAdapter(Cursor cursor, Context context) {
            super(cursor, context);
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            // Group views use the activity context rather than the one passed in.
            return View.inflate(getActivity(), R.layout.expandable_list_parent, null);
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            View child = null;

            // Only the notification child query selects notification_message, so the presence of
            // that column picks the layout.
            int index = cursor.getColumnIndex("notification_message");
            if (index >= 0) {
                child = View.inflate(getActivity(), R.layout.notification_list_item, null);
            } else {
                child = View.inflate(getActivity(), R.layout.spotlight_list_item, null);
            }

            return child;
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            Cursor dataCursor = null;

            ArrayList<String> arSelectionArgs = new ArrayList<String>();
            // The group row's WHERE text and arguments are the same ones its group select used, so
            // the children match what made the group appear.
            String categorySelection = groupCursor.getString(groupCursor.getColumnIndex(CATEGORY_SELECTION));
            int groupId = groupCursor.getInt(groupCursor.getColumnIndex("_id"));
            // Notifications are ordered by creation date; sessions go through
            // getSessionChildQuery, which also applies the limit for Coming Up.
            if (groupId == 0) {
                String[] columns = new String[] {
                        "_id",
                        "notification_id",
                        "notification_message"
                };
                String query = SQLiteQueryBuilder.buildQueryString(false, "notification", columns, categorySelection, null, null, "notification_creation_date", null);

                // Append the group's own selection args
                String categorySelectionArgs = groupCursor.getString(groupCursor.getColumnIndex(CATEGORY_SELECTION_ARGS));
                // Splits on the same ", " separator used when the arguments were joined;
                // Notifications gives the single value "false".
                Iterable<String> selectionArgs = Splitter.on(", ").split(categorySelectionArgs);
                arSelectionArgs.addAll(Lists.newArrayList(selectionArgs));

                String[] args = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
                dataCursor = DbProvider.getInstance().query(query, args);
            } else {
                String query = getSessionChildQuery(groupId, categorySelection, arSelectionArgs);

                // Append the group's own selection args
                String categorySelectionArgs = groupCursor.getString(groupCursor.getColumnIndex(CATEGORY_SELECTION_ARGS));
                Iterable<String> selectionArgs = Splitter.on(", ").split(categorySelectionArgs);
                arSelectionArgs.addAll(Lists.newArrayList(selectionArgs));

                String[] args = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
                dataCursor = DbProvider.getInstance().query(query, args);

                // Collects ids of real sessions only, since occupancy applies to sessions and not
                // to personal entries.
                ArrayList<String> sessionIds = new ArrayList<String>(dataCursor.getCount());
                if (dataCursor != null && !dataCursor.isClosed()) {
                    // The scan moves the cursor, so its position is saved and restored before the
                    // adapter reads it.
                    int startPosition = dataCursor.getPosition();
                    if (dataCursor.moveToFirst()) {
                        int sessionIdIndex = dataCursor.getColumnIndex("session_id");
                        int peronalEntryIdIndex = dataCursor.getColumnIndex("personalEntry_id");
                        do {
                            String sessionId = dataCursor.getString(sessionIdIndex);
                            if (dataCursor.getString(peronalEntryIdIndex) == null) {
                                // Only sessions, not personal entries
                                sessionIds.add(sessionId);
                            }
                        } while (dataCursor.moveToNext());
                    }

                    dataCursor.moveToPosition(startPosition);
                }

                // Only What's On and Coming Up map to an occupancy loader; any other group keeps
                // -1 and skips occupancy.
                int loaderId = -1;
                switch (groupId) {
                    // 1 is for "What's On"
                    case 1:
                        loaderId = LoaderId.ASYNC_GET_WHATS_ON_OCCUPANCIES;
                        break;

                    // 2 is for "Coming Up"
                    case 2:
                        loaderId = LoaderId.ASYNC_GET_COMING_UP_OCCUPANCIES;
                        break;

                    default:
                        break;
                }
                if (loaderId > 0) {
                    // Occupancy
                    new OccupancyLoader(getActivity(), loaderId, sessionIds) {
                        @Override
                        public void onLoadFinished(HashMap<String, SessionOccupancy> results) {
                            View view = SpotlightFragment.this.getView();
                            if (view != null) {
                                ExpandableListView list = (ExpandableListView) view.findViewById(android.R.id.list);
                                if (list != null) {
                                    SpotlightTreeAdapter adapter = (SpotlightTreeAdapter) list.getExpandableListAdapter();
                                    // putAll merges, so entries from an earlier load remain unless
                                    // the same session id is returned again.
                                    adapter.occupancies.putAll(results);
                                    list.invalidateViews();
                                }
                            }
                        }
                    };
                }
            }

            return dataCursor;
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            String title = cursor.getString(cursor.getColumnIndex(CATEGORY_TITLE));
            TextView tvTitle = (TextView) view.findViewById(R.id.title);
            tvTitle.setText(title);
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            // Notification rows get a message and a delete button; session rows get an indicator,
            // title, time, location and availability.
            int index = cursor.getColumnIndex("notification_message");
            if (index >= 0) {
                // Notifications
                String message = cursor.getString(index);
                TextView tvMessage = (TextView) view.findViewById(R.id.notification_message);
                tvMessage.setText(message);
                final View progress = view.findViewById(R.id.notification_progress);
                // Reset on every bind, so a recycled view does not keep the progress state left by
                // an earlier delete click.
                progress.setVisibility(View.GONE);
                final SmartButton btnDelete = (SmartButton) view.findViewById(R.id.notification_delete);
                btnDelete.setVisibility(View.VISIBLE);
                final String id = cursor.getString(cursor.getColumnIndex("notification_id"));
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Swaps the button for a progress indicator while the delete runs in the
                        // background.
                        btnDelete.setVisibility(View.GONE);
                        progress.setVisibility(View.VISIBLE);

                        Bundle args = new Bundle();
                        args.putString(ARG_NOTIFICATION_ID, id);
                        getLoaderManager().restartLoader(LoaderId.ASYNC_DELETE_NOTIFICATION, args, loaderCallbacks);
                    }
                });
            } else {
                // Session

                // Session cancelled
                String sessionCancelled = cursor.getString(cursor.getColumnIndex("session_cancelled"));
                boolean isCancelled = false;
                // The cancelled flag is stored as text; only the exact string "true" counts as
                // cancelled.
                if (sessionCancelled != null && sessionCancelled.equals("true")) {
                    isCancelled = true;
                }

                // Leading state indicator
                View indicator = view.findViewById(R.id.spotlight_list_state_indicator);
                String type = cursor.getString(cursor.getColumnIndex("agendaRole_sessionType"));
                String status = cursor.getString(cursor.getColumnIndex("agendaRole_status"));
                String agendaType = cursor.getString(cursor.getColumnIndex("agendaRole_type"));
                String personalEntryId = cursor.getString(cursor.getColumnIndex("personalEntry_id"));
                setIndicator(indicator, type, agendaType, status, personalEntryId);

                // Title
                String title = cursor.getString(cursor.getColumnIndex("session_title"));
                TextView tvTitle = (TextView) view.findViewById(R.id.spotlight_list_title);
                tvTitle.setText(title);
                strikeThru(tvTitle, isCancelled);

                // Date-time
                String day = cursor.getString(cursor.getColumnIndex("session_displayDate"));
                String startTime = cursor.getString(cursor.getColumnIndex("session_startTime"));
                String endTime = cursor.getString(cursor.getColumnIndex("session_endTime"));
                // Reads as "day start - end"; a null part is appended as the text "null".
                StringBuilder sb = new StringBuilder(day)
                        .append(" ")
                        .append(startTime)
                        .append(" - ")
                        .append(endTime);
                TextView tvTime = (TextView) view.findViewById(R.id.spotlight_list_date);
                tvTime.setText(sb.toString());
                strikeThru(tvTime, isCancelled);

                // Location
                String venueName = cursor.getString(cursor.getColumnIndex("venue_name"));
                String roomName = cursor.getString(cursor.getColumnIndex("room_name"));
                TextView tvLocation = (TextView) view.findViewById(R.id.spotlight_list_location);
                // The location is shown only when both room and venue are known, as "room, venue".
                if (roomName != null && venueName != null) {
                    tvLocation.setVisibility(View.VISIBLE);
                    String[] stringArray = new String[] { roomName, venueName };
                    tvLocation.setText(Joiner.on(", ").skipNulls().join(stringArray));
                    strikeThru(tvLocation, isCancelled);
                } else {
                    tvLocation.setVisibility(View.GONE);
                }

                String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
                SessionOccupancy occupancy = occupancies.get(sessionId);
                TextView availability = (TextView) view.findViewById(R.id.spotlight_list_available_seats);
                if (occupancy != null) {
                    ((View) availability.getParent()).setVisibility(View.VISIBLE);
                    // At 80% up to just under 100% the text is orange with the remaining count,
                    // for example 1 left gives "1 seat remaining" and 3 gives "3 seats remaining".
                    // At 100% or more it reads "Full" in red. Below 80%, or with no data yet, the
                    // whole availability row is hidden.
                    if ((occupancy.occupancyPercent >= 80 && occupancy.occupancyPercent < 100)) {
                        availability.setTextColor(App.getContext().getResources().getColor(R.color.orange));
                        // 0 seat remaining
                        // 1 seat remaining
                        // n seats remaining
                        StringBuilder sbSeatsRemaining = new StringBuilder().append(occupancy.remainingCapacity)
                                .append(occupancy.remainingCapacity == 1 ? " seat remaining" : " seats remaining");
                        availability.setText(sbSeatsRemaining.toString());
                    } else if (occupancy.occupancyPercent >= 100) {
                        availability.setTextColor(App.getContext().getResources().getColor(R.color.red));
                        availability.setText("Full");
                    } else {
                        ((View) availability.getParent()).setVisibility(View.GONE);
                    }
                } else {
                    ((View) availability.getParent()).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Applies the traffic-light rules in order, and the first match wins: confirmed selection
         * is green; responsibility, or a confirmed invitation that is not "Reserve a Seat", is
         * green with the alien icon; a personal entry, sign-up or confirmed "Reserve a Seat"
         * invitation is green with the done icon; watchlist, suggestion or pending invitation is
         * yellow; a declined, cancelled or delegated invitation is red. Anything else stays
         * transparent with no icon.
         */
        private void setIndicator(View view, String type, String agendaType, String status, String personalEntryId) {

            String sessionTypeString = DB.AgendaRole.SessionType.SELECTION.toString();
            int backgroundColor = android.R.color.transparent;
            int imageId = android.R.color.transparent;
            // Traffic light rules
            // 1) SelectionSession
            if (TextUtils.equals(type, sessionTypeString) && TextUtils.equals(status, "Confirmed")) {
                // Green
                backgroundColor = R.color.session_state_green;
            } else {
                // 2) Responsibility or confirmed invitation
                sessionTypeString = DB.AgendaRole.SessionType.RESPONSABILITY.toString();
                if (TextUtils.equals(type, sessionTypeString)
                        || (TextUtils.equals(type, DB.AgendaRole.SessionType.INVITATION.toString()) && TextUtils.equals(status, "Confirmed") && !TextUtils.equals(agendaType, "Reserve a Seat"))) {
                    // Green (display Alien)
                    backgroundColor = R.color.session_state_green;
                    imageId = R.drawable.ic_alien;
                } else {
                    // 3) Personal entry, sign-up or reserved seat
                    sessionTypeString = DB.AgendaRole.SessionType.INVITATION.toString();
                    if (!TextUtils.isEmpty(personalEntryId) || TextUtils.equals(type, DB.AgendaRole.SessionType.SIGNUP.toString()) || (TextUtils.equals(type, sessionTypeString)
                            && TextUtils.equals(status, "Confirmed") && TextUtils.equals(agendaType, "Reserve a Seat"))) {
                        // Green (display done)
                        backgroundColor = R.color.session_state_green;
                        imageId = R.drawable.ic_done;
                    } else {
                        // 4) Watchlist / SuggestedSession / Invitation
                        sessionTypeString = DB.AgendaRole.SessionType.WATCHLIST.toString();
                        if ((TextUtils.equals(type, sessionTypeString) ||
                                (TextUtils.equals(type, DB.AgendaRole.SessionType.SELECTION.toString()) && TextUtils.equals(agendaType, "Suggestion"))
                                || (TextUtils.equals(type, DB.AgendaRole.SessionType.INVITATION.toString()) && TextUtils.equals(status, "Invited")))) {
                            // Yellow
                            backgroundColor = R.color.session_state_yellow;
                        } else {
                            // 5) Invitation declined
                            if (TextUtils.equals(type, DB.AgendaRole.SessionType.INVITATION.toString()) &&
                                    (TextUtils.equals(status, "Declined") || TextUtils.equals(status, "Cancelled") || TextUtils.equals(status, "Delegated"))) {
                                // Red
                                backgroundColor = R.color.session_state_red;
                            }
                            // No color
                        }
                    }
                }
            }

            // The view must be an ImageView, since the icon is loaded into it. The transparent
            // colour id doubles as the "no icon" image.
            view.setBackgroundColor(App.getContext().getResources().getColor(backgroundColor));
            Picasso.with(App.getContext()).load(imageId).into((ImageView) view);
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Notifications group uses type 0, session groups type 1
            Cursor cursor = getGroup(groupPosition);
            int groupId = cursor.getInt(cursor.getColumnIndex("_id"));
            return groupId == 0 ? 0 : 1;
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            Cursor cursor = getGroup(groupPosition);
            int groupId = cursor.getInt(cursor.getColumnIndex("_id"));
            // Notification rows cannot be selected; only session rows react to clicks.
            return groupId == 0 ? false : true;
        };

        private void strikeThru(TextView view, boolean strike) {
            if (strike) {
                // The flag is both set and cleared explicitly, so a recycled view does not keep a
                // strike-through from a cancelled session.
                view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }
}
