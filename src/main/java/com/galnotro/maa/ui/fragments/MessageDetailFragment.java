/*
 * Shows one message thread: the subject and recipients come from fragment arguments, and the
 * thread's messages are read from the local database in send order with each sender's photo and
 * name, then bound to rows that cannot be clicked. Each time an adapter is built, a background
 * loader marks the thread's unread messages through the service manager and refreshes the list
 * again if it marked any. Deleting goes through a confirmation dialog and then a delete dialog,
 * whose result pops the detail back stack entry. Replying opens the composer with the thread id
 * and subject.
 */
package com.galnotro.maa.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.RequestCode;
import com.galnotro.maa.data.SupportAsyncLoader;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;
import com.galnotro.maa.ui.fragments.dialogs.DeleteMessageDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.SupportConfirmationDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MessageDetailFragment extends BaseListFragment {

    private static final String CLASS = MessageDetailFragment.class.getName();

    /**
     * The argument keys are prefixed with the class name so they stay distinct from other keys in
     * the same bundle.
     */
    public static final String ARG_THREAD_ID = CLASS + ".threadId";
    public static final String ARG_SUBJECT = CLASS + ".subject";
    public static final String ARG_RECIPIENTS = CLASS + ".recipients";

    public MessageDetailFragment() {
        super(301);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of the detail layout must be a ViewGroup, because the list view built by the
        // base class is appended into it as the last child.
        View detailView = inflater.inflate(R.layout.message_detail, container, false);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((ViewGroup) detailView).addView(view);
        return detailView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Set thread subject
        String subject = getArguments().getString(ARG_SUBJECT);
        TextView tvTitle = (TextView) getView().findViewById(R.id.subject);
        tvTitle.setText(subject);

        // Set recipients
        String recipients = getArguments().getString(ARG_RECIPIENTS);
        TextView tvRecipients = (TextView) getView().findViewById(R.id.recipients);
        tvRecipients.setText(recipients);

        getListView().setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_dark));

        // Passing null means no filter bundle, so the thread query depends only on the thread id
        // argument.
        refresh(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_message_detail, menu);

        MenuItem delete = menu.findItem(R.id.menu_delete);
        // The enabled state is read once, when the menu is built, so it reflects connectivity at
        // that moment and not later changes.
        delete.setEnabled(Utils.isOnline());
        delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = "Delete message";
                String message = "Are you sure you want to delete the message?";
                SupportConfirmationDialogFragment dialog = new SupportConfirmationDialogFragment();
                // The dialog reports back through onActivityResult under RequestCode.CONFIRMATION,
                // which is where the delete step actually starts.
                dialog.setTargetFragment(MessageDetailFragment.this, RequestCode.CONFIRMATION);
                dialog.show(getFragmentManager(), title, message);
                return true;
            }
        });

        MenuItem reply = menu.findItem(R.id.menu_reply);
        reply.setEnabled(Utils.isOnline());
        // Reply is hidden for users without the messages:send permission, while delete has no
        // permission check.
        boolean visible = ServiceManager.getInstance().currentUser().getPermission("messages:send");
        reply.setVisible(visible);
        reply.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Bundle args = new Bundle();
                // The composer gets the same thread id and subject, so the reply is attached to
                // this thread.
                String threadId = getArguments().getString(ARG_THREAD_ID);
                args.putString(MessageComposerFragment.ARG_THREAD_ID, threadId);

                String subject = getArguments().getString(ARG_SUBJECT);
                args.putString(MessageComposerFragment.ARG_SUBJECT, subject);

                MainActivity activity = (MainActivity) getActivity();
                activity.showDetail(MessageComposerFragment.class, args, false);
                return true;
            }
        });
    }

    @Override
    public Loader<Cursor> getCursorLoader(Bundle args) {
        return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
            @Override
            public Cursor run() {
                // Both joins key on message_from: one against messageRecipient_id for the sender's
                // name and one against participant_id for the photo URL. Left joins keep messages
                // whose sender matches neither table, and those columns are then null.
                String tables = DbHelper.Tables.from("message")
                        .leftJoin("messageRecipient").on("message_from", "messageRecipient_id")
                        .leftJoin("participant").on("message_from", "participant_id")
                        .toString();
                // CursorAdapter needs a column named _id, and the table prefix pins it to the
                // message table across the join.
                String[] columns = {
                        "message._id",
                        "message_sendDatetime",
                        "message_body",
                        "message_read",
                        "message_folderName",
                        // Joined columns
                        "participant_photoUrl",
                        "messageRecipient_fullName"
                };
                // The thread id is bound as a parameter rather than pasted into the SQL text.
                String selection = "message_threadId" + " = ?";
                String[] selectionArgs = new String[] {
                        getArguments().getString(ARG_THREAD_ID)
                };
                // The query is not distinct and has no grouping. It is ordered ascending by the
                // timestamp string, which sorts chronologically as text in the
                // yyyy-MM-dd'T'HH:mm:ss form the binder parses, so the oldest message comes first.
                String query = SQLiteQueryBuilder.buildQueryString(false, tables,
                        columns, selection, null, null, "message_sendDatetime", null);
                return DbProvider.getInstance().query(query, selectionArgs);
            }
        });
    }

    @Override
    public ListAdapter getCursorAdapter(Cursor cursor) {
        int layout = R.layout.message_detail_item;
        // from and to are matched by index: the photo URL goes to the avatar, and the sender name,
        // send time and body go to their text views, and the binder handles all four.
        String [] from = { "participant_photoUrl", "messageRecipient_fullName", "message_sendDatetime", "message_body" };
        int [] to = { R.id.sender_avatar, R.id.message_item_person, R.id.message_item_time, R.id.message_item_body };

        // Because isEnabled returns false, every row is unclickable and unselectable, which is why
        // onItemClick is empty.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, cursor, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        };
        adapter.setViewBinder(new MessageViewBinder());
        // Restarting the loader, rather than initializing it, runs the mark-as-read pass again for
        // every new adapter. The loader calls refresh only when it marked at least one message, so
        // a pass that marks none ends the chain.
        getLoaderManager().restartLoader(302, null, loaderCallbacks);
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Binds one column to one row view, reading the read flag and folder from the same cursor row
     * so that unread messages can be shown in bold.
     */
    public class MessageViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            String value = cursor.getString(columnIndex);
            // message_read is compared as text, so only the exact string true counts as read.
            // Unread styling also needs the Inbox folder, so messages in any other folder stay in
            // normal weight.
            boolean isRead = cursor.getString(cursor.getColumnIndex("message_read")).equals("true");
            String type = cursor.getString(cursor.getColumnIndex("message_folderName"));
            boolean isUnread = !isRead && type.equals("Inbox");

            switch (view.getId()) {
                case R.id.sender_avatar:
                    // Picasso loads the photo URL asynchronously and shows the placeholder
                    // drawable in the meantime.
                    Picasso.with(App.getContext())
                            .load(value)
                            .placeholder(R.drawable.john_doe)
                            .into((ImageView) view);
                    return true;
                case R.id.message_item_person:
                    TextView tvPerson = (TextView) view;
                    tvPerson.setText(value);
                    tvPerson.setTypeface(null, isUnread ? Typeface.BOLD : Typeface.NORMAL);
                    return true;
                case R.id.message_item_time:
                    try {
                        // The same formatter is re-patterned after parsing. For example, a message
                        // sent at 14:05 today shows 14:05, while one from an earlier day shows
                        // 14:05 followed by the day and the short month.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                        Date date = sdf.parse(value);
                        boolean today = DateUtils.isToday(date.getTime());
                        sdf.applyPattern(today ? "HH:mm" : "HH:mm dd MMM");
                        value = sdf.format(date);
                        ((TextView) view).setText(value);

                    } catch (ParseException e) {
                        Utils.printStackTrace(e);
                    }
                    return true;
                case R.id.message_item_body:
                    TextView tvText = (TextView) view;
                    tvText.setText(value);
                    tvText.setTypeface(null, isUnread ? Typeface.BOLD : Typeface.NORMAL);
                    return true;
            }
            // Returning false lets SimpleCursorAdapter do its default binding for any other view
            // id.
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A positive confirmation opens DeleteMessageDialogFragment for the whole thread id, and
        // that dialog in turn reports back under DELETE_MESSAGE.
        if (requestCode == RequestCode.CONFIRMATION && resultCode == Activity.RESULT_OK) {
            String threadId = getArguments().getString(ARG_THREAD_ID);
            DeleteMessageDialogFragment dialog = new DeleteMessageDialogFragment(threadId);
            dialog.setTargetFragment(this, RequestCode.DELETE_MESSAGE);
            dialog.show(getFragmentManager());
        }
        else if (requestCode == RequestCode.DELETE_MESSAGE) {
            getActivity().getSupportFragmentManager().popBackStack(MainActivity.DETAIL_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The field is initialized with the instance, so it exists before getCursorAdapter passes it
     * to restartLoader.
     */
    private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, Bundle args) {
            SupportAsyncLoader asyncLoader = null;

            // Only id 302 is handled; any other id returns a null loader.
            switch (id) {
                case 302:
                    asyncLoader = new SupportAsyncLoader(getActivity()) {

                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload;

                            try {
                                // Selects the distinct message_id values of this thread whose read
                                // flag is the text false.
                                StringBuilder sbSelection = new StringBuilder("message_threadId").append(" = ? AND ")
                                        .append("message_read").append(" = ?");
                                String selectionArgs[] = new String[] {
                                        getArguments().getString(ARG_THREAD_ID),
                                        "false"
                                };
                                String[] columns = new String[] { "message_id" };
                                String query = SQLiteQueryBuilder.buildQueryString(true, "message", columns, sbSelection.toString(),
                                        null, null, null, null);
                                // Runs the query from the loader's background thread, not from the
                                // UI thread.
                                Cursor cursor = DbProvider.getInstance().query(query, selectionArgs);
                                ArrayList<String> messageIds = DbHelper.getColumnArrayList(cursor, "message_id");
                                // The cursor is closed after the ids are copied and before the
                                // service calls, so it is not held open while they run.
                                cursor.close();
                                // The ids are sent one at a time. An exception on any of them
                                // jumps to the catch, so an error payload is returned even if
                                // earlier ids were already sent.
                                for (String messageId : messageIds) {
                                    ServiceManager.getInstance().markMessageAsRead(messageId);
                                }
                                // The payload carries how many ids were found; for example, three
                                // unread messages give data 3.
                                payload = new LoaderPayload(LoaderPayload.STATUS_OK, Integer.valueOf(messageIds.size()));

                            }
                            catch (Exception e) {
                                Utils.printStackTrace(e);
                                payload = new LoaderPayload(LoaderPayload.STATUS_ERROR);
                            }
                            return payload;
                        }
                    };
                    break;
            }
            return asyncLoader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {

            switch (loader.getId()) {

                case 302:
                    // An error payload or a count of zero does nothing. Only a positive count
                    // queries the list again through refresh.
                    if (payload.status == LoaderPayload.STATUS_OK) {
                        int markedAsRead = (Integer) payload.data;
                        if (markedAsRead > 0) {
                            refresh(null);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {
        }
    };
}
