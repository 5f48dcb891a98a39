/*
 * Builds the app's settings screen as a list of headers, each opening one of the nested preference
 * fragments. The headers come from an XML resource, and code inserts optional headers for
 * switching user and switching event, plus a debug header outside production builds. On create, a
 * cursor loader reads the login delegators; when rows arrive, invalidateHeaders rebuilds the list
 * so the switch-user header can appear. Each fragment handles its own clicks. The dialogs it opens
 * report back through setTargetFragment and onActivityResult, keyed by request code.
 */
package com.galnotro.maa.ui;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.CalendarSyncService;
import com.galnotro.maa.connection.DeltaService;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.AsyncLoader;
import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.data.CursorLoader;
import com.galnotro.maa.data.Delegator;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.RequestCode;
import com.galnotro.maa.data.User;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.fragments.dialogs.CalendarChooserFragment;
import com.galnotro.maa.ui.fragments.dialogs.ClearCacheDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.ConfirmationDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.DelegatorOptionsDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.LogoutDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.NewEventConfirmationDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.NotificationDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.PrivacySettingsDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.SwitchUserDialogFragment;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Read by onBuildHeaders and passed as a whole into the switch-user fragment's arguments.
	 * onLoadFinished only ever appends rows to it.
	 */
	private ArrayList<Delegator> mDelegators = new ArrayList<Delegator>();

	/**
	 * Loader callbacks for the activity's single query. onCreateLoader returns null for any id
	 * other than CURSOR_GET_LOGIN_DELEGATORS.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader cursorLoader = null;
			
			switch (id) {
				case LoaderId.CURSOR_GET_LOGIN_DELEGATORS: {
					// Reads the loginDelegator table by name, with every other query argument left
					// null.
					cursorLoader = new CursorLoader(SettingsActivity.this, false, "loginDelegator", null, null, null, null, null, null, null);
					break;
				}
				default: {}
			}

			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
			switch (cursorLoader.getId()) {
				case LoaderId.CURSOR_GET_LOGIN_DELEGATORS: {
					// A null, closed or empty cursor leaves mDelegators empty and skips the
					// rebuild, so the switch-user header never appears.
					if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
						do {
							mDelegators.add(new Delegator().loadFromCursor(cursor));
						} while (cursor.moveToNext());
						
						// Makes the framework call onBuildHeaders again, which now finds a
						// non-empty delegator list.
						invalidateHeaders();
					}
					break;
				}
				default: {}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Crash reporting is set up before the delegator load starts.
		Fabric.with(this, new Crashlytics());
		
		// populate the delegators list
		getLoaderManager().restartLoader(LoaderId.CURSOR_GET_LOGIN_DELEGATORS, null, cursorCallbacks);
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		// The XML headers come first. The code below inserts into this list or appends to it.
		loadHeadersFromResource(R.xml.settings_headers, target);
	
		// Insertion index for the optional headers, so they land right after the first XML header.
		// Each insertion increments it. With both conditions true, switch-user goes to index 1 and
		// events to index 2; with only the events permission, events goes to index 1.
		int agendaMenuOffset = 1;
		
		
		// Shown only to a top-level user (no parent) who has delegators. On the first build,
		// before the loader finishes, the list is still empty, so the header is added only after
		// invalidateHeaders.
		if (User.getParent() == null && mDelegators.size() > 0) {
			// add the switch user menu
			Header switchUserHeader = new Header();
			switchUserHeader.titleRes = R.string.settings_switch_user_category;
			switchUserHeader.fragment = SwitchUserFragment.class.getName();
			Bundle switchUserFragmentArgs = new Bundle();
			// SwitchUserFragment.onCreate reads this list back under the same key.
			switchUserFragmentArgs.putParcelableArrayList(SwitchUserFragment.ARG_DELEGATORS, mDelegators);
			switchUserHeader.fragmentArguments = switchUserFragmentArgs;
			target.add(agendaMenuOffset++, switchUserHeader);
		}

		// The events header depends on the current user's "event:change" permission.
		if (User.getCurrent().getPermission("event:change")) {
			// add the events menu
			Header eventSwitcherHeader = new Header();
			eventSwitcherHeader.titleRes = R.string.settings_events_category;
			eventSwitcherHeader.fragment = EventsFragment.class.getName();
			Bundle eventSwitcherFragmentArgs = new Bundle();
			target.add(agendaMenuOffset++, eventSwitcherHeader);
		}

		// The debug header is appended at the end rather than at the offset, so it always follows
		// the XML headers.
		if (Utils.buildType != Utils.BuildType.PRODUCTION) {
			// add the debug menu
			Header debugHeader = new Header();
			debugHeader.title = "Debug";
			debugHeader.fragment = DebugFragment.class.getName();
			target.add(debugHeader);
		}

	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// The framework calls this before instantiating a fragment named by a header or intent.
		// Only the exact class names of the six nested fragments pass, and any other name returns
		// false.
		boolean isValid = false;

		Class<?>[] fragmentClasses = new Class<?>[] { 
				AccountFragment.class, 
				SwitchUserFragment.class,
				EventsFragment.class,
				SyncFragment.class,
				MoreFragment.class,
				DebugFragment.class
		};

		for (Class<?> fragmentClass : fragmentClasses) {
			if (fragmentClass.getName().equals(fragmentName)) {
				isValid = true;
				break;
			}
		}

		return isValid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Account panel. It shows the logged-in user as a first, initially disabled row, and adds a
	 * privacy row for users with that permission. Its clicks open the participant page, the
	 * privacy dialog or the toplink screen, or start a logout confirmation that resolves in
	 * onActivityResult.
	 */
	public static class AccountFragment extends PreferenceFragment {
		
		private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				CursorLoader cursorLoader = null;
				
				switch (id) {
					case LoaderId.CURSOR_GET_USER_DETAILS: {
						// Fetches only participant_inBooklet for the current user's id. onCreate
						// starts this loader only when that id is non-empty.
						cursorLoader = new CursorLoader(getActivity(), false, "participant", new String[] { "participant_inBooklet" }, "participant_id = ?", new String[] { User.getCurrent().id }, null, null, null, null);
						break;
					}
					default: {}
				}

				return cursorLoader;
			}

			@Override
			public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
				switch (cursorLoader.getId()) {
					case LoaderId.CURSOR_GET_USER_DETAILS: {
						if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
							// TextUtils.equals also treats a null column as not equal. For
							// example, "true" enables the row, while "TRUE", "1" or null leave it
							// disabled.
							if (TextUtils.equals(cursor.getString(cursor.getColumnIndex("participant_inBooklet")), "true")) {
								findPreference(App.getContext().getString(R.string.pref_username_key)).setEnabled(true);
							}
						}
						break;
					}
					default: {}
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {}
		
		};
		

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings_account);

			User currentUser = User.getCurrent();

			if (currentUser != null) {
				String userFullName = currentUser.fullName;

				// set current username
				Preference pref = findPreference(App.getContext().getString(R.string.pref_username_key));
				// Starts disabled and is enabled only by the booklet check above.
				pref.setEnabled(false);
				pref.setTitle("Logged in as: " + userFullName);
				// Order 0 keeps the username row above the privacy row, which gets order 1.
				pref.setOrder(0);
				
				if (!TextUtils.isEmpty(currentUser.id)) {
					getLoaderManager().restartLoader(LoaderId.CURSOR_GET_USER_DETAILS, null, cursorCallbacks);
				}

				if (currentUser.getPermission("user:privacy_settings")) {
					SmartPreference privacyPref = new SmartPreference(getActivity());
					privacyPref.setKey(App.getContext().getString(R.string.pref_privacy_key));
					privacyPref.setTitle(R.string.privacy_settings);
					privacyPref.setOrder(1);
	
					getPreferenceScreen().addPreference(privacyPref);
				}				
			}
		}

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			String key = preference.getKey();

			// The username row opens MainActivity on the current user's participant page. NEW_TASK
			// with CLEAR_TASK replaces the whole task, settings included.
			if (key.equals(getString(R.string.pref_username_key))) {
				Intent intent = new Intent(App.getContext(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra(MainActivity.GO_TO_PARTICIPANT, User.getCurrent().id);
				getActivity().startActivity(intent);
			}
			else if (key.equals(getString(R.string.pref_privacy_key))) {
				new PrivacySettingsDialogFragment().show(getFragmentManager(), null);
				Tracker.track(Tracker.Platform.EVENTS_APP, "Browse page", "page", "Settings", "subpage", "Privacy Preferences");
			}
			else if (key.equals(getString(R.string.pref_toplink_key))) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ToplinkActivity.class);
				// Clears the task as above. The slide animation has to be set right after
				// startActivity, and finish removes this activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);				
				getActivity().finish();
			}
			else if (key.equals(getString(R.string.pref_logout_key))) {
				Tracker.track(Tracker.Platform.EVENTS_APP, "Logout");
				ConfirmationDialogFragment df = new ConfirmationDialogFragment();
				// Routes the dialog's answer to this fragment's onActivityResult under
				// LOGOUT_CONFIRMATION.
				df.setTargetFragment(this, RequestCode.LOGOUT_CONFIRMATION);
				
				String title = App.getContext().getString(R.string.logout);
				// Reads the calendar sync flag, false when unset, so the message can also mention
				// the calendar when sync is on.
				boolean calendarSync = App.getSharedPreferences().getBoolean(getString(R.string.pref_sync_agenda_with_calendar), false);
				String confirmationMessage = App.getContext().getString((calendarSync) ? R.string.logout_confirmation_calendar : R.string.logout_confirmation);
				
				df.show(getFragmentManager(), title, confirmationMessage);
			}

			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			switch (requestCode) {
				case RequestCode.LOGOUT_CONFIRMATION: {
					if (resultCode == Activity.RESULT_OK) {
						// commit writes the sync flag off synchronously, before the logout dialog
						// runs.
						App.getSharedPreferences().edit().putBoolean(getString(R.string.pref_sync_agenda_with_calendar), false).commit();
						new LogoutDialogFragment().showDialog(getFragmentManager());
					}
					break;
				}
				default: {}
			}
		}
		
	}

	/**
	 * Lists each delegator as a row whose extras hold its Delegator. A spouse row opens an options
	 * dialog whose result comes back here. Any other row clears the calendar and switches user at
	 * once.
	 */
	public static class SwitchUserFragment extends PreferenceFragment {

		private static final String CLASS = SwitchUserFragment.class.getName();
		public static final String ARG_DELEGATOR = CLASS + ".delegator";
		public static final String ARG_DELEGATORS = CLASS + ".delegators";
		public static final String ARG_SPOUSE_PASSWORD = CLASS + ".spousePassword";
		public static final String ARG_CHANGE_SPOUSE_PASSWORD_RESULT = CLASS + ".changeSpousePasswordResult";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings_switch_user);

			// The list that onBuildHeaders put into the header's arguments.
			ArrayList<Delegator> delegators = getArguments().getParcelableArrayList(ARG_DELEGATORS);
			
			for (Delegator delegator : delegators) {
				Preference pref = new Preference(getActivity());
				
				StringBuilder sbTitle = new StringBuilder(delegator.fullName);
				
				// A spouse with a username is titled "<fullName> (<username>)"; everyone else
				// shows just fullName.
				if (TextUtils.equals(delegator.type, "spouse") && delegator.username != null) {
					sbTitle.append(" (").append(delegator.username).append(")");
				}				
				
				pref.setTitle(sbTitle.toString());
				// onPreferenceTreeClick reads the delegator back from these extras.
				pref.getExtras().putParcelable(ARG_DELEGATOR, delegator);
				
				getPreferenceScreen().addPreference(pref);
			}
			Tracker.track(Tracker.Platform.EVENTS_APP, "Browse page", "page", "Event", "subpage", "My party");
		}

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			// Every row built in onCreate carries a delegator under this key.
			Delegator delegator = preference.getExtras().getParcelable(ARG_DELEGATOR);
			
			if (TextUtils.equals(delegator.type, "spouse")) {
				DelegatorOptionsDialogFragment dlg = new DelegatorOptionsDialogFragment();
				dlg.setTargetFragment(this, 0);
				// Copies the delegator into the dialog's arguments so the dialog can hand it back
				// in its result.
				dlg.getArguments().putAll(preference.getExtras());
				dlg.show(getFragmentManager(), null);
			}
			else {
				// clear the calendar
				CalendarSyncService.clear(CurrentEvent.load().name);
				// The direct switch path: the calendar is cleared first, then the switch is
				// tracked and the switch-user dialog shown.
				Tracker.track(Tracker.Platform.EVENTS_APP, "Switch user", "newUserId", delegator.id, "newUserName", delegator.fullName);
				new SwitchUserDialogFragment().showDialog(getFragmentManager(), delegator.id);
			}

			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			switch (requestCode) {
				// The options dialog's confirmation. The delegator comes back in the result extras
				// and goes through the same clear, track and switch sequence as a direct switch.
				case RequestCode.CONFIRMATION: {
					if (resultCode == Activity.RESULT_OK) {
						// clear the calendar
						CalendarSyncService.clear(CurrentEvent.load().name);
						Delegator delegator = data.getExtras().getParcelable(ARG_DELEGATOR);
						Tracker.track(Tracker.Platform.EVENTS_APP, "Switch user", "newUserId", delegator.id, "newUserName", delegator.fullName);
						new SwitchUserDialogFragment().showDialog(getFragmentManager(), delegator.id);
					}
					break;
				}
				// Request code 110 carries the spouse username under
				// ARG_CHANGE_SPOUSE_PASSWORD_RESULT.
				case 110: {
					Tracker.track(Tracker.Platform.EVENTS_APP, "Change password", "forSpouse", true);
					String spouseUsername = data.getExtras().getString(ARG_CHANGE_SPOUSE_PASSWORD_RESULT);
					// A literal replace rather than formatting: every "%s" becomes the username. A
					// message "Password for %s changed" with username "x" becomes "Password for x
					// changed".
					String message = getString(R.string.spouse_password_change_dialog_message).replace("%s", spouseUsername);
					
					new NotificationDialogFragment().show(getFragmentManager(), R.string.app_name, message);
					break;
				}					
				default: {}
			}
		}

	}	
	
	/**
	 * Lists the locally stored events, newest start date first, and marks the current one with a
	 * checked icon. Clicking a different event saves it as current and then shows the clear-cache
	 * dialog.
	 */
	public static class EventsFragment extends PreferenceFragment implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings_events);

			getLoaderManager().restartLoader(LoaderId.CURSOR_GET_EVENTS, null, this);
			Tracker.track(Tracker.Platform.EVENTS_APP, "Browse page", "page", "Events");
			
		}

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			// Each row's key is an event_id. Clicking the event that is already current changes
			// nothing.
			CurrentEvent currentEvent = CurrentEvent.load();
			String oldEventId = currentEvent.id;
			String newEventId = preference.getKey();
			String newEventName = preference.getTitle().toString();

			if (!TextUtils.equals(newEventId, oldEventId)) {
				Tracker.track(Tracker.Platform.EVENTS_APP, "Switch event", "newEventId", newEventId, "newEventName", newEventName);
				// Clearing happens before the new id and name are saved at the save call, so the
				// load here still returns the stored event being left.
				CalendarSyncService.clear(CurrentEvent.load().name);
				currentEvent.id = newEventId;
				currentEvent.name = newEventName;
				currentEvent.save();
				
				new ClearCacheDialogFragment().showDialog(getFragmentManager());
			}

			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader cursorLoader = null;
			
			switch (id) {
				case LoaderId.CURSOR_GET_EVENTS: {
					// Fetches event_id and event_name, ordered by event_startDate descending.
					cursorLoader = new CursorLoader(getActivity(), false, "event", new String[] { "event_id", "event_name" }, null, null, null, null, "event_startDate DESC", null);
					break;
				}
				default: {}
			}

			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
			switch (cursorLoader.getId()) {
				case LoaderId.CURSOR_GET_EVENTS: {
					if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
						// The current id is read once before the loop, and only the row whose id
						// matches gets the checkbox icon.
						String currentEventId = CurrentEvent.load().id;
						
						do {
							String id = cursor.getString(cursor.getColumnIndex("event_id"));
							String name = cursor.getString(cursor.getColumnIndex("event_name"));
							
							EventPreference pref = new EventPreference(getActivity());
							pref.setKey(id);
							pref.setTitle(name);
							if (id.equals(currentEventId))
								pref.setIcon(android.R.drawable.checkbox_on_background);
							
							getPreferenceScreen().addPreference(pref);
						} while (cursor.moveToNext());
					}
					break;
				}
				default: {}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {}

	}	
	
	/**
	 * Sync panel. "Update content" compares the server's current event with the stored one in a
	 * background loader and acts on the result. For users with any agenda permission it adds a
	 * calendar-sync checkbox, which gets checked only after permissions are granted and a calendar
	 * is chosen.
	 */
	public static class SyncFragment extends PreferenceFragment {

		public static final String CLASS = SyncFragment.class.getName();
		/**
		 * The key for the event carried in the confirmation dialog's result, read in
		 * onActivityResult.
		 */
		public static final String ARG_EVENT = CLASS + "event";

		private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

			@Override
			public Loader<LoaderPayload> onCreateLoader(int id, Bundle args) {
				AsyncLoader asyncLoader = null;
				
				switch (id) {
					case LoaderId.ASYNC_GET_NEW_EVENT: {
						// Resolves to one of three payloads: an error, OK with no data (run a
						// delta), or OK carrying a new event (ask the user).
						asyncLoader = new AsyncLoader(getActivity()) {
							
							@Override
							public LoaderPayload loadInBackground() {
								try {
									CurrentEvent newEvent = ServiceManager.getInstance().getCurrentEvent();
									CurrentEvent oldEvent = CurrentEvent.load();

									// If either event is missing, the result is an error and
									// onLoadFinished does nothing.
									if (newEvent == null || oldEvent == null) {
										return new LoaderPayload(LoaderPayload.STATUS_ERROR);
									}
									else if (TextUtils.equals(newEvent.id, oldEvent.id)) {
										// update the event
										newEvent.save();
										// Same event id: the server copy overwrites the stored
										// one, and OK with no data leads to a delta.
										return new LoaderPayload(LoaderPayload.STATUS_OK);
									}
									else {
										/*
										 * If the event has changed then check to see if the new event exists in the local database.
										 * If the event exists then return success, the helper will perform a delta and reload the global
										 * cache data.
										 * 
										 * If the event does not exists open an alert dialog asking the user if s/he wants to switch
										 * to the new event. If the user selects YES, the local database will be cleared and the
										 * initial data will be downloaded form the server.
										 */

										Cursor cursor = DbProvider.getInstance().query(false, "event", new String[] { "event_id" }, null, null, null, null, null, null);
										// Collects every local event_id so membership can be
										// tested with contains.
										ArrayList<String> eventIds = DbHelper.getColumnArrayList(cursor, "event_id");
										
										if (eventIds.contains(newEvent.id)) {
											// the new event exists locally, so just return success and we can perform the delta
											return new LoaderPayload(LoaderPayload.STATUS_OK);
										}
										else {
											// the new event does not exists in the local database, so ask the user if s/he wants to switch to the new event
											return new LoaderPayload(LoaderPayload.STATUS_OK, newEvent);
										}
									}
								} catch (ConnectionException ce) {
									// A connection failure falls through to the error payload
									// below.
									Utils.printStackTrace(ce);
								}

								return new LoaderPayload(LoaderPayload.STATUS_ERROR);
							}
							
						};
						break;
					}
					default: {}
				}

				return asyncLoader;
			}

			@Override
			public void onLoadFinished(Loader<LoaderPayload> asyncLoader, LoaderPayload payload) {
				switch (asyncLoader.getId()) {
					case LoaderId.ASYNC_GET_NEW_EVENT: {
						// Any status other than OK leaves the screen unchanged.
						if (payload.status == LoaderPayload.STATUS_OK) {
							// Null data comes from the same-event and already-local branches.
							// Non-null data is the server's new event, which needs confirmation.
							if (payload.data == null) {
								// perform the delta
								DeltaService.forceDelta(getActivity());
							}
							else {
								CurrentEvent newEvent = (CurrentEvent) payload.data;
								NewEventConfirmationDialogFragment df = new NewEventConfirmationDialogFragment();
								// The answer arrives in onActivityResult under CONFIRMATION.
								df.setTargetFragment(SyncFragment.this, RequestCode.CONFIRMATION);
								df.show(getFragmentManager(), newEvent);
							}
						}
						break;
					}
					default: {}
				}
			}

			@Override
			public void onLoaderReset(Loader<LoaderPayload> loader) {}

		};

		@Override
		public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings_sync);
			
			User currentUser = User.getCurrent();
			
			if (currentUser != null) {
				// Any one of these six permissions is enough to offer calendar sync.
				boolean hasAgenda = (currentUser.getPermission("my_agenda:personal_entries") ||
									 currentUser.getPermission("my_agenda:selections") ||
									 currentUser.getPermission("my_agenda:invitations") ||
									 currentUser.getPermission("my_agenda:responsibilities") ||
									 currentUser.getPermission("my_agenda:signups") ||
									 currentUser.getPermission("my_watchlist"));
				
				if (hasAgenda) {
					CheckBoxPreference agendaCalendarPref = new CheckBoxPreference(getActivity());

					agendaCalendarPref.setKey(getString(R.string.pref_sync_agenda_with_calendar));
					agendaCalendarPref.setTitle(R.string.agenda_sync);
					agendaCalendarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// Returning false rejects the change, so checking the box leaves it
							// unchecked until the SYNC_CALENDAR result checks it. Unchecking
							// returns true and applies at once.
							boolean result = false;
							
							if ((boolean) newValue) {
								// the box is checked later, once a calendar has been chosen
								String[] permissions = new String[] { Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS };
								
								// Request code 210 ties this call to onRequestPermissionsResult.
								// Both paths open the same calendar chooser targeted at
								// SYNC_CALENDAR.
								Utils.checkForPermission(SettingsActivity.SyncFragment.this, permissions, 210, new Utils.OnPermissionGrantedCallback() {
									
									@Override
									public void onPermissionGranted() {
										CalendarChooserFragment df = new CalendarChooserFragment();
										df.setTargetFragment(SettingsActivity.SyncFragment.this, RequestCode.SYNC_CALENDAR);
										df.show(getFragmentManager(), null);
									}
								});
							}
							else {
								// allow applying the change
								result = true;
							}

							// False for a check attempt, true for an uncheck.
							return result;
						}
						
					});
					getPreferenceScreen().addPreference(agendaCalendarPref);
				}
			}
		};

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			String key = preference.getKey();
			
			// Rows without a key skip straight to the default handling.
			if (key != null) {
				if (key.equals(getString(R.string.pref_update_content_key))) {
					// restartLoader runs a fresh server comparison on every tap.
					getLoaderManager().restartLoader(LoaderId.ASYNC_GET_NEW_EVENT, null, loaderCallbacks);
				}
				else if (key.equals(getString(R.string.pref_reload_content_key))) {
					Tracker.track(Tracker.Platform.EVENTS_APP, "Clear cache");
					new ClearCacheDialogFragment().showDialog(getFragmentManager());
				}
			}
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			super.onActivityResult(requestCode, resultCode, data);

			switch (requestCode) {
				case RequestCode.CONFIRMATION: {
					if (resultCode == Activity.RESULT_OK) {
						// Accepted: the calendar is cleared for the stored event, the new event
						// from the extras is saved as current, and the cache is then cleared.
						CalendarSyncService.clear(CurrentEvent.load().name);
						CurrentEvent event = data.getExtras().getParcelable(SyncFragment.ARG_EVENT);
						event.save();
						new ClearCacheDialogFragment().showDialog(getFragmentManager());
					}
					else if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
						// user denied switching to the new event, but instead wants a delta
						DeltaService.forceDelta(getActivity());
					}
					break;
				}
				case RequestCode.SYNC_CALENDAR: {
					// Checking the box stores true under the sync key, the same key
					// AccountFragment reads and resets during logout.
					CheckBoxPreference syncCalendarPref = (CheckBoxPreference) findPreference(getString(R.string.pref_sync_agenda_with_calendar));
					syncCalendarPref.setChecked(true);
					break;
				}
				default: {}
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			// Opens the chooser only for request 210 and only when the grants pass.
			if (requestCode == 210 && Utils.arePermissionsGranted(grantResults)) {
				CalendarChooserFragment df = new CalendarChooserFragment();
				df.setTargetFragment(SyncFragment.this, RequestCode.SYNC_CALENDAR);
				df.show(getFragmentManager(), null);
			}
		}

	}

	/**
	 * "More" panel. Its feedback row opens an email composer pre-filled with device and event
	 * details.
	 */
	public static class MoreFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings_more);
		}

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			String key = preference.getKey();

			if (key != null) {
				if (key.equals(getString(R.string.pref_feedback_key))) {
					
					// Appends a signature after " -- ". With event "E", release "9" and model "M",
					// the body reads " \n -- \nEvent: E \nOS version: 9 \nDevice model: M".
					String feedbackMessage = " \n -- \nEvent: " + CurrentEvent.load().name + " \nOS version: " + Build.VERSION.RELEASE + " \nDevice model: " + Build.MODEL;
					
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android Forum Events app feedback");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, feedbackMessage);
					intent.setType("text/html");
					// The chooser lets the user pick any app that handles ACTION_SEND for
					// text/html.
					startActivity(Intent.createChooser(intent, "Send mail"));
				}
			}
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

	}

	/**
	 * Debug panel, built in code without XML. It shows an app info row and a checkbox persisted
	 * under "forceExceptionOnAllCalls".
	 */
	public static class DebugFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			// The screen has to be set before any addPreference call.
			setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));

			try {
				PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				String version = pInfo.versionName;
				int buildNumber = pInfo.versionCode;
				ApplicationInfo applicationInfo = pInfo.applicationInfo;
				String appName = getString(applicationInfo.labelRes);

				Preference pref = new Preference(getActivity());
				// The title is label, version name, then "b" and the version code. Label "App",
				// version "1.2" and code 34 give "App 1.2 b34".
				pref.setTitle(appName + " " + version + " b" + buildNumber);
				pref.setIcon(applicationInfo.icon);
				pref.setShouldDisableView(false);
				// setShouldDisableView(false) keeps the disabled row from being drawn greyed out.
				pref.setEnabled(false);

				getPreferenceScreen().addPreference(pref);
			} catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails, only the info row is skipped and the checkbox below
				// is still added.
				Utils.printStackTrace(e);
			}

			CheckBoxPreference forceExceptionsPref = new CheckBoxPreference(getActivity());

			forceExceptionsPref.setTitle("Force exception on all calls");
			forceExceptionsPref.setKey("forceExceptionOnAllCalls");
			// Shows as unchecked until the user changes it.
			forceExceptionsPref.setDefaultValue(false);

			getPreferenceScreen().addPreference(forceExceptionsPref);
		}

	}
	
}
