/*
 * Shows the Toplink settings: an activity places a preference fragment over its content area, and
 * a second fragment lets the user pick the current event. The main fragment fills the user and
 * event rows from User and CurrentEvent, then starts two cursor loaders whose results add the
 * user's position title and the event image once the database answers. Clicks return to
 * MainActivity, open the event picker on the back stack, or start logout through a confirmation
 * dialog whose answer comes back in onActivityResult. The picker lists every stored event, marks
 * the current one, and saves a different choice as the current event.
 */
package com.galnotro.maa.ui;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.ImageUtils;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.connection.CalendarSyncService;
import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.data.CursorLoader;
import com.galnotro.maa.data.User;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.fragments.dialogs.ClearCacheDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.ConfirmationDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.LogoutDialogFragment;

public class ToplinkSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This puts the settings fragment in the window's content area without adding it to the
        // back stack, so Back leaves the activity.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new ToplinkSettingsFragment()).commit();
    }

    public static class ToplinkSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_toplink);

            // The title comes straight from the current user; the profile loader fills in the
            // summary later.
            final Preference userPref = findPreference(getString(R.string.pref_toplink_username_key));
            User user = User.getCurrent();
            userPref.setTitle(user.fullName);

            // restartLoader drops any earlier loader with this id, so the query runs again each
            // time the fragment is created instead of reusing an old result.
            getLoaderManager().restartLoader(CURSOR_LOADER_PROFILE, null, cursorCallbacks);

            // The placeholder and a failed download both show the same default picture, so the row
            // always has an icon while the thumbnail loads.
            ImageUtils.loadTransformedImageIntoTarget(user.thumbnailUrl, ImageUtils.Transformation.CIRCLE, new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    userPref.setIcon(new BitmapDrawable(getResources(), bitmap));
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    userPref.setIcon(R.drawable.john_doe);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    userPref.setIcon(R.drawable.john_doe);
                }
            });

            Preference eventsPref = findPreference(getString(R.string.pref_toplink_event_key));
            eventsPref.setTitle(CurrentEvent.load().name);

            getLoaderManager().restartLoader(CURSOR_LOADER_PROFILE_EVENT, null, cursorCallbacks);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            final String key = preference.getKey();

            // Keys are matched against string resources, and keys that match none fall through to
            // the default handling below.
            if (key.equals(getString(R.string.pref_toplink_event_key))) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MainActivity.class);
                // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task, so this
                // settings screen is removed from history as well as finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                getActivity().finish();
            } else if (key.equals(getString(R.string.pref_toplink_switch_event))) {
                // Adding the transaction to the back stack lets Back return from the event picker
                // to these settings.
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new EventsFragment())
                        .addToBackStack(null)
                        .commit();
            } else if (key.equals(getString(R.string.pref_logout_key))) {
                Tracker.track(Tracker.Platform.EVENTS_APP, "Logout");

                ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
                // The request code ties the dialog's answer to onActivityResult below, which
                // checks it before logging out.
                dialog.setTargetFragment(this, REQUEST_CODE_LOGOUT);
                String title = App.getContext().getString(R.string.logout);

                boolean isSynchronizationWithCalendarOn =
                        App.getSharedPreferences().getBoolean(getString(R.string.pref_sync_agenda_with_calendar), false);
                // When calendar sync is on, the dialog uses a message written for that case,
                // because logout turns the sync setting off.
                int id = isSynchronizationWithCalendarOn ?
                        R.string.logout_confirmation_calendar : R.string.logout_confirmation;
                String message = App.getContext().getString(id);
                dialog.show(getFragmentManager(), title, message);
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == REQUEST_CODE_LOGOUT) {
                // Only a confirmed dialog continues; any other result leaves the user logged in
                // and the settings unchanged.
                if (resultCode == RESULT_OK) {
                    // turn off sync for agenda with calendar
                    App.getSharedPreferences().edit()
                            .putBoolean(getString(R.string.pref_sync_agenda_with_calendar), false)
                            .commit();
                    // The sync setting is already off on disk at this point, since commit returns
                    // only after the write.
                    new LogoutDialogFragment().showDialog(getFragmentManager());
                }
            }
        }

        /**
         * Both profile loader ids share these callbacks: onCreateLoader builds the query for an
         * id, and onLoadFinished routes the cursor back to the matching preference.
         */
        private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
                CursorLoader loader = null;

                // An id with no case returns null, so only the two profile ids may be passed to
                // restartLoader with these callbacks.
                switch (id) {
                    case CURSOR_LOADER_PROFILE:
                        loader = new CursorLoader(getActivity(), new CursorLoader.Job() {
                            @Override
                            public Cursor run() {
                                final String[] columns =
                                        {
                                                "participant_id",
                                                "participant_positionTitle"
                                        };
                                // This builds SELECT participant_id, participant_positionTitle
                                // FROM participant WHERE participant_id = ?, and the id is bound
                                // through selectionArgs rather than pasted into the SQL.
                                String query = SQLiteQueryBuilder.buildQueryString(false, "participant", columns,
                                        "participant_id = ?", null, null, null, null);
                                // The user id is read when the job runs, not when the loader is
                                // created.
                                String userId = User.getCurrent().id;
                                String[] selectionArgs = {userId};
                                return DbProvider.getInstance().query(query, selectionArgs);
                            }
                        });
                        break;
                    case CURSOR_LOADER_PROFILE_EVENT:
                        loader = new CursorLoader(getActivity(), new CursorLoader.Job() {
                            @Override
                            public Cursor run() {
                                final String[] columns =
                                        {
                                                "event_id",
                                                "event_mobileOriginalURL"
                                        };
                                String query = SQLiteQueryBuilder.buildQueryString(false, "event", columns,
                                        "event_id = ?", null, null, null, null);
                                // Same pattern as the profile query, keyed by the id of the
                                // currently selected event.
                                String eventId = CurrentEvent.load().id;
                                String[] selectionArgs = {eventId};
                                return DbProvider.getInstance().query(query, selectionArgs);
                            }
                        });
                        break;
                }

                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                switch (loader.getId()) {
                    case CURSOR_LOADER_PROFILE:
                        // A missing, closed or empty cursor is skipped, and only the first row is
                        // read.
                        if (data != null && !data.isClosed() && data.moveToFirst()) {
                            String profileText = data.getString(data.getColumnIndex("participant_positionTitle"));
                            findPreference(getString(R.string.pref_toplink_username_key)).setSummary(profileText);
                        }
                        break;
                    case CURSOR_LOADER_PROFILE_EVENT:
                        if (data != null && !data.isClosed() && data.moveToFirst()) {
                            // The stored URL is loaded as a square image into the event row, with
                            // the default picture shown while it loads or if it fails.
                            String imageUrl = data.getString(data.getColumnIndex("event_mobileOriginalURL"));
                            final Preference eventPref = findPreference(getString(R.string.pref_toplink_event_key));

                            ImageUtils.loadTransformedImageIntoTarget(imageUrl, ImageUtils.Transformation.SQUARE, new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            eventPref.setIcon(new BitmapDrawable(getResources(), bitmap));
                                        }

                                        @Override
                                        public void onBitmapFailed(Drawable errorDrawable) {
                                            eventPref.setIcon(R.drawable.john_doe);
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            eventPref.setIcon(R.drawable.john_doe);
                                        }
                                    }
                            );
                        }
                        break;
                }
            }

            // Nothing needs releasing, because the cursor is read only inside onLoadFinished and
            // never stored.
            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                //do nothing
            }
        };
    }

    /**
     * Lists every event in the database as a preference and makes the clicked one the current
     * event.
     */
    public static class EventsFragment extends PreferenceFragment implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_events);
            // This fragment has its own LoaderManager, so this id only has to be unique within
            // this fragment.
            getLoaderManager().restartLoader(ToplinkSettingsActivity.CURSOR_LOADER_EVENTS, null, this);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            CurrentEvent selectedEvent = CurrentEvent.load();
            String oldEventId = selectedEvent.id;
            // onLoadFinished keys each event row by its event id and titles it with the event
            // name, so the key and title identify the chosen event.
            String newEventId = preference.getKey();
            String newEventName = preference.getTitle().toString();

            // TextUtils.equals also treats two null ids as equal, and picking the event that is
            // already selected changes nothing.
            if (!TextUtils.equals(newEventId, oldEventId)) {
                Tracker.track(Tracker.Platform.EVENTS_APP, "Switch event", "newEventId", newEventId, "newEventName", newEventName);
                // This runs before the fields are overwritten, so it clears calendar entries under
                // the old event's name.
                CalendarSyncService.clear(CurrentEvent.load().name);
                selectedEvent.id = newEventId;
                selectedEvent.name = newEventName;
                selectedEvent.save();
                // The dialog is shown only after save, so the new event is already stored when it
                // appears.
                new ClearCacheDialogFragment().showDialog(getFragmentManager());
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;

            switch (id) {
                case CURSOR_LOADER_EVENTS:
                    // Selects the id and name from the event table, ordered by start date with the
                    // latest first.
                    loader = new CursorLoader(getActivity(),
                            false, "event",
                            new String[]{
                                    "event_id",
                                    "event_name"},
                            null, null, null, null,
                            "event_startDate DESC",
                            null);
                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            switch (loader.getId()) {
                case CURSOR_LOADER_EVENTS:
                    if (data != null &&
                            !data.isClosed() &&
                            data.moveToFirst()) {
                        // The current event id is read once before the loop and compared with each
                        // row's id to mark the current event.
                        String selectedEventId = CurrentEvent.load().id;

                        // A do-while fits here because moveToFirst has already placed the cursor
                        // on the first row; moveToNext returns false after the last one.
                        do {
                            final String eventId = data.getString(data.getColumnIndex("event_id"));
                            final String eventName = data.getString(data.getColumnIndex("event_name"));

                            Preference preference = new EventPreference(getActivity());
                            preference.setKey(eventId);
                            preference.setTitle(eventName);

                            if (eventId.equals(selectedEventId)) {
                                // A checked box icon marks the current event, and the other rows
                                // have no icon.
                                preference.setIcon(android.R.drawable.checkbox_on_background);
                            }

                            getPreferenceScreen().addPreference(preference);
                        }
                        while (data.moveToNext());
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // do nothing
        }
    }

    /**
     * Loader ids are compared only within one fragment's LoaderManager, and REQUEST_CODE_LOGOUT
     * links the confirmation dialog to onActivityResult.
     */
    private static final int CURSOR_LOADER_EVENTS = 5;
    private static final int CURSOR_LOADER_PROFILE = 500;
    private static final int CURSOR_LOADER_PROFILE_EVENT = 510;
    private static final int REQUEST_CODE_LOGOUT = 130;
}
