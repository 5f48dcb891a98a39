/*
 * Shows the sessions recommended for one session, reusing SessionListFragment for the query and
 * the list. Each onResume restarts an async loader that fetches the recommended ids from
 * ServiceManager. onLoadFinished passes those ids, with "session_id" as the column, through
 * ARG_COLUMN and ARG_VALUES to the inherited refresh under CURSOR_GET_SESSIONS. onPause resets the
 * loader id to -1.
 */
package com.galnotro.maa.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.SupportAsyncLoader;

public class RecommendedSessionListFragment extends SessionListFragment {
  private static final String CLASS = RecommendedSessionListFragment.class.getName();
  private static final String ARG_SESSION_ID = CLASS + ".sessionId";

  public RecommendedSessionListFragment() {
    // Empty constructor
  }

  public RecommendedSessionListFragment(String sessionId) {
    Bundle args = new Bundle();
    args.putString(ARG_SESSION_ID, sessionId);
    setArguments(args);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restarted on every resume, so the recommendations are fetched again each time the screen
    // comes back.
    getLoaderManager().restartLoader(236, null, loaderCallbacks);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The cursor loader id is set again only after the next fetch completes in onLoadFinished.
    setLoaderId(-1);
  }

  private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks =
    new LoaderManager.LoaderCallbacks<LoaderPayload>() {
      @Override
      public Loader<LoaderPayload> onCreateLoader(int id, Bundle args) {
        return new SupportAsyncLoader(getActivity()) {
          @Override
          public LoaderPayload loadInBackground() {
            LoaderPayload payload;
            // A ConnectionException is logged and turned into an error payload built without data.
            try {
              String sessionId = getArguments().getString(ARG_SESSION_ID);
              String[] ids =
                ServiceManager.getInstance().getRecommendedSessions(sessionId);
              payload = new LoaderPayload(LoaderPayload.STATUS_OK, ids);
            } catch (ConnectionException e) {
              Utils.printStackTrace(e);
              payload = new LoaderPayload(LoaderPayload.STATUS_ERROR);
            }
            return payload;
          }
        };
      }

      @Override
      public void onLoadFinished(Loader<LoaderPayload> loader,
                                 LoaderPayload responseCode) {
        String[] ids = (String[]) responseCode.data;
        Bundle args = new Bundle();
        // Tells the inherited SessionListFragment query to match session_id against the fetched
        // ids.
        args.putString(ARG_COLUMN, "session_id");
        args.putStringArray(ARG_VALUES, ids);
        setLoaderId(LoaderId.CURSOR_GET_SESSIONS);
        refresh(args);
      }

      @Override
      public void onLoaderReset(Loader<LoaderPayload> loader) {
        // Nothing to do.
      }
    };
}
