/*
 * Stand-in for the GCloud SDK's lifecycle dispatcher (com.tencent.gcloud.plugin.GCloudAppLifecycle),
 * which cannot be had here. It holds only the members this project calls; each call writes one log
 * line under the "GCloudAppLifecycle" tag naming itself and its arguments.
 */
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class GCloudAppLifecycle {
    private static final String TAG = "GCloudAppLifecycle";

    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    public void addObserverByName(String className) {
        Log.i(TAG, "addObserverByName(" + className + ")");
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Log.i(TAG, "onCreate(" + activity + ", " + savedInstanceState + ")");
    }

    public void onStart() {
        Log.i(TAG, "onStart()");
    }

    public void onResume() {
        Log.i(TAG, "onResume()");
    }

    public void onPause() {
        Log.i(TAG, "onPause()");
    }

    public void onStop() {
        Log.i(TAG, "onStop()");
    }

    public void onRestart() {
        Log.i(TAG, "onRestart()");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult(" + requestCode + ", " + Arrays.toString(permissions)
                + ", " + Arrays.toString(grantResults) + ")");
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState(" + outState + ")");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged(" + newConfig + ")");
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent(" + intent + ")");
    }
}
