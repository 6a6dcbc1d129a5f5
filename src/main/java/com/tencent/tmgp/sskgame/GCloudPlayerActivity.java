/*
 * An abstract Unity activity that loads native plugin libraries and forwards Android lifecycle,
 * result and configuration callbacks to the GCloudAppLifecycle singleton. onCreate only registers
 * three observers by class name. Startup waits until a caller invokes onCreateGcloud, which loads
 * the libraries and then delivers onCreate to the lifecycle, so a subclass decides when GCloud
 * starts. Each library is tried through PluginUtils by reflection, with System.loadLibrary as the
 * fallback, and failures are logged rather than thrown.
 */
package com.tencent.tmgp.sskgame;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.tmgp.UnityPlayerActivity;

import java.lang.reflect.Method;

abstract public class GCloudPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For GCloud Plugin
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");
        // The observers are registered here, during onCreate, so they are already in place when
        // onCreateGcloud later forwards onCreate to the lifecycle.
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
    }

    /**
     * Nothing in this class calls this method, so a subclass must call it after onCreate. The
     * libraries are loaded before the lifecycle receives onCreate.
     */
    public void onCreateGcloud(Bundle savedInstanceState)
    {
        loadPluginByReflections();

        GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);
    }


    /**
     * The libraries load in this fixed order. Each load catches its own failures, so one missing
     * library does not stop the ones after it.
     */
    public static void loadPluginByReflections() {
        // For Plugin
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("gcloud");
        loadPluginByReflection("MSDKCore");
        loadPluginByReflection("MSDKUnityAdapter");
        loadPluginByReflection("HttpDnsPlugin");
        loadPluginByReflection("tersafe");
        loadPluginByReflection("GVoice");
        loadPluginByReflection("GemPlugin");   
    }

    public static void loadPluginByReflection(String soName) {
        try {
            // Because the class is looked up by name, a missing PluginUtils becomes a caught
            // exception that leads to the fallback below, not a crash.
            Class<?> pluginClass = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method method = pluginClass.getDeclaredMethod("loadLibrary", String.class);
            method.invoke(pluginClass, soName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // This catch names UnsatisfiedLinkError because it is an Error, which catching
                // Exception alone would not cover.
                System.loadLibrary(soName);
            } catch (Exception | UnsatisfiedLinkError e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Every override below calls the superclass first and then passes the same arguments on to
     * GCloudAppLifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();
        GCloudAppLifecycle.Instance.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        GCloudAppLifecycle.Instance.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        GCloudAppLifecycle.Instance.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        GCloudAppLifecycle.Instance.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        GCloudAppLifecycle.Instance.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GCloudAppLifecycle.Instance.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GCloudAppLifecycle.Instance.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GCloudAppLifecycle.Instance.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GCloudAppLifecycle.Instance.onNewIntent(intent);
    }
}
