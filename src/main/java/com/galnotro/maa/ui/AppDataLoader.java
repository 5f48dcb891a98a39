/*
 * Downloads the app's reference data as up to 21 separate background loads behind one spinner
 * dialog, tracking them with bit flags. show takes a mask of calls already done and, once the
 * dialog is visible, starts one support loader per missing Call; each loader runs the
 * ServiceManager fetches for its id. onLoadFinished ORs the call's flag into callsFinished, and
 * into callsSuccessful on success, persisting the latter. When every flag is finished, it closes
 * the dialog and either checks for a language change or hands the success mask to
 * AppDataNotification.
 */
package com.galnotro.maa.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Call;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.SupportAsyncLoader;
import com.galnotro.maa.data.User;
import com.galnotro.maa.layer.LayerManager;

import java.util.ArrayList;

public class AppDataLoader implements LoaderManager.LoaderCallbacks<LoaderPayload> {

  public static final int CANCEL = 0;
  public static final int RETRY = 1;

  /**
   * Each flag is one bit, from bit 0 for EVENT to bit 20 for FOLLOWED_PARTICIPANTS, so masks
   * combine with | and are tested with &.
   */
  public static final int NONE = 0b000000000000000000000;
  public static final int EVENT = 0b000000000000000000001;
  public static final int EVENTS = 0b000000000000000000010;
  public static final int OFFICIAL_SESSIONS = 0b000000000000000000100;
  public static final int AGENDA_SELECTIONS = 0b000000000000000001000;
  public static final int AGENDA_INVITATIONS = 0b00000000000000010000;
  public static final int AGENDA_RESPONSIBILITIES = 0b00000000000000100000;
  public static final int PERSONAL_ENTRIES = 0b00000000000001000000;
  public static final int PARTICIPANTS = 0b00000000000010000000;
  public static final int ORGANIZATIONS = 0b00000000000100000000;
  public static final int DELEGATES = 0b00000000001000000000;

  public static final int PARTNERS = 0b00000000010000000000;
  public static final int VENUES = 0b00000000100000000000;
  public static final int ROOMS = 0b00000001000000000000;

  public static final int MESSAGE_RECIPIENTS = 0b00000010000000000000;

  public static final int LOGIN_DELEGATORS = 0b00000100000000000000;

  public static final int NOTIFICATIONS = 0b00001000000000000000;
  public static final int DOCUMENTS = 0b00010000000000000000;
  public static final int PERMISSIONS = 0b00100000000000000000;

  public static final int SESSION_NOTES = 0b01000000000000000000;
  public static final int PARTICIPANT_NOTES = 0b10000000000000000000;

  public static final int FOLLOWED_PARTICIPANTS = 0b100000000000000000000;

  /**
   * All 21 low bits set; a mask equal to ALL means every call is covered.
   */
  public static final int ALL = 0b111111111111111111111;

  private static final String CLASS = AppDataLoader.class.getName();
  /**
   * Bundle key under which each loader's Call goes in and comes back out through LoaderPayload.
   */
  private static final String CALL_KEY = CLASS + ".call";

  // Each call pairs a data flag with the loader id that fetches it
  public static final ArrayList<Call> CALLS = new ArrayList<>();

  static {
    // The third argument marks the call as mandatory; AppDataNotification withholds Cancel while
    // any mandatory call is missing. Loaders are started in this list order.
    CALLS.add(new Call(EVENT, LoaderId.ASYNC_GET_EVENT, true));
    CALLS.add(new Call(EVENTS, LoaderId.ASYNC_GET_EVENTS, false));
    CALLS.add(new Call(OFFICIAL_SESSIONS, LoaderId.ASYNC_GET_OFFICIAL_SESSIONS, true));
    CALLS.add(new Call(AGENDA_SELECTIONS, LoaderId.ASYNC_GET_AGENDA_SELECTIONS, true));
    CALLS.add(new Call(AGENDA_INVITATIONS, LoaderId.ASYNC_GET_AGENDA_INVITATIONS, true));
    CALLS.add(new Call(AGENDA_RESPONSIBILITIES, LoaderId.ASYNC_GET_AGENDA_RESPONSABILITIES, true));
    CALLS.add(new Call(PERSONAL_ENTRIES, LoaderId.ASYNC_GET_PERSONAL_ENTRIES, true));
    CALLS.add(new Call(PARTICIPANTS, LoaderId.ASYNC_GET_PARTICIPANTS, true));
    CALLS.add(new Call(ORGANIZATIONS, LoaderId.ASYNC_GET_ORGANIZATIONS, true));
    CALLS.add(new Call(DELEGATES, LoaderId.ASYNC_GET_DELEGATES, false));
    CALLS.add(new Call(PARTNERS, LoaderId.ASYNC_GET_PARTNERS, true));
    CALLS.add(new Call(VENUES, LoaderId.ASYNC_GET_VENUES, false));
    CALLS.add(new Call(ROOMS, LoaderId.ASYNC_GET_ROOMS, false));
    CALLS.add(new Call(MESSAGE_RECIPIENTS, LoaderId.ASYNC_GET_MESSAGE_RECIPIENTS, false));
    CALLS.add(new Call(LOGIN_DELEGATORS, LoaderId.ASYNC_GET_LOGIN_DELEGATORS, false));
    CALLS.add(new Call(NOTIFICATIONS, LoaderId.ASYNC_GET_NOTIFICATIONS, false));
    CALLS.add(new Call(DOCUMENTS, LoaderId.ASYNC_GET_DOCUMENTS, false));
    CALLS.add(new Call(PERMISSIONS, LoaderId.ASYNC_GET_PERMISSIONS, false));
    CALLS.add(new Call(SESSION_NOTES, LoaderId.ASYNC_GET_SESSION_NOTES, false));
    CALLS.add(new Call(PARTICIPANT_NOTES, LoaderId.ASYNC_GET_PARTICIPANT_NOTES, false));
    CALLS.add(new Call(FOLLOWED_PARTICIPANTS, LoaderId.ASYNC_GET_FOLLOWED_PARTICIPANTS, false));
  }

