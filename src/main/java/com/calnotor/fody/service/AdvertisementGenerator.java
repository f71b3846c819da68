/*
 * Emits simulated advertisement payloads on a timer, turning hex strings into bytes and handing
 * each one, with the device address, to a receiver. Starting creates one Timer that cycles through
 * the command set at a fixed rate. Stopping cancels that Timer so a later start can create a new
 * one.
 */
package com.calnotor.fody.service;

import com.calnotor.fody.utils.FodyUtils;

import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementGenerator {
    public interface AdvertisementReceiver {
        public void didReceiveGeneratedAdvertise(String deviceAddress, byte[] manufactureData);
    }
    private final static String TAG = "AdvertiseGenerator";
    private Timer advertiseTimer;

    private class AdvertiseTask extends TimerTask {
        private String deviceAddr;
        private AdvertisementReceiver receiver;
        private String[] cmdSet;
        private int cmdIndex;

        public AdvertiseTask(String deviceAddress, AdvertisementReceiver receiver, String[] cmdSet) {
            deviceAddr = deviceAddress;
            this.receiver = receiver;
            this.cmdSet = cmdSet;
            this.cmdIndex = 0;
        }

        public void setCmdSet(String[] cmdSet) {
            this.cmdSet = cmdSet;
        }

        public void run() {
            // The modulo makes the set repeat round-robin: with three entries, runs 0 to 5 send
            // entries 0, 1, 2, 0, 1, 2. cmdSet must hold at least one entry, or the modulo divides
            // by zero.
            byte[] manufacturerData = FodyUtils.hexStringToByteArray(this.cmdSet[this.cmdIndex % this.cmdSet.length]);
            this.receiver.didReceiveGeneratedAdvertise(deviceAddr, manufacturerData);
            cmdIndex++;
        }
    }

    public void startSimulatingBroadcast(String deviceAddress, AdvertisementReceiver receiver, String[] cmdSet, long advIntervalMS) {
        // A second start while a timer exists is ignored, so the first address, receiver and set
        // stay in use.
        if (this.advertiseTimer == null) {
            this.advertiseTimer = new Timer();
            // A delay of 0 sends the first payload at once, and later ones follow every
            // advIntervalMS on the Timer's own thread, so the receiver is called off the caller's
            // thread.
            this.advertiseTimer.scheduleAtFixedRate(new AdvertiseTask(deviceAddress, receiver, cmdSet), 0, advIntervalMS);
        }
    }

    public void stopSimulatingBroadcast() {
        if (this.advertiseTimer != null) {
            this.advertiseTimer.cancel();
            // Clearing the field lets startSimulatingBroadcast build a fresh Timer, since a
            // cancelled Timer cannot be rescheduled.
            this.advertiseTimer = null;
        }
    }
}
