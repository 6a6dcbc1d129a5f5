/*
 * Drives SSKGamePlayerActivity under Robolectric and checks what it did by reading back the log
 * lines that UnityPlayer and GCloudAppLifecycle write for each call, along with the activity's
 * SharedPreferences file and the shadow's permission requests. Each test builds a fresh activity
 * through launch(), which also replaces controller, so later lifecycle steps act on the newest
 * activity. Before launching, tests change shared static state: the SDK level, PermissionChecker's
 * permission list, the consent keys in preferences and SSKGameUtility.g_EnableInput, which the
 * @After method restores. Indexes into calls(...) rely on the order of the log lines, and the
 * UnityPlayer constructor is always at index 0.
 */
package com.tencent.tmgp.sskgame;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.tmgp.ICheckPermission;
import com.tencent.tmgp.PermissionChecker;
import com.tencent.tmgp.RuntimePermissionChecker;
import com.tencent.tmgp.SSKGameUtility;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SSKGamePlayerActivityTest {
    private static final String UNITY = "UnityPlayer";
    private static final String GCLOUD = "GCloudAppLifecycle";
    /**
     * Seconds in a day, 86400. The activity stores denial times in seconds, so tests subtract
     * multiples of this from currentTimeMillis()/1000.
     */
    private static final long DAY = 24 * 3600;

    /**
     * Set by launch() and used by tests that step the newest activity through later lifecycle
     * events.
     */
    private ActivityController<SSKGamePlayerActivity> controller;

    /**
     * inputReachesUnityOnlyWhileEnabled turns this static off, and later tests that touch the
     * screen expect their events to reach Unity.
     */
    @After
    public void enableInput() {
        SSKGameUtility.g_EnableInput = true;
    }

    // ---------- Launch and privacy policy ----------

    @Test
    public void firstLaunchShowsPolicyOverUnityPlayer() throws Exception {
        // No consent key is stored, so the launch stops at the policy overlay.
        SSKGamePlayerActivity activity = launch();

        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // The Unity view is the first child of the content frame even while the overlay is on top.
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        // The three observers are registered by class name, in this order, before any other GCloud
        // call.
        assertEquals(Arrays.asList("addObserverByName(com.tencent.gcloud.GCloudAppLifecycleListener)",
                "addObserverByName(com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle)",
                "addObserverByName(com.tencent.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle)"),
                calls(GCLOUD).subList(0, 3));
        assertOverlay(activity, R.string.ssk_policy, "policy_content.html", R.string.ssk_agree, R.string.ssk_refuse);
        // A touch while the policy is up must not reach Unity: the only Unity log line stays the
        // constructor, with no injectEvent, start or resume.
        touch(activity);
        assertEquals(Arrays.asList("UnityPlayer(" + activity + ")"), calls(UNITY));
    }

    @Test
    public void agreeStoresConsentLoadsPluginsThenStartsGcloudAndEngine() {
        SSKGamePlayerActivity activity = launch();
        // Plugin load failures print their stack traces to System.err, so it is captured here and
        // restored in finally even if the click throws.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(printed, true));
        try {
            activity.findViewById(R.id.ssk_confirm_btn).performClick();
        } finally {
            System.setErr(err);
        }

        assertEquals(1, prefs().getInt("HasAgreementInPrefs_Native", 0));
        assertEquals(1, prefs().getInt("HasAgreementInPrefs_OnAppLaunch", 0));
        assertNull(activity.findViewById(R.id.ssk_title));
        // Each of the eight plugin loads fails here without stopping the start.
        assertEquals(8, printed.toString().split("ClassNotFoundException: com.tencent.gcloud.plugin.PluginUtils", -1).length - 1);
        assertTrue(calls(GCLOUD).contains("onCreate(" + activity + ", null)"));
        // No media info is given for the splash, so it cannot play, and start and resume follow
        // the constructor directly.
        assertEquals(Arrays.asList("start()", "resume()"), calls(UNITY).subList(1, 3));
        // Once the engine runs, the touch is injected into Unity as the fourth logged call.
        touch(activity);
        assertTrue(calls(UNITY).get(3).startsWith("injectEvent(MotionEvent"));
    }

    @Test
    public void refuseShowsNoticeWhoseCancelReturnsAndConfirmFinishes() throws Exception {
        SSKGamePlayerActivity activity = launch();
        // The same quit button serves both overlays, so one view handle clicks refuse on the
        // policy and cancel on the notice.
        View refuse = activity.findViewById(R.id.ssk_quit_btn);

        // Refuse swaps the policy for the notice, and cancel on the notice brings the policy back;
        // the third refuse shows the notice again for the final confirm.
        refuse.performClick();
        assertOverlay(activity, R.string.ssk_notice, "policy_notice.html", R.string.ssk_confirm, R.string.ssk_cancel);
        refuse.performClick();
        assertOverlay(activity, R.string.ssk_policy, "policy_content.html", R.string.ssk_agree, R.string.ssk_refuse);
        refuse.performClick();
        activity.findViewById(R.id.ssk_confirm_btn).performClick();

        // Confirming the notice finishes the activity without storing consent and without starting
        // GCloud or the engine.
        assertTrue(activity.isFinishing());
        assertEquals(0, prefs().getInt("HasAgreementInPrefs_Native", 0));
        assertFalse(calls(UNITY).contains("start()"));
        assertFalse(calls(GCLOUD).toString().contains("onCreate("));
    }

    @Test
    public void laterLaunchSkipsPolicyAndStartsEngineAtOnceWhenSplashCannotOpen() {
        // Stored consent makes the launch skip the policy overlay.
        agreed();
        SSKGamePlayerActivity activity = launch();

        assertNull(activity.findViewById(R.id.ssk_title));
        // No splash view remains, because the splash has no media info to open and the engine
        // starts during setup.
        assertNull(activity.findViewById(R.id.videoView));
        assertTrue(calls(GCLOUD).contains("onCreate(" + activity + ", null)"));
        assertEquals(Arrays.asList("UnityPlayer(" + activity + ")", "start()", "resume()"), calls(UNITY).subList(0, 3));
    }

    // ---------- Phone-state notice ----------

    @Test
    public void phoneStateNoticeShowsOnceThenAsksAndStartsEngine() throws Exception {
        // The notice appears in this case: Android 9, READ_PHONE_STATE in the list and the
        // permission not granted.
        android9();
        agreed();
        SSKGamePlayerActivity activity = launch();

        assertOverlay(activity, R.string.ssk_permission, "permission_content_phone.html", R.string.ssk_confirm, R.string.ssk_cancel);
        // The notice offers only confirm, because its quit button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ssk_quit_btn).getVisibility());
        // Until the notice is answered, the engine is not started and touches are not injected, so
        // Unity has logged only its constructor.
        touch(activity);
        assertEquals(1, calls(UNITY).size());

        // The flag is checked before the answer arrives, so it is set whatever the user then
        // picks.
        activity.findViewById(R.id.ssk_confirm_btn).performClick();
        assertEquals(1, prefs().getInt("CheckPermissions", 0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_PHONE_STATE}, request.requestedPermissions);
        assertEquals(100, request.requestCode);
        assertNull(activity.findViewById(R.id.ssk_title));
        // The engine starts only once the system's answer for code 100 is delivered.
        activity.onRequestPermissionsResult(100, new String[]{READ_PHONE_STATE}, new int[]{PERMISSION_GRANTED});
        assertTrue(calls(UNITY).contains("start()"));

        // With CheckPermissions at 1, a new launch neither shows the notice nor asks again, though
        // the permission is still not granted.
        SSKGamePlayerActivity later = launch();
        assertNull(later.findViewById(R.id.ssk_title));
        assertNull(shadowOf(later).getLastRequestedPermission());
    }

    @Test
    public void noPhoneStateNoticeWhenGrantedOrOnAndroid10() {
        agreed();
        android9();
        // A permission that is already granted needs no notice on Android 9.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        assertNull(launch().findViewById(R.id.ssk_title));

        // On Android 10 the notice is skipped even though the permission is denied again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_PHONE_STATE);
        assertNull(launch().findViewById(R.id.ssk_title));
    }

    @Test
    public void noticeAnswerStoresDenialTimeAndGrantDeletesIt() {
        android9();
        agreed();
        SSKGamePlayerActivity activity = launch();
        // Confirm sends the code 100 request whose answer is fed in below.
        activity.findViewById(R.id.ssk_confirm_btn).performClick();
        long before = System.currentTimeMillis() / 1000;

        // In a mixed answer, the denied permission gets a timestamp in seconds under its own name,
        // while the granted one leaves no key.
        activity.onRequestPermissionsResult(100, new String[]{READ_PHONE_STATE, CAMERA}, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        long stored = prefs().getLong(READ_PHONE_STATE, 0);
        assertTrue(stored >= before && stored <= System.currentTimeMillis() / 1000);
        assertFalse(prefs().contains(CAMERA));

        // Clearing the flag makes the next launch show the notice and ask again.
        prefs().edit().putInt("CheckPermissions", 0).commit();
        activity = launch();
        activity.findViewById(R.id.ssk_confirm_btn).performClick();
        // A later grant removes the stored denial time.
        activity.onRequestPermissionsResult(100, new String[]{READ_PHONE_STATE}, new int[]{PERMISSION_GRANTED});
        assertFalse(prefs().contains(READ_PHONE_STATE));
    }

    @Test
    public void permissionWithRationaleIsAskedAgainOnlyTwoDaysAfterDenial() {
        android9();
        // A rationale flag of true means the user refused before without choosing not to be asked
        // again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        long now = System.currentTimeMillis() / 1000;
        // Counts created MediaPlayers; the count is read below as the number of splash attempts.
        int[] splashes = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> splashes[0]++);

        agreed();
        // The denial was 86400 s ago, less than the 172800 s wait, so confirm asks for nothing.
        prefs().edit().putLong(READ_PHONE_STATE, now - DAY).commit();
        SSKGamePlayerActivity activity = launch();
        activity.findViewById(R.id.ssk_confirm_btn).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // With nothing left to ask the check completes at once; the engine is set up and started once.
        assertEquals(1, splashes[0]);
        assertEquals(1, calls(UNITY).stream().filter("start()"::equals).count());

        // Clearing also drops CheckPermissions, so the notice shows again on the next launch.
        prefs().edit().clear().commit();
        agreed();
        // The denial is 172800 s before now was taken, so at least two days have passed by the
        // check and the permission is asked again.
        prefs().edit().putLong(READ_PHONE_STATE, now - 2 * DAY).commit();
        activity = launch();
        activity.findViewById(R.id.ssk_confirm_btn).performClick();
        assertArrayEquals(new String[]{READ_PHONE_STATE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    // ---------- Engine start ----------

    @Test
    public void splashPlaysThenEngineStartsAndOnlyThenGetsStartAndResume() {
        // Each splash source gets a 1000 ms clip with no preparation delay, so the splash can
        // play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        agreed();
        SSKGamePlayerActivity activity = launch();

        assertNotNull(activity.findViewById(R.id.videoView));
        // While the splash plays, a pause-stop-restart-resume round passes pause and stop to Unity
        // but holds back start and resume, because the engine has not started.
        controller.pause().stop().restart().resume();
        assertEquals(Arrays.asList("pause()", "stop()"), calls(UNITY).subList(1, 3));
        assertEquals(3, calls(UNITY).size());

        // Two seconds runs past the 1000 ms end, so completion removes the splash and the engine
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.findViewById(R.id.videoView));
        assertEquals(Arrays.asList("start()", "resume()"), calls(UNITY).subList(3, 5));

        // After start, the same round passes all four calls to Unity.
        controller.pause().stop().restart().resume();
        assertEquals(Arrays.asList("pause()", "stop()", "start()", "resume()"), calls(UNITY).subList(5, 9));
    }

    @Test
    public void splashPlaybackErrorStartsEngine() {
        // Keeps the created player so its completion listener can be cleared below.
        MediaPlayer[] splash = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> splash[0] = player);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // The error fires 200 ms into the 1000 ms clip.
            info.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        agreed();
        SSKGamePlayerActivity activity = launch();
        assertFalse(calls(UNITY).contains("start()"));
        // Android's MediaPlayer.release() drops the completion listener, so after an error that
        // released the player it is not called; the shadow keeps its own copy and would call it.
        splash[0].setOnCompletionListener(null);

        // 500 ms runs past the error but not the clip's end, so only the error path can start the
        // engine here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(activity.findViewById(R.id.videoView));
        assertEquals(Arrays.asList("start()", "resume()"), calls(UNITY).subList(1, 3));
    }

    @Test
    public void brightnessComesFromWindowElseSystemElseStaysNegative() {
        agreed();
        launch();
        // With no window override and no system setting, the stored value stays negative.
        assertTrue(SSKGameUtility.g_oriBrightness < 0);

        // A system brightness of 128 on the 0..255 scale gives 128/255, about 0.502.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        launch();
        assertEquals(128 / 255f, SSKGameUtility.g_oriBrightness, 0f);

        // Building without setup lets the window attribute be set before the activity reads it;
        // 0.25 then wins over the 128 still stored in the system setting.
        controller = Robolectric.buildActivity(SSKGamePlayerActivity.class);
        WindowManager.LayoutParams attributes = controller.get().getWindow().getAttributes();
        attributes.screenBrightness = 0.25f;
        controller.get().getWindow().setAttributes(attributes);
        controller.setup();
        assertEquals(0.25f, SSKGameUtility.g_oriBrightness, 0f);
    }

    @Test
    public void startRecordPssLogsSamples() throws Exception {
        agreed();
        launch();
        // Sampling runs on its own thread, so this polls up to 60 times at 100 ms each, six
        // seconds in all, for a line of the logged form.
        for (int i = 0; i < 60 && ShadowLog.getLogsForTag("SSKGame").stream().noneMatch(l -> l.msg.matches("PSS: \\d+ KB")); i++) {
            Thread.sleep(100);
        }
        assertTrue(ShadowLog.getLogsForTag("SSKGame").stream().anyMatch(l -> l.msg.matches("PSS: \\d+ KB")));
    }

    // ---------- Runtime permission check for the game's scripts ----------

    @Test
    public void runtimeCheckReportsSucceedOrUserRefuseAtOnce() {
        // The activity is used only through ICheckPermission, as the game's scripts see it.
        ICheckPermission check = launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);

        // The result text joins outcome, backup title and the permissions with colons, and each
        // permission ends in a semicolon; one granted permission gives
        // Succeed:u:android.permission.CAMERA;.
        check.CheckRuntimePermission(new String[]{CAMERA}, new String[]{"camera"}, "u", 1);
        // A null backup title leaves the middle field empty. One permission with a rationale makes
        // the whole check UserRefuse at once, and every asked permission is listed without a
        // dialog opening.
        check.CheckRuntimePermission(new String[]{CAMERA, RECORD_AUDIO}, new String[]{"camera", "audio"}, null, 1);

        assertEquals(Arrays.asList(message("Succeed:u:" + CAMERA + ";"),
                message("UserRefuse::" + CAMERA + ";" + RECORD_AUDIO + ";")), messages());
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void runtimeCheckAsksForNeverAskedAndReportsTheDialogResult() {
        SSKGamePlayerActivity activity = launch();
        String[] audio = {RECORD_AUDIO};

        // A permission that was never asked opens the system dialog with request code 101, not the
        // 1 passed in, and nothing is reported until the answer arrives.
        activity.CheckRuntimePermission(audio, audio, "a", 1);
        assertArrayEquals(audio, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(messages().isEmpty());
        // A denial with no rationale afterwards is reported as ReuseAndDontRemind.
        answer(activity, audio, PERMISSION_DENIED);
        activity.CheckRuntimePermission(audio, audio, "b", 1);
        // Setting the rationale before the answer makes the second denial count as an ordinary
        // refusal.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        answer(activity, audio, PERMISSION_DENIED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        activity.CheckRuntimePermission(audio, audio, "c", 1);
        // Granting before the answer makes the third check succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        answer(activity, audio, PERMISSION_GRANTED);

        assertEquals(Arrays.asList(message("ReuseAndDontRemind:a:" + RECORD_AUDIO + ";"),
                message("UserRefuse:b:" + RECORD_AUDIO + ";"), message("Succeed:c:" + RECORD_AUDIO + ";")), messages());
        // The answer also goes on to GCloud with the same code; 0 is PERMISSION_GRANTED.
        assertTrue(calls(GCLOUD).contains("onRequestPermissionsResult(101, [" + RECORD_AUDIO + "], [0])"));
    }

    @Test
    public void newRuntimeCheckReplacesPendingOne() {
        SSKGamePlayerActivity activity = launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);

        activity.CheckRuntimePermission(new String[]{RECORD_AUDIO}, null, "a", 1);
        // A second check while the first dialog is pending reports the first as Replaced, and with
        // CAMERA granted the second check succeeds itself.
        activity.CheckRuntimePermission(new String[]{CAMERA}, null, "b", 1);
        // The late answer to the replaced dialog adds no further message.
        answer(activity, new String[]{RECORD_AUDIO}, PERMISSION_DENIED);

        assertEquals(Arrays.asList(message("Replaced:a:" + RECORD_AUDIO + ";"), message("Succeed:b:" + CAMERA + ";")), messages());
    }

    @Test
    public void permissionsGrantedOnlyWhenAllAreOrBelowAndroid6() {
        Activity activity = launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);

        assertTrue(RuntimePermissionChecker.isPermissionsGranted(activity, new String[]{CAMERA}));
        // READ_PHONE_STATE is not granted, and its rationale flag does not count as granted.
        assertFalse(RuntimePermissionChecker.isPermissionsGranted(activity, new String[]{CAMERA, READ_PHONE_STATE}));
        assertFalse(RuntimePermissionChecker.isPermissionsGranted(activity, new String[]{CAMERA, RECORD_AUDIO}));
        // Below API 23 (Android 6) every permission counts as granted, even RECORD_AUDIO, which
        // was never granted.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        assertTrue(RuntimePermissionChecker.isPermissionsGranted(activity, new String[]{RECORD_AUDIO}));
    }

    // ---------- Input gating ----------

    @Test
    public void inputReachesUnityOnlyWhileEnabled() {
        agreed();
        SSKGamePlayerActivity activity = launch();
        // With input enabled, every event is consumed and injected into Unity in the order it was
        // sent.
        assertTrue(sendInput(activity));
        List<String> injected = injected();
        assertEquals(5, injected.size());
        assertTrue(injected.get(0).startsWith("injectEvent(KeyEvent { action=ACTION_DOWN"));
        assertTrue(injected.get(1).startsWith("injectEvent(KeyEvent { action=ACTION_UP"));
        assertTrue(injected.get(2).startsWith("injectEvent(KeyEvent { action=ACTION_MULTIPLE"));
        assertTrue(injected.get(3).startsWith("injectEvent(MotionEvent { action=ACTION_DOWN"));
        assertTrue(injected.get(4).startsWith("injectEvent(MotionEvent { action=ACTION_HOVER_MOVE"));

        // With input disabled, the events are still reported as consumed, yet none reaches Unity,
        // so the count stays at five.
        SSKGameUtility.g_EnableInput = false;
        assertTrue(sendInput(activity));
        assertEquals(5, injected().size());
    }

    // ---------- Lifecycle forwarding ----------

    @Test
    public void lifecycleReachesUnityAndGcloudAfterTheSuperclass() {
        agreed();
        SSKGamePlayerActivity activity = launch();
        // Clears earlier logs so that only calls from this point are compared.
        ShadowLog.clear();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        controller.pause().saveInstanceState(new Bundle()).stop().restart().resume()
                .newIntent(new Intent("again")).configurationChange(landscape).windowFocusChanged(true);
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        // The three memory calls give two lowMemory lines below, so one of them is not passed on
        // to Unity.
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        controller.pause().stop().destroy();

        // Keeps only Unity and GCloud lines and cuts each message at its first parenthesis,
        // leaving Tag.method.
        List<String> forwarded = ShadowLog.getLogs().stream()
                .filter(l -> l.tag.equals(UNITY) || l.tag.equals(GCLOUD))
                .map(l -> l.tag + "." + l.msg.substring(0, l.msg.indexOf('(')))
                .collect(Collectors.toList());
        // Where both hear an event, Unity is called before GCloud. Save state, restart, new intent
        // and activity result reach only GCloud; focus and memory reach only Unity; destroy ends
        // with quit and then onDestroy.
        assertEquals(Arrays.asList(UNITY + ".pause", GCLOUD + ".onPause", GCLOUD + ".onSaveInstanceState",
                UNITY + ".stop", GCLOUD + ".onStop", GCLOUD + ".onRestart", UNITY + ".start", GCLOUD + ".onStart",
                UNITY + ".resume", GCLOUD + ".onResume", GCLOUD + ".onNewIntent",
                UNITY + ".configurationChanged", GCLOUD + ".onConfigurationChanged",
                UNITY + ".windowFocusChanged", GCLOUD + ".onActivityResult", UNITY + ".lowMemory", UNITY + ".lowMemory",
                UNITY + ".pause", GCLOUD + ".onPause", UNITY + ".stop", GCLOUD + ".onStop", UNITY + ".quit", GCLOUD + ".onDestroy"),
                forwarded);
    }

    // ---------- Helpers ----------

    private SSKGamePlayerActivity launch() {
        // setup() takes the new activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(SSKGamePlayerActivity.class).setup();
        return controller.get();
    }

    private static SharedPreferences prefs() {
        // The preference file in which the activity keeps consent, the notice flag and denial
        // times.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.tencent.tmgp.sskgame.v2.playerprefs", Context.MODE_PRIVATE);
    }

    /**
     * Stores only the Native consent key, which is enough for a launch to skip the policy.
     */
    private static void agreed() {
        prefs().edit().putInt("HasAgreementInPrefs_Native", 1).commit();
    }

    private static void android9() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        // A start on Android 10 and up drops READ_PHONE_STATE from this process-wide list.
        ReflectionHelpers.setStaticField(PermissionChecker.class, "sPermissionList", new String[]{READ_PHONE_STATE});
    }

    private static List<String> calls(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static List<String> injected() {
        return calls(UNITY).stream().filter(m -> m.startsWith("injectEvent")).collect(Collectors.toList());
    }

    private static String message(String result) {
        return "UnitySendMessage(Boot, OnPermissionCheckCallback, " + result + ")";
    }

    private static List<String> messages() {
        return calls(UNITY).stream().filter(m -> m.startsWith("UnitySendMessage")).collect(Collectors.toList());
    }

    /** Delivers the system dialog's answer as Android does, which also ends the pending request. */
    private static void answer(Activity activity, String[] permissions, int... results) {
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Dispatches through the shadow as a requestPermissions result with code 101, so this
        // helper answers only runtime checks, not the code 100 phone-state request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 101, Activity.RESULT_OK, data);
    }

    private static void touch(Activity activity) {
        // A single ACTION_DOWN at (10, 10), with no matching UP after it.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /** Sends key down, up and multiple, a touch and a generic motion; true when every one was consumed. */
    private static boolean sendInput(Activity activity) {
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 10, 10, 0);
        // A mouse source makes the hover a pointer event that goes through
        // dispatchGenericMotionEvent.
        hover.setSource(InputDevice.SOURCE_MOUSE);
        // The non-short-circuit & sends all five events even after one returns false.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
                & activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
                & activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 2))
                & activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0))
                & activity.dispatchGenericMotionEvent(hover);
    }

    private static void assertOverlay(Activity activity, int title, String html, int confirm, int quit) throws Exception {
        String content;
        // Reads the asset as UTF-8 and renders it with Html.fromHtml in legacy mode, so the
        // expected text matches what the content view shows.
        try (InputStream in = activity.getAssets().open(html)) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(activity.getString(title), text(activity, R.id.ssk_title));
        assertEquals(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY).toString(), text(activity, R.id.ssk_content));
        assertEquals(activity.getString(confirm), text(activity, R.id.ssk_confirm_btn));
        assertEquals(activity.getString(quit), text(activity, R.id.ssk_quit_btn));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
