/*
 * Hosts a Unity player inside an Android activity and holds back starting it until a startup
 * permission check finishes and an optional splash video from the assets has played. Subclasses
 * call prepareUnity; when the PermissionChecker reports completion, initUnity runs the subclass
 * hooks for game setup and brightness, then either plays the splash video or starts Unity
 * directly. Video completion, a playback error or an exception while opening the video each lead
 * to startUnity, which removes the video and starts the player. Two flags keep initialization and
 * start to a single run, and onStart/onResume only restart the player once it has started. Input
 * goes to the startup checker while it exists, is swallowed while the subclass disables input, and
 * otherwise reaches the player; a second checker handles permission requests made from Unity and
 * reports each outcome back through UnitySendMessage.
 */
package com.tencent.tmgp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * Subclasses supply the game setup, the input switch, the splash-video choice and the brightness
 * sink through the four abstract hooks, and must call prepareUnity to get past the permission
 * check.
 */
public abstract class UnityPlayerActivity extends Activity implements ICheckPermission {
    // Setup activity layout
    @Override protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        PlayerPrefs.initialize(this);
        // The player fills the whole window but is only created here; start and resume wait for
        // startUnity.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    /**
     * While mPermissionChecker is non-null, touch events and permission results are routed to it
     * instead of the player.
     */
    protected final void prepareUnity() {
        mPermissionChecker = new PermissionChecker();
        mPermissionChecker.Check(this, new PermissionListener() {
            @Override
            public void onComplete()
            {
                // Cleared before initUnity so that touch input stops going to the finished
                // checker.
                mPermissionChecker = null;
                initUnity();
            }
        });
    }

    private void initUnity() {
        // Runs at most once.
        if (mIsUnityInited) {
            return;
        }
        mIsUnityInited = true;
        initGame();
        initBrightness();
        if (isSplashVideo()) {
            // Any failure while setting up the video, such as a missing asset, falls back to
            // starting Unity at once; startUnity also tears down whatever part of the video was
            // already built.
            try {
                showSplashVideo();
            } catch (Exception e) {
                startUnity();
            }
        }
        else {
            startUnity();
        }
    }

    /**
     * Hands the subclass a brightness in the 0..1 range, or a negative value when it cannot be
     * read; setBrightness may be called twice, first with the window value and then with the
     * system value.
     */
    private void initBrightness() {
        Window window = getWindow();
        if (window == null) {
            Log.i("SSKGame", "getScreenBrightness window is null");
            setBrightness(-1);
            return;
        }
        //1、获取当前应用程序屏幕亮度的窗口参数信息
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (layoutParams == null) {
            Log.i("SSKGame", "getScreenBrightness layoutParams is null");
            setBrightness(-1);
            return;
        }
        //2、判断当前窗口参数信息是否设置了亮度，初始化默认为-1
        setBrightness(layoutParams.screenBrightness);
        // A negative window value means the window has no brightness override, so the system-wide
        // setting is read instead.
        if (layoutParams.screenBrightness < 0) {
            try {
                //3、获取全局系统设置中的屏幕亮度
                ContentResolver contentResolver = getContentResolver();
                if (contentResolver != null)
                {
                    int curBrightnessValue = Settings.System.getInt(contentResolver,
                            Settings.System.SCREEN_BRIGHTNESS);
                    Log.i("SSKGame", "curBrightnessValue is " + curBrightnessValue);
                    // The system setting is on a 0..255 scale; for example 128 becomes 128 / 255 ≈
                    // 0.502.
                    setBrightness(curBrightnessValue/255f);
                }
            } catch (Settings.SettingNotFoundException e) {
                // When the setting is missing, the subclass keeps the negative window value it
                // already received.
                Log.i("SSKGame", "No SCREEN_BRIGHTNESS");
                e.printStackTrace();
            }
        }
    }

    /**
     * Guards against a second start, since the completion, error and exception paths can all reach
     * this method.
     */
    private void startUnity() {
        if (mIsUnityStarted) {
            Log.e("SSKGame", "Unity is started");
            return;
        }
        // The video overlay is removed first so the Unity surface is no longer covered when the
        // player starts.
        closeSplashVideo();

        mUnityPlayer.requestFocus();
        getWindow().setCallback(this);
        mUnityPlayer.start();
        mUnityPlayer.resume();
        // Set only after start and resume, so onStart and onResume leave the player alone until
        // this point.
        mIsUnityStarted = true;
    }

