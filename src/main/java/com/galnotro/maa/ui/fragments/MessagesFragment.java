/*
 * Lists message threads from the local database, newest first, one row per thread. Each row shows
 * the subject, the send time, the recipients joined into one string, and counts of all messages
 * and of unread Inbox messages. A search header sits above the base list, and the text filter from
 * the filters bundle narrows the threads by subject. While started, the fragment observes database
 * changes and reruns the query on its handler when one of the three message tables changes.
 * Tapping a row opens MessageDetailFragment with the thread's arguments.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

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
import com.galnotro.maa.ui.fragments.base.CategoryListFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MessagesFragment extends CategoryListFragment implements DbProvider.DBObserver {

    /**
     * These column aliases are shared by the query, the view binder and onItemClick, so they must
     * match in all three places.
     */
    public static final String RECIPIENTS = "recipients";
    public static final String MESSAGES_COUNT = "messagesCount";
    public static final String UNREAD_MESSAGES_COUNT = "unreadMessagesCount";

    /**
     * reload ignores changes to any table not in this set.
     */
    private static final Set<String> tables = new HashSet<>(Arrays.asList("message", "messageRecipient", "messageToRecipient"));
    /**
     * The handler is created with the fragment, so it posts to the looper of the thread that
     * constructed it.
     */
    private Handler mHandler = new Handler();

    public MessagesFragment() {
        super(300);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A vertical container stacks the inflated search header above the list view built by the
        // base class.
        LinearLayout root = new LinearLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);

        View view = inflater.inflate(R.layout.search, container, false);
        root.addView(view);
        view = super.onCreateView(inflater, container, savedInstanceState);
        root.addView(view);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregistration in onStop, so reload calls only arrive while
        // the fragment is started.
        DbProvider.getInstance().registerObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        DbProvider.getInstance().unregisterObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_messages, menu);

        MenuItem compose = menu.findItem(R.id.menu_compose);
        compose.setEnabled(Utils.isOnline());

        // Compose is hidden for users without the messages:send permission, and is enabled only if
        // the device was online when the menu was built.
        boolean visible = ServiceManager.getInstance().currentUser().getPermission("messages:send");
        compose.setVisible(visible);
        compose.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                MainActivity activity = (MainActivity) getActivity();
                activity.showDetail(MessageComposerFragment.class, null, false);
                return true;
            }
        });
    }

    @Override
    public void reload(String tableName) {
        // reload may be called from whatever thread changed the database, so the refresh is posted
        // to the handler rather than run inline, and it reuses the current filters.
        if (tables.contains(tableName)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refresh(getFilters());
                }
            });
        }
    }

    @Override
    public Loader<Cursor> getCursorLoader(Bundle args) {
        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
            @Override
            public Cursor run() {
                ArrayList<String> selectionArgList = new ArrayList<>();
                // Counts the rows where the read flag is the text false and the folder is Inbox:
                // CASE yields NULL otherwise, and COUNT skips NULLs. Each alias follows its
                // expression without AS.
                StringBuilder sbUnreadMessagesCount = new StringBuilder("COUNT(CASE WHEN ").append("message_read")
                        .append(" = ? AND ").append("message_folderName").append(" = ? THEN 1 END)")
                        .append(UNREAD_MESSAGES_COUNT);
                // These two arguments go first because bind parameters are positional and their
                // placeholders sit in the SELECT list, ahead of any placeholder the WHERE clause
                // adds.
                selectionArgList.add("false");
                selectionArgList.add("Inbox");

                // Joins each thread's distinct recipient names with commas, then widens each comma
                // to a comma and a space, so A,B becomes A, B.
                StringBuilder sbRecipients = new StringBuilder("REPLACE(GROUP_CONCAT(DISTINCT ").append("messageRecipient_fullName")
                        .append("), ',', ', ')").append(RECIPIENTS);

                String[] columns = {
                        "message._id",
                        "message_subject",
                        "message_sendDatetime",
                        "message_threadId",
                        // Aggregated columns
                        "COUNT(*)" + MESSAGES_COUNT,
                        sbUnreadMessagesCount.toString(),
                        sbRecipients.toString()
                };

                // Messages reach their recipients through the messageToRecipient link table.
                // COUNT(*) counts the joined rows, so a message with two recipient rows adds two
                // to the thread's count.
                StringBuilder sbJoin = new StringBuilder("message")
                        .append(" LEFT JOIN ").append("messageToRecipient")
                        .append(" ON ").append("message_id").append(" = ").append("messageToRecipient_messageId")
                        .append(" LEFT JOIN ").append("messageRecipient")
                        .append(" ON ").append("messageToRecipient_recipientId").append(" = ").append("messageRecipient_id");

                // args must be non-null here. DbHelper receives the filter text, the selection
                // builder and the argument list, so any filter clause and its arguments come after
                // the two column arguments.
                String textFilter = args.getString(Filterable.FILTER_TEXT);
                StringBuilder sbSelection = new StringBuilder();
                DbHelper.textFilterSelection(textFilter, sbSelection, selectionArgList, "message_subject");
                StringBuilder sbHaving = new StringBuilder("MAX(").append("message_sendDatetime").append(")");

                // Grouping by thread id turns the joined rows into one row per thread. Ordering
                // descending by the timestamp text puts the most recently active threads first.
                String query = SQLiteQueryBuilder.buildQueryString(false, sbJoin.toString(),
                        columns, sbSelection.toString(), "message_threadId", sbHaving.toString(),
                        "message_sendDatetime" + " DESC",  null
                );
                String[] selectionArgs = selectionArgList.toArray(new String[selectionArgList.size()]);
                return DbProvider.getInstance().query(query, selectionArgs);
            }
        });
    }

    @Override
    public ListAdapter getCursorAdapter(Cursor cursor) {

        int layout = R.layout.message_list_item;
        String [] from = { RECIPIENTS, "message_sendDatetime", "message_subject" };
        int [] to = { R.id.message_item_recipients, R.id.message_item_date, R.id.message_item_subject };

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, cursor, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        adapter.setViewBinder(new MessagesViewBinder());

        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is the cursor moved to the clicked row, so columns are read by name
        // from the grouped query.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        Bundle args = new Bundle();

        String threadId = cursor.getString(cursor.getColumnIndex("message_threadId"));
        args.putString(MessageDetailFragment.ARG_THREAD_ID, threadId);

        String subject = cursor.getString(cursor.getColumnIndex("message_subject"));
        args.putString(MessageDetailFragment.ARG_SUBJECT, subject);

        String recipients = cursor.getString(cursor.getColumnIndex(RECIPIENTS));
        args.putString(MessageDetailFragment.ARG_RECIPIENTS, recipients);

        // The current filter text is passed along with the thread arguments to the detail screen.
        String textFilter = getFilters().getString(FILTER_TEXT);
        args.putString(FILTER_TEXT, textFilter);

        MainActivity activity = (MainActivity) getActivity();
        activity.showDetail(MessageDetailFragment.class, args, false);

        Tracker.track("browse-message-thread", false, "threadId", threadId);
    }

    /**
     * The class is static because it uses nothing from the fragment instance.
     */
    private static class MessagesViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            String value = cursor.getString(columnIndex);

            // Every bound view in the row, recipients included, is bold when the thread has an
            // unread Inbox message. The count comes back as text, so only exactly 0 counts as
            // read.
            String msgCount = cursor.getString(cursor.getColumnIndex(UNREAD_MESSAGES_COUNT));
            boolean isRead = msgCount.equals("0");

            // Set text style according to the message status
            ((TextView) view).setTypeface(null, isRead ? Typeface.NORMAL : Typeface.BOLD);

            switch (view.getId()) {
                case R.id.message_item_date:
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                        Date date = sdf.parse(value);
                        boolean today = DateUtils.isToday(date.getTime());
                        // Today's times show only hour and minute, while older ones show only the
                        // day and short month, with no time, unlike the detail screen.
                        sdf.applyPattern(today ? "HH:mm" : "dd MMM");
                        value = sdf.format(date);
                        ((TextView) view).setText(value);
                    } catch (ParseException e) {
                        Utils.printStackTrace(e);
                    }
                    return true;
                case R.id.message_item_subject:
                    // A null or empty subject is replaced by the no_subject string resource.
                    if (TextUtils.isEmpty(value)) {
                        value = App.getContext().getString(R.string.no_subject);
                    }
                    ((TextView) view).setText(value);
                    return true;
            }
            // The recipients column reaches this return, so SimpleCursorAdapter sets its text by
            // default after the typeface above has been applied.
            return false;
        }
    }
}