  private ProgressDialog mDialog;
  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that created
   * this loader.
   */
  private Handler mHandler = new Handler();
  /**
   * callsFinished collects the flags of calls done either way, and callsSuccessful only those that
   * succeeded; both are seeded from the mask given to show.
   */
  private int callsFinished;
  private int callsSuccessful;
  private Utils.TimeLogger timeLogger = new Utils.TimeLogger();

  public void show(final Context context, int calls) {
    // A mask of ALL means nothing is missing, so no dialog is shown and no loader starts; mDialog
    // may then stay null, which dismiss tolerates.
    if (calls != ALL) {
      timeLogger.start();
      // Seeding both masks with calls treats those flags as already done. For example, calls = ALL
      // & ~ROOMS (only bit 12 clear) starts just the ROOMS loader, and that one load finishing
      // brings callsFinished to ALL.
      callsSuccessful = callsFinished = calls;
      mDialog = new ProgressDialog(context);
      mDialog.setIndeterminate(true);
      mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mDialog.setMessage(App.getContext().getString(R.string.loading));
      // Not cancelable, so the user waits until every call has finished.
      mDialog.setCancelable(false);
      mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          // Loaders start from onShow so that mDialog exists before onCreateLoader reads
          // mDialog.getContext().
          for (Call call : CALLS) {
            if ((callsFinished & call.flag) == 0) {
              Bundle args = new Bundle();
              args.putParcelable(CALL_KEY, call);
              // restartLoader, not initLoader, so a retry runs the load again instead of reusing
              // an earlier result for the same id.
              getActivityFromContext(context).getSupportLoaderManager().restartLoader(call.loaderId, args, AppDataLoader.this);
            }
          }
        }
      });
      mDialog.show();
    }
  }

  @Override
  public Loader<LoaderPayload> onCreateLoader(final int id, final Bundle args) {
    // Needs show to have created mDialog; its context backs the loader.
    return new SupportAsyncLoader(mDialog.getContext()) {
      @Override
      public LoaderPayload loadInBackground() {
        LoaderPayload payload;
        try {
          // Each id maps to one or more ServiceManager fetches; the payload carries only a status
          // and the original args.
          switch (id) {
            case LoaderId.ASYNC_GET_EVENT:
              ServiceManager.getInstance().getEvent(CurrentEvent.load().id);
            case LoaderId.ASYNC_GET_EVENTS:
              ServiceManager.getInstance().getEvents();
              break;
            case LoaderId.ASYNC_GET_OFFICIAL_SESSIONS:
              ServiceManager.getInstance().getOfficialSessions();
              break;
            case LoaderId.ASYNC_GET_AGENDA_SELECTIONS:
              ServiceManager.getInstance().getAgendaSelections();
              break;
            case LoaderId.ASYNC_GET_AGENDA_INVITATIONS:
              ServiceManager.getInstance().getAgendaInvitations();
              break;
            case LoaderId.ASYNC_GET_AGENDA_RESPONSABILITIES:
              ServiceManager.getInstance().getAgendaResponsibilities();
              break;
            case LoaderId.ASYNC_GET_PERSONAL_ENTRIES:
              ServiceManager.getInstance().getPersonalEntries();
              break;
            case LoaderId.ASYNC_GET_PARTICIPANTS:
              ServiceManager.getInstance().getParticipants();
              break;
            case LoaderId.ASYNC_GET_ORGANIZATIONS:
              ServiceManager.getInstance().getOrganizations();
              break;
            case LoaderId.ASYNC_GET_DELEGATES:
              ServiceManager.getInstance().getDelegates();
              break;
            case LoaderId.ASYNC_GET_PARTNERS:
              ServiceManager.getInstance().getPartners();
              break;
            case LoaderId.ASYNC_GET_VENUES:
              ServiceManager.getInstance().getVenues();
              break;
            case LoaderId.ASYNC_GET_ROOMS:
              ServiceManager.getInstance().getRooms();
              break;
            case LoaderId.ASYNC_GET_MESSAGE_RECIPIENTS:
              ServiceManager.getInstance().getMessageRecipients();
              break;
            case LoaderId.ASYNC_GET_LOGIN_DELEGATORS:
              ServiceManager.getInstance().getLoginDelegators();
              ServiceManager.getInstance().getSpouse();
              break;
            case LoaderId.ASYNC_GET_NOTIFICATIONS:
              ServiceManager.getInstance().getNotifications();
              break;
            case LoaderId.ASYNC_GET_DOCUMENTS:
              ServiceManager.getInstance().getDocuments();
              break;
            case LoaderId.ASYNC_GET_PERMISSIONS:
              ServiceManager.getInstance().getPermissions();
              // Besides permissions, this id fetches the badge type and, for a current user
              // holding messages:read, obtains the Layer client.
              ServiceManager.getInstance().getBadgeType();
              User user = User.getCurrent();
              if (user != null) {
                if (user.getPermission("messages:read")) {
                  LayerManager.getInstance().getLayerClient();
                }
              }
              break;
            case LoaderId.ASYNC_GET_SESSION_NOTES:
              ServiceManager.getInstance().getSessionNotes();
              break;
            case LoaderId.ASYNC_GET_PARTICIPANT_NOTES:
              ServiceManager.getInstance().getParticipantNotes();
              break;
            case LoaderId.ASYNC_GET_FOLLOWED_PARTICIPANTS:
              ServiceManager.getInstance().getFollowedParticipants();
              break;
          }
          // Args are echoed back so that onLoadFinished can recover which Call finished.
          payload = new LoaderPayload(LoaderPayload.STATUS_OK, args);
        } catch (ConnectionException e) {
          Utils.printStackTrace(e);
          payload = new LoaderPayload(LoaderPayload.STATUS_ERROR, args);
        }
        return payload;
      }
    };
  }

  @Override
  public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
    Bundle data = (Bundle) payload.data;
    Call call = data.getParcelable(CALL_KEY);
    // OR keeps this idempotent: a flag already set stays set.
    callsFinished = callsFinished | call.flag;
    if (payload.status == LoaderPayload.STATUS_OK) {
      callsSuccessful = callsSuccessful | call.flag;
      // The success mask is stored after each success, so the saved value is current even if the
      // remaining calls never finish.
      App.getSharedPreferences().edit().putInt("appDataCalls", callsSuccessful).commit();
    }
    logCall(call);
    // Completion is detected only when all 21 bits are finished, whatever the mix of success and
    // failure.
    if (callsFinished == ALL) {
      String duration = timeLogger.end();
      Utils.logInfo("app data loaded in: " + duration);
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mDialog.dismiss();
          MainActivity mainActivity = getActivityFromContext(mDialog.getContext());
          // Full success goes on to the language check. Any missing bit shows AppDataNotification
          // with the success mask, so a retry reloads only the failed calls.
          if (callsSuccessful == ALL) {
            if (mainActivity.checkForLanguageChange()) {
              mainActivity.showLanguageChangeConfirmationDialog();
            }
          } else {
            mainActivity.appDataNotification.show(mainActivity, callsSuccessful);
          }
        }
      });
    }
  }

  @Override
  public void onLoaderReset(Loader<LoaderPayload> loader) {

  }

  private MainActivity getActivityFromContext(Context context) {
    // Unwraps at most one ContextWrapper level; a context that is neither MainActivity nor a
    // wrapper yields null.
    if (context instanceof MainActivity)
      return (MainActivity) context;
    else if (context instanceof ContextWrapper) {
      return (MainActivity) ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  public void dismiss() {
    if (mDialog != null)
      mDialog.dismiss();
  }

  private void logCall(Call call) {
    // Progress is logged on every non-production build.
    if (Utils.buildType != Utils.BuildType.PRODUCTION) {
      Utils.logInfo("call: " + call.flag + ", name: " + call.loaderId + ", finished: " + callsFinished + ", succesful: " + callsSuccessful + ", all: " + ALL);
    }
  }
}