    //region ----------播放视频----------
    private MediaPlayer mPlayer;
    /**
     * Root of the inflated overlay added above the player; null whenever no video is showing.
     */
    private View mVideoContentView;
    private VideoView mVideoView;
    /**
     * Builds the player and its listeners, feeds it the asset, prepares it asynchronously and then
     * adds the overlay; playback begins in onPrepared, and the surface callback attaches the
     * display once the overlay's surface exists.
     */
    private void showSplashVideo() throws IOException
    {
        // Releases any earlier player and overlay before replacing them.
        if (mPlayer != null)
        {
            closeSplashVideo();
        }
        mPlayer = new MediaPlayer();

        mPlayer.reset();
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                startUnity();
                return false;
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
				mPlayer.stop();
                // startUnity also stops, releases and clears this player through closeSplashVideo.
                startUnity();
            }
        });
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // The scaling mode call needs API 16; on older devices the default scaling is
                // kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                }
                mp.start();
                mp.setLooping(false);
            }
        });
        mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            }
        });
        
        // Opens the video from the APK assets; an IOException here propagates to initUnity, which
        // then starts Unity directly.
        AssetFileDescriptor assetFileDescriptor = this.getResources().getAssets().openFd("splash.mp4");
        mPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
        assetFileDescriptor.close();
        // Returns immediately; onPrepared fires later and starts playback.
        mPlayer.prepareAsync();

        //增加播放界面到最上层
        mVideoContentView = getLayoutInflater().inflate(R.layout.videoview, null);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(mVideoContentView, videoParams);
        mVideoView = findViewById(R.id.videoView);
        // Places the video surface above the Unity surface so the splash is visible over the
        // player.
        mVideoView.setZOrderOnTop(true);
        mVideoView.setZOrderMediaOverlay(true);
        // The VideoView serves only as a surface; the MediaPlayer built above draws into it once
        // the surface is created.
        mVideoView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                // The player may already be released if Unity started before the surface appeared.
                if (mPlayer != null)
                {
                    mPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    /**
     * Can be called repeatedly: each part is cleaned only if present, so startUnity, onDestroy and
     * showSplashVideo can all use it.
     */
    private void closeSplashVideo()
    {
        if (mPlayer != null)
        {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if (mVideoContentView != null)
        {
            ((ViewGroup) mVideoContentView.getParent()).removeView(mVideoContentView);
            // Clearing both references marks the overlay as gone for later calls.
            mVideoContentView = null;
            mVideoView = null;
        }
    }
    //endregion

    // region ----------判断权限----------
    private RuntimePermissionChecker mRuntimePermissionChecker;
    /**
     * Only one request runs at a time; a pending one is first reported to Unity as Replaced, then
     * a new checker takes over, and each outcome goes to the Boot object's
     * OnPermissionCheckCallback.
     */
    @Override
    public void CheckRuntimePermission(String[] permissions, String[] permissionTitles, String backupTitle, int requestCode)
    {
        if (mRuntimePermissionChecker != null)
        {
            String result = mRuntimePermissionChecker.MakeResultStr("Replaced");
            mRuntimePermissionChecker = null;
            UnityPlayer.UnitySendMessage("Boot", "OnPermissionCheckCallback", result);
        }
        mRuntimePermissionChecker = new RuntimePermissionChecker();
        mRuntimePermissionChecker.Check(this, permissions, permissionTitles, backupTitle, new RuntimePermissionListener() {
            @Override
            public void onSucceed()
            {
                // The result string is built before the field is cleared, because MakeResultStr is
                // called on the checker held in that field.
                String result = mRuntimePermissionChecker.MakeResultStr("Succeed");
                mRuntimePermissionChecker = null;
                UnityPlayer.UnitySendMessage("Boot", "OnPermissionCheckCallback", result);
            }

            @Override
            public void onUserRefuse()
            {
                String resultStr = mRuntimePermissionChecker.MakeResultStr("UserRefuse");
                mRuntimePermissionChecker = null;
                Log.i("SSKGame", "CheckRuntimePermission: " + resultStr);
                UnityPlayer.UnitySendMessage("Boot", "OnPermissionCheckCallback", resultStr);
            }

            @Override
            public void onUserRefuseAndDontRemind()
            {
                String result = mRuntimePermissionChecker.MakeResultStr("ReuseAndDontRemind");
                mRuntimePermissionChecker = null;
                Log.i("SSKGame", "CheckRuntimePermission: " + result);
                UnityPlayer.UnitySendMessage("Boot", "OnPermissionCheckCallback", result);
            }
        });
    }
    //endregion ----------判断权限结束----------

    // Quit Unity
    @Override protected void onDestroy() {
        // The video is released before the player quits so no media resources outlive the
        // activity.
        closeSplashVideo();
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
        }
        super.onDestroy();
    }

    /**
     * Makes getIntent return the latest intent instead of the one that created the activity.
     */
    @Override protected void onNewIntent(Intent intent) {
        // Replace the stored intent with the newly delivered one.
        setIntent(intent);
    }

    @Override protected void onPause() {
        super.onPause();
        if (mUnityPlayer != null) {
            mUnityPlayer.pause();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Before startUnity has run, resuming is skipped so the player does not start ahead of the
        // permission check and splash video.
        if (mUnityPlayer != null && mIsUnityStarted) {
            mUnityPlayer.resume();
        }
    }

    @Override protected void onStart() {
        super.onStart();
        if (mUnityPlayer != null && mIsUnityStarted) {
            mUnityPlayer.start();
        }
    }

    /**
     * Stop and pause have no started check; they run even if the player was never started.
     */
    @Override protected void onStop() {
        super.onStop();
        if (mUnityPlayer != null) {
            mUnityPlayer.stop();
        }
    }

    // Low Memory Unity
    @Override public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    // Trim Memory Unity
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level frees Unity memory; other trim levels are passed to the
        // base class alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            if (mUnityPlayer != null) {
                mUnityPlayer.lowMemory();
            }
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer != null) {
            mUnityPlayer.configurationChanged(newConfig);
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null) {
            mUnityPlayer.windowFocusChanged(hasFocus);
        }
    }

    /**
     * Only ACTION_MULTIPLE events are injected here; down and up events go through normal dispatch
     * and reach onKeyDown and onKeyUp, which inject them. Returning true while input is disabled
     * consumes the event.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (getEnableInput()) {
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                if (mUnityPlayer != null) {
                    return mUnityPlayer.injectEvent(event);
                } else {
                    return super.dispatchKeyEvent(event);
                }
            } else {
                return super.dispatchKeyEvent(event);
            }
        } else {
            return true;
        }
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (getEnableInput()) {
            if (mUnityPlayer != null) {
                return mUnityPlayer.injectEvent(event);
            } else {
                return super.onKeyUp(keyCode, event);
            }
        } else {
            return true;
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (getEnableInput()) {
            if (mUnityPlayer != null) {
                return mUnityPlayer.injectEvent(event);
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return true;
        }
    }

    @Override public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (getEnableInput()) {
            // With no player the event is still reported as handled.
            return (mUnityPlayer == null ? true : mUnityPlayer.injectEvent(event));
        } else {
            return true;
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // During the startup permission check, touches belong to the checker's UI and never reach
        // the player.
        if (mPermissionChecker != null) {
            return mPermissionChecker.onTouchEvent(event);
        }
        if (getEnableInput()) {
            if (mUnityPlayer != null) {
                return mUnityPlayer.injectEvent(event);
            } else {
                return super.onTouchEvent(event);
            }
        } else {
            return true;
        }
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        if (getEnableInput()) {
            if (mUnityPlayer != null) {
                return mUnityPlayer.injectEvent(event);
            } else {
                return super.onGenericMotionEvent(event);
            }
        } else {
            return true;
        }
    }

    /**
     * Same checker diversion as onTouchEvent, applied at dispatch so the view tree sees nothing
     * while the check runs.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mPermissionChecker != null) {
            return mPermissionChecker.dispatchTouchEvent(event);
        }
        if (getEnableInput()) {
            return super.dispatchTouchEvent(event);
        } else {
            return true;
        }
    }

    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if (getEnableInput()) {
            return super.dispatchGenericMotionEvent(ev);
        } else {
            return true;
        }
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        if (getEnableInput()) {
            return super.dispatchKeyShortcutEvent(event);
        } else {
            return true;
        }
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (getEnableInput()) {
            return super.dispatchPopulateAccessibilityEvent(event);
        } else {
            return true;
        }
    }

    public boolean dispatchTrackballEvent(MotionEvent ev) {
        if (getEnableInput()) {
            return super.dispatchTrackballEvent(ev);
        } else {
            return true;
        }
    }

    /**
     * Both checkers can be active together, and each receives every result.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermissionChecker != null)
        {
            mPermissionChecker.OnRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (mRuntimePermissionChecker != null)
        {
            mRuntimePermissionChecker.OnRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called once, from initUnity, before the brightness is read and before the splash video or
     * Unity starts.
     */
    protected abstract void initGame();
    /**
     * Read on every input event; false makes every dispatch and handler below consume the event
     * unhandled.
     */
    protected abstract boolean getEnableInput();
    protected abstract boolean isSplashVideo();
    protected abstract void setBrightness(float value);
    
    /**
     * Created in onCreate, so it is non-null for the rest of the activity's life.
     */
    protected UnityPlayer mUnityPlayer;
    private PermissionChecker mPermissionChecker;
    /**
     * Set by initUnity so a second permission completion does not run setup again.
     */
    private boolean mIsUnityInited = false;
    /**
     * Shared by startUnity, onStart and onResume to decide whether the player may be started or
     * resumed.
     */
    private boolean mIsUnityStarted = false;
}
