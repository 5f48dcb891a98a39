/*
 * Relays network connectivity changes, while a scheduled job is running, to a process-wide list of
 * observers. onCreate builds a ConnectivityReceiver with this service as its listener. onStartJob
 * registers it for connectivity broadcasts and onStopJob unregisters it. Each change reaches
 * onNetworkConnectionChanged, which fans out to the static observers through notifyObservers.
 */
package com.galnotro.maa.common;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkSchedulerService extends JobService implements
        ConnectivityReceiver.ConnectivityReceiverListener {

    private ConnectivityReceiver mConnectivityReceiver;
    /**
     * Static, so observers added here stay registered across service instances and receive changes
     * from whichever instance is running; add and remove are synchronized on the class.
     */
    private static List<ConnectionStateObserver> observers = new ArrayList<>();

    public NetworkSchedulerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mConnectivityReceiver = new ConnectivityReceiver(this);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }catch(Exception e) {
            Utils.printStackTrace(e);
        }
        // Returning true tells the job scheduler the job keeps running after this call, so the
        // receiver stays registered until onStopJob.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            unregisterReceiver(mConnectivityReceiver);
        }catch(Exception e) {
            Utils.printStackTrace(e);
        }
        // Returning true asks the scheduler to reschedule the job.
        return true;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        notifyObservers(isConnected);
    }

    public static synchronized void addObserver(ConnectionStateObserver observer){
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static synchronized void deleteObserver(ConnectionStateObserver observer){
        observers.remove(observer);
    }

    public synchronized void deleteAllObservers(){
        observers.clear();
    }

    public static synchronized void notifyObservers(boolean isConnected) {
        final int size = observers.size();
        // Iterates over an array snapshot rather than the list, so an observer that adds or
        // deletes observers from its callback on this thread does not change the collection
        // mid-loop; such changes apply from the next notification.
        ConnectionStateObserver[] arrLocal =new ConnectionStateObserver[size];
        observers.toArray(arrLocal);
        for (int i = 0; i < size; ++i) {
            arrLocal[i].onConnectionStateChanged(isConnected);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    public interface ConnectionStateObserver{
        void onConnectionStateChanged(boolean isConnected);
    }
}
