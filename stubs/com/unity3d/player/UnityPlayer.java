/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which cannot be had
 * here. It holds only the members this project calls; each call writes one log line under the
 * "UnityPlayer" tag naming itself and its arguments, so a run shows what reached the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    public UnityPlayer(Activity activity) {
        super(activity);
        Log.i(TAG, "UnityPlayer(" + activity + ")");
    }

    /**
     * This stub only logs the message; Unity's own UnitySendMessage passes it to the named method
     * on the named GameObject inside the engine.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }

    public void start() {
        Log.i(TAG, "start()");
    }

    public void resume() {
        Log.i(TAG, "resume()");
    }

    public void pause() {
        Log.i(TAG, "pause()");
    }

    public void stop() {
        Log.i(TAG, "stop()");
    }

    public void quit() {
        Log.i(TAG, "quit()");
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory()");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged(" + newConfig + ")");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
    }

    /**
     * Takes key and motion events alike and reports them as handled.
     */
    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent(" + event + ")");
        return true;
    }
}
