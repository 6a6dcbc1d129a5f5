/*
 * The game's main activity, which holds back GCloud startup and Unity preparation until the
 * privacy policy is accepted. While the check is pending, it sends all touch events to the
 * checker. Native libraries load in a static block when the class is initialized, and initGame
 * hands the asset manager to native code.
 */
package com.tencent.tmgp.sskgame;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.MotionEvent;

import com.tencent.tmgp.SSKGameUtility;

public class SSKGamePlayerActivity extends GCloudPlayerActivity {
    private PolicyChecker mPolicyChecker;
    private Bundle savedInstanceState;
    public static SSKGamePlayerActivity CurrentActivity;

    public static native void cmfile_init(AssetManager mgr);

    @Override
    protected void setBrightness(float brightness) {
        SSKGameUtility.g_oriBrightness = brightness;
    }

    @Override
    protected boolean getEnableInput() {
        return SSKGameUtility.g_EnableInput;
    }

    @Override
    protected boolean isSplashVideo() {
        return true;
    }

    @Override
    protected void initGame() {
        cmfile_init(getAssets());
        SSKGameUtility.StartRecordPss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bundle is stored before super.onCreate because the policy callback may pass it to
        // onCreateGcloud after onCreate has already returned.
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        CurrentActivity = this;
        checkPrivacy();
    }

    private void checkPrivacy() {
        mPolicyChecker = new PolicyChecker();
        mPolicyChecker.Check(this, new PolicyListener() {
            @Override
            public void OnComplete() {
                // The checker is cleared first, so touch dispatch returns to the normal activity
                // handling.
                mPolicyChecker = null;
                onCreateGcloud(savedInstanceState);
                prepareUnity();
            }
        });
    }

    static {
        System.loadLibrary("BlueDoveMediaRender");
        System.loadLibrary("xlua");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While a check is pending, the activity's own touch handling is bypassed entirely.
        if(mPolicyChecker != null) {
            return mPolicyChecker.dispatchTouchEvent(event);
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mPolicyChecker != null) {
            return mPolicyChecker.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }
}
