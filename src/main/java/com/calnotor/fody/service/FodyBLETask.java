/*
 * Base for single-command BLE tasks, holding the manager used for writes, the target address, a
 * listener and a ten-second timeout. Subclasses send their command in startWorking and react in
 * onCharacteristicChanged. Callers arm registerTimeout and should cancel it once the task ends,
 * since the runnable fires whether or not the task completed.
 */
package com.calnotor.fody.service;

import android.os.Bundle;
import android.os.Handler;

import hk.teldato.ble.full.ILBLEManagerService;

import java.util.List;

public abstract class FodyBLETask {
    protected ILBLEManagerService manager;
    public final String targetAddress;
    public FodyBLETask(ILBLEManagerService manager, String targetAddress) {
        this.manager = manager;
        this.targetAddress = targetAddress;
    }

    public interface FodyTaskListener {
        public void onTaskCompleted(Bundle data);
        public void onTaskTimedOut();
        public void onTaskFailed();
    }
    /**
     * A no-argument Handler binds to the creating thread's Looper, so tasks must be built on a
     * thread that has one, and the timeout runs on that thread.
     */
    protected Handler timeoutHandler = new Handler();
    protected FodyTaskListener listener;
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTaskTimedOut();
            }
        }
    };
    public abstract void startWorking();
    public abstract void onCharacteristicChanged(byte[] value);
    public abstract void onCharacteristicWrite(byte[] value);
    public abstract List<FodyNotificationRecognizer.NotificationValueDataType> getNotificationFilter();
    public FodyTaskListener getListener() {
        return listener;
    }
    public void setListener(FodyTaskListener listener) {
        this.listener = listener;
    }

    public void registerTimeout() {
        // Removing first makes repeated calls restart the ten-second window instead of queuing
        // several timeouts.
        this.timeoutHandler.removeCallbacks(timeoutRunnable);
        this.timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
    }
    public void cancelTimeout() {
        this.timeoutHandler.removeCallbacks(timeoutRunnable);
    }
}
