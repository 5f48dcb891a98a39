/*
 * Loads occupancy for a list of session ids in parallel, with one loader per session, and gives
 * the subclass the whole map once every session has reported. The constructor restarts loaders
 * with ids loaderId, loaderId+1 and so on, so each id maps back to its session by subtracting the
 * base. For a base of 2000 and three sessions, the ids are 2000, 2001 and 2002, and id 2001 maps
 * to index 1. Results collect in mOccupancies, keyed by session id.
 */
package com.galnotro.maa.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.SupportAsyncLoader;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class OccupancyLoader implements LoaderManager.LoaderCallbacks<LoaderPayload> {

    private FragmentActivity mActivity;
    private int mLoaderId;
    private ArrayList<String> mSessionIds;
    private HashMap<String, SessionOccupancy> mOccupancies = new HashMap<String, SessionOccupancy>();

    public OccupancyLoader(FragmentActivity activity, int loaderId, ArrayList<String> sessionIds) {
        mActivity = activity;
        mLoaderId = loaderId;
        mSessionIds = sessionIds;
        for (int i = 0; i < mSessionIds.size(); i++) {
            activity.getSupportLoaderManager().restartLoader(mLoaderId + i, null, this);
        }
    }

    @Override
    public Loader<LoaderPayload> onCreateLoader(final int id, Bundle bundle) {
        SupportAsyncLoader loader = new SupportAsyncLoader(mActivity) {
            @Override
            public LoaderPayload loadInBackground() {
                int index = id - mLoaderId;
                String sessionId = mSessionIds.get(index);
                SessionOccupancy occupancy = null;
                try {
                    occupancy = ServiceManager.getInstance().getSessionOccupancy(sessionId);
                } catch (ConnectionException e) {
                    Utils.printStackTrace(e);
                }
                // A failed fetch still returns a payload, with null data, so that session is
                // counted and the final callback is not held back.
                return new LoaderPayload(0, occupancy);
            }
        };
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload loaderPayload){
        int index = loader.getId()-mLoaderId;
        String sessionId = mSessionIds.get(index);
        SessionOccupancy occupancy = (SessionOccupancy)loaderPayload.data;
        mOccupancies.put(sessionId, occupancy);
        // Completion is detected by map size. With an empty list no loader starts and the abstract
        // callback never fires. Duplicate session ids collapse into one key, so the map never
        // reaches the list size. A later redelivery overwrites its entry and fires the callback
        // again.
        if (mSessionIds.size() == mOccupancies.size()) {
            onLoadFinished(mOccupancies);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoaderPayload> appManagerPayloadLoader) {
    }

    public abstract void onLoadFinished(HashMap<String, SessionOccupancy> occupancies);

}
