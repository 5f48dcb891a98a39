/*
 * Runs an incremental sync on an IntentService worker thread. An intent with the private action
 * triggers a fixed sequence of ServiceManager fetches, timed and logged at start and end. doDelta
 * starts the service only when more than ten minutes have passed since the stored start time,
 * while forceDelta always starts it. Both store the current time first, so a doDelta within the
 * next interval is skipped. stop asks the system to stop the service.
 */
package com.galnotro.maa.connection;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnotro.maa.App;
import com.galnotro.maa.common.Utils;

public class DeltaService extends IntentService {

	/**
	 * 600000 ms; doDelta starts a run only after lastDeltaTime plus this value.
	 */
	public final static int DELTA_INTERVAL = 10 * 60*1000; //10 minutes

	private static final String CLASS = DeltaService.class.getName();
	/**
	 * Prefixed with the class name so the preference key does not clash with other keys in the
	 * shared preferences.
	 */
	private static final String LAST_DELTA_TIME_KEY = CLASS+".lastDeltaTime";
	private final static String ACTION_DELTA = CLASS + ".actionDelta";

    private Utils.TimeLogger timeLogger = new Utils.TimeLogger();

	public DeltaService() {
		super(CLASS);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		synchronized (this) {
			if (TextUtils.equals(intent.getAction(), ACTION_DELTA)) {
                try {
                    timeLogger.start();
                    Utils.logWithToast("DELTA start");
                    ServiceManager sm = ServiceManager.getInstance();
                    // The fetches run in this order inside one try, so the first exception ends
                    // the run and skips all later fetches; the finally still logs the duration.
                    sm.getEventsDelta();
                    sm.getOfficialSessionsDelta();
                    sm.getAgendaSelections();
                    sm.getAgendaResponsibilities();
                    sm.getAgendaInvitations();
                    sm.getDelegatesDelta();
                    sm.getPersonalEntriesDelta();
                    sm.getParticipantsDelta();
                    sm.getOrganizationsDelta();
                    sm.getPartnersDelta();
                    sm.getVenuesDelta();
                    sm.getRoomsDelta();
                    sm.getMessageRecipientsDelta();
                    sm.getLoginDelegatorsDelta();
                    sm.getSpouse();
                    sm.getSessionNotesDelta();
                    sm.getParticipantNotesDelta();
                    sm.getDocuments();
                    sm.getNotifications();
                    sm.getPermissions();
                    sm.getBadgeType();
                    sm.getFollowedParticipants();
                } catch (Exception e) {
                    Utils.printStackTrace(e);
                } finally {
                    String duration = timeLogger.end();
                    Utils.logWithToast("DELTA end: " + duration);
                }
			}
		}
	}
	
	
	public static void doDelta(Context context) {
		SharedPreferences shared = App.getSharedPreferences();
		// A missing key reads as 0, so the first call on a fresh install starts a delta.
		long lastDeltaTime = shared.getLong(LAST_DELTA_TIME_KEY, 0);
		long timeNow = System.currentTimeMillis();
		if (timeNow > lastDeltaTime + DELTA_INTERVAL) {
			// commit writes the new time synchronously before the service starts, so another
			// doDelta arriving meanwhile sees it and does nothing. A run that fails is not retried
			// until the interval has passed.
			shared.edit().putLong(LAST_DELTA_TIME_KEY, timeNow).commit();
			Intent intent = new Intent(context, DeltaService.class);
			intent.setAction(ACTION_DELTA);
			context.startService(intent);
		}
	}

	public static void forceDelta(Context context) {
		SharedPreferences shared = App.getSharedPreferences();
		long lastDeltaTime = System.currentTimeMillis();
		shared.edit().putLong(LAST_DELTA_TIME_KEY, lastDeltaTime).commit();

		Intent intent = new Intent(context, DeltaService.class);
		intent.setAction(ACTION_DELTA);
		context.startService(intent);

	}
	
	public static void stop(Context context) {
		Intent intent = new Intent(context, DeltaService.class);
		context.stopService(intent);
	}
}
