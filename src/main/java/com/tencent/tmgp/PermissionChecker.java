/*
 * Shows a one-time in-app notice before asking for READ_PHONE_STATE at runtime, then reports
 * completion to a PermissionListener. Check decides whether the notice is needed. showDialog
 * overlays the notice on the activity, and its confirm button stores a flag and calls
 * requestPermissions. requestPermissions asks only for what getUnCheckedPermissions picks. The
 * activity must forward the system's answer to OnRequestPermissionsResult, which records denial
 * times in PlayerPrefs that later gate re-asking.
 */
package com.tencent.tmgp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class PermissionChecker {
    /**
     * Shared by all instances; the constructor replaces it with its filtered copy, so on Android
     * 10 and later it becomes empty.
     */
    private static String[] sPermissionList = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };
    private static int sPermissionCode = 100;

    private ArrayList<String> mPermissionArrayList;

    public PermissionChecker() {
        mPermissionArrayList = new ArrayList<>(Arrays.asList(sPermissionList));
        SSKDebugLog("当前Build.VERSION.SDK_INT版本：" + Build.VERSION.SDK_INT);
        //android 10 及以上不请求读取手机信息权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (mPermissionArrayList.contains(Manifest.permission.READ_PHONE_STATE)) {
                mPermissionArrayList.remove(Manifest.permission.READ_PHONE_STATE);
            }
        }
        sPermissionList = mPermissionArrayList.toArray(new String[mPermissionArrayList.size()]);
        SSKDebugLog("处理后需要请求的权限列表：" + Arrays.toString(sPermissionList));
    }

    private static void SSKDebugLog(String msg) {
        Log.d("SSKGame", msg);
    }

    private Activity mActivity;
    private PermissionListener listener;
    private View mDialogView;
    private TextView mTextView;
    private TextView mTitleView;
    private Button mConfirmButton;
    private Button mQuitButton;

    /**
     * The notice path runs only on API 23 to 28. There the list still holds READ_PHONE_STATE, so
     * the path runs only while that permission is not granted; the Q test inside the parentheses
     * is false under the outer bound. Every other path calls onComplete right away.
     */
    public void Check(Activity activity, PermissionListener listener) {
        this.mActivity = activity;
        this.listener = listener;
        //仅在 android 6.0 到 10 以下且读取手机信息权限未授予时处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        || !mPermissionArrayList.contains(Manifest.permission.READ_PHONE_STATE)
                        || ContextCompat.checkSelfPermission(this.mActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        ) {
            // Flag 0 means the notice was never confirmed; confirming sets it to 1, so later calls
            // skip both the notice and the system request.
            if (PlayerPrefs.getInt("CheckPermissions", 0) == 0) {
                showDialog();
            } else {
                if (listener != null) {
                    listener.onComplete();
                }
            }
            return;
        }

        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Stores the denial time in seconds under the permission's name. A grant deletes the key.
     * requestCode is not checked, and grantResults must be at least as long as permissions. The
     * check completes here once the system has answered.
     */
    public void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Seconds, the same unit getUnCheckedPermissions uses for its two-day gap.
        long curTime = System.currentTimeMillis() / 1000;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                PlayerPrefs.setLong(permissions[i], curTime);
            } else {
                PlayerPrefs.deleteKey(permissions[i]);
            }
        }
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * With nothing to ask it completes directly, because no system callback will arrive. Otherwise
     * completion waits for OnRequestPermissionsResult.
     */
    private void requestPermissions() {
        String[] permissions = getUnCheckedPermissions();

        if (permissions != null && permissions.length > 0) {
            ActivityCompat.requestPermissions(mActivity, permissions, sPermissionCode);
        } else {
            if (listener != null) {
                this.listener.onComplete();
            }
        }
    }


    /**
     * Without a rationale flag (never asked, or denied with don't-ask-again) an ungranted
     * permission is always included; with the flag, only after two days (172800 s) since the
     * stored denial. Example: denied at 1000, now 100000, gap 99000 < 172800, so it is skipped; a
     * missing time reads as 0 and passes.
     */
    private String[] getUnCheckedPermissions() {
        ArrayList<String> permissionArr = new ArrayList<>();

        for (int i = 0; i < sPermissionList.length; i++) {
            String sPermission = sPermissionList[i];

            if (ContextCompat.checkSelfPermission(mActivity, sPermission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, sPermission)) {
                    long curTime = System.currentTimeMillis() / 1000;

                    long deniedTime = PlayerPrefs.getLong(sPermission, 0);
                    if (curTime - deniedTime >= 2 * 24 * 3600) {
                        SSKDebugLog("get permission1: " + sPermission);
                        permissionArr.add(sPermission);
                    }
                } else {
                    SSKDebugLog("get permission: " + sPermission);
                    permissionArr.add(sPermission);
                }
            }
        }


        return permissionArr.toArray(new String[permissionArr.size()]);
    }

    /**
     * Adds the notice full-screen over the activity's content; the quit button is hidden, so
     * confirm is the only way to dismiss it.
     */
    private void showDialog() {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        mDialogView = inflater.inflate(R.layout.ssk_layout, null);

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mActivity.addContentView(mDialogView, params);

        mTextView = mDialogView.findViewById(R.id.ssk_content);
        mTitleView = mDialogView.findViewById(R.id.ssk_title);
        mConfirmButton = mDialogView.findViewById(R.id.ssk_confirm_btn);
        mQuitButton = mDialogView.findViewById(R.id.ssk_quit_btn);


        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mConfirmButton.setText(mActivity.getString(R.string.ssk_confirm));
        mQuitButton.setText(mActivity.getString(R.string.ssk_cancel));
        mTitleView.setText(mActivity.getString(R.string.ssk_permission));
        setHtml("permission_content_phone.html");

        mQuitButton.setVisibility(View.GONE);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) (mDialogView.getParent())).removeView(mDialogView);
                // Saved before requesting, so a later Check skips the notice whatever the user
                // answers.
                PlayerPrefs.setInt("CheckPermissions", 1);
                requestPermissions();
            }
        });
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it with the platform
     * default charset; any failure is only printed and the text stays unchanged.
     */
    private void setHtml(String fileName) {
        try {
            InputStream inputStream = mActivity.getAssets().open(fileName);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            String text = new String(buffer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mTextView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                mTextView.setText(Html.fromHtml(text));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true while no notice exists. mDialogView keeps its reference after the confirm
     * button removes the view from its parent.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(mDialogView == null)return true;
        return mDialogView.dispatchTouchEvent(ev);
    }

    /**
     * Same rule as dispatchTouchEvent, calling the view's own onTouchEvent.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if(mDialogView == null)return true;
        return mDialogView.onTouchEvent(ev);
    }
}
