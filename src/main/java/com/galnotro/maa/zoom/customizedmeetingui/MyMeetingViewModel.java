/*
 * Keeps a cache of meeting attendees keyed by Zoom user id and publishes list snapshots of it to
 * observers. loadSessionAttendance fetches attendance through executeAsync, merges the results
 * into the cache and posts a fresh list, or posts the exception on failure. Lookups return an
 * entry only when both id and name match. Every cache access is guarded by the view model's own
 * monitor.
 */
package com.galnotro.maa.zoom.customizedmeetingui;

import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.EventsServiceManager;
import com.galnotro.maa.data.toplink.Toplink;
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class MyMeetingViewModel extends BaseLiveViewModel {

    /**
     * Each post is a new list, so observers never hold the live cache.
     */
    private MutableLiveData<ArrayList<Toplink.ZoomAttendant>> ldParticipants = new MutableLiveData<>();
    private HashMap<String, Toplink.ZoomAttendant> cachedParticipants = new HashMap<>();
    private MutableLiveData<Exception> ldParticipantsError = new MutableLiveData<>();

    /**
     * Read when the async task runs, so set it before calling loadSessionAttendance.
     */
    public String currentSessionId;

    public void loadSessionAttendance(final ArrayList<String> attendeesIds) {
        executeAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    Toplink.ZoomAttendant[] attendees =
                            EventsServiceManager.getInstance().getAttendanceForSession(currentSessionId,
                                    attendeesIds).data;
                    // A null result posts nothing, so observers keep the previous list.
                    if (attendees != null) {
                        ArrayList<Toplink.ZoomAttendant> attendeesValues;
                        // Same monitor as the synchronized methods, so a merge cannot interleave
                        // with a lookup or a clear.
                        synchronized (MyMeetingViewModel.this) {
                            for (int i = 0; i < attendees.length; i++) {
                                Toplink.ZoomAttendant attendee = attendees[i];
                                // A repeated id overwrites the earlier entry.
                                cachedParticipants.put(attendee.zoomUserId, attendee);
                            }
                            attendeesValues = new ArrayList<>(cachedParticipants.values());
                        }
                        // postValue is used because this runs inside the executeAsync task; the
                        // list was copied under the lock.
                        ldParticipants.postValue(attendeesValues);
                    }

                } catch (Exception e) {
                    Utils.printStackTrace(e);
                    ldParticipantsError.postValue(e);
                }
            }
        });
    }

    public synchronized Toplink.ZoomAttendant getCachedAttendeeForZoomUserId(String zoomUserId, String zoomUserName) {
        Toplink.ZoomAttendant zoomAttendant = cachedParticipants.get(zoomUserId);
        if (zoomAttendant != null) {
            // Example: cached id "u1" named "Ann", queried as ("u1","Bob"), is removed and null is
            // returned until a later load re-adds it.
            if (TextUtils.equals(zoomUserId, zoomAttendant.zoomUserId) &&
                    TextUtils.equals(zoomUserName, zoomAttendant.zoomUsername)) {
                return zoomAttendant;
            } else if (TextUtils.equals(zoomUserId, zoomAttendant.zoomUserId) &&
                    !TextUtils.equals(zoomUserName, zoomAttendant.zoomUsername)) {
                // The cached entry no longer matches the user's name, drop it
                cachedParticipants.remove(zoomUserId);
            }
        }

        return null;
    }

    public synchronized void clearCachedAttendeesBeforeJoinOrLeaveBreakoutRoom(){
        // Replaces the map rather than clearing it, then posts an empty list so observers reset.
        cachedParticipants = new HashMap<>();
        ArrayList<Toplink.ZoomAttendant> attendeesValues =
                new ArrayList<>();
        ldParticipants.postValue(attendeesValues);
    }

    public void observeParticipants(LifecycleOwner lifecycleOwner,
                                    Observer<ArrayList<Toplink.ZoomAttendant>> observer,
                                    Observer<Exception> errorObserver) {
        ldParticipants.observe(lifecycleOwner, observer);
        ldParticipantsError.observe(lifecycleOwner, errorObserver);
    }
}
