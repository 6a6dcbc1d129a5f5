/*
 * Holds two process-wide statics that the activity and scripts share, and starts a background
 * thread that logs memory use.
 */
package com.tencent.tmgp;

import android.os.Debug;
import android.util.Log;

/**
 * Values and calls that the game's scripts read and set.
 */
public class SSKGameUtility {
    /**
     * The brightness found at start, 0..1, or negative when unknown.
     */
    public static float g_oriBrightness;
    /**
     * Input reaches Unity unless the game turns it off.
     */
    public static boolean g_EnableInput = true;

    /**
     * Samples the process's PSS in the background, at once and then every few seconds, and logs
     * each sample.
     */
    public static void StartRecordPss() {
        // Every call starts another sampling thread, and nothing here stops an earlier one.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Log.i("SSKGame", "PSS: " + Debug.getPss() + " KB");
                    try {
                        // The loop ends only when the thread is interrupted during this sleep.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "SSKGameRecordPss");
        // A daemon thread does not keep the process from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
