/*
 * Classifies each permission in a list as granted, refused with rationale, or neither, and reports
 * the outcome to a RuntimePermissionListener. Check and OnRequestPermissionsResult both rebuild
 * the map through updatePermissionType, then test hasNeverShow before hasRefuse, so the third
 * state wins. Check asks the system only when some permission is in that third state. The activity
 * must pass the answer to OnRequestPermissionsResult, and Check must run first so mActivity and
 * mPermissionList are set.
 */
package com.tencent.tmgp;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.HashMap;

public class RuntimePermissionChecker {
    private RuntimePermissionListener mListener;
    private String[] mPermissionList;
    private String[] mTxtList;
    private String mUserData;
    private Activity mActivity;

    /**
     * NERVER_SHOW covers every ungranted permission without a rationale flag, including ones never
     * asked as well as ones denied with don't-ask-again.
     */
    private enum PERMISSION_STYLE{
        ALLOW,
        REFUSE,
        NERVER_SHOW,
    }

    private HashMap<String, PERMISSION_STYLE> mPermissionStatesDic = new HashMap<String, PERMISSION_STYLE>();

    /**
     * Below API 23 always true; otherwise true only when every permission is granted, using a
     * throwaway instance with no listener.
     */
    public static boolean isPermissionsGranted(Activity activity, String[] permissionList) {
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
    		RuntimePermissionChecker pc = new RuntimePermissionChecker();
        	pc.mActivity = activity;
        	pc.mPermissionList = permissionList;
        	pc.updatePermissionType();
        	if(pc.hasNeverShow()) return false;
        	if(pc.hasRefuse()) return false;
    	} 
    	
        return true;
    }

    /**
     * permissionList must be non-null, since updatePermissionType iterates it before the null
     * check below. OnRequestPermissionsResult never compares the request code 101.
     */
    public void Check(Activity activity, String[] permissionList, String[] txtList, String userData, RuntimePermissionListener listener){
        // 缓存一下
        mActivity = activity;
        mTxtList = txtList;
        mUserData  = userData;
        mListener   = listener;
        mPermissionList = permissionList;

        updatePermissionType();

        int requestCode = 101;

        // 是否用户永久拒绝
        if(hasNeverShow()){
            if (permissionList != null && permissionList.length > 0) {
                for (int i = 0; i < permissionList.length; i++) {
                    Log.d("SSKGame", "RuntimePermissionChecker Check: " + permissionList[i]);
                }
                ActivityCompat.requestPermissions(mActivity, permissionList, requestCode);
            }
        }
        // 是否用户拒绝
        else if(hasRefuse()){
            if (mListener != null) mListener.onUserRefuse();
        }
        // 授权成功
        else{
            if (mListener != null) mListener.onSucceed();
        }
    }

    public void OnRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        updatePermissionType();
        // 是否用户永久拒绝
        if(hasNeverShow()){
            // Only the result path reports onUserRefuseAndDontRemind; Check re-requests in this
            // state instead.
            if (mListener != null) mListener.onUserRefuseAndDontRemind();
        }
        // 是否用户拒绝
        else if(hasRefuse()){
            if (mListener != null) mListener.onUserRefuse();
        }
        // 授权成功
        else{
            if (mListener != null) mListener.onSucceed();
        }
    }

    /**
     * Builds key:userData:perm1;perm2; with an empty middle part when userData is null. For
     * example, key "r", data "7" and list [A,B] give r:7:A;B;. Needs a prior Check so the list is
     * set.
     */
    public String MakeResultStr(String key) {
        StringBuilder builder = new StringBuilder();
        builder.append(key);
        builder.append(':');
        if(mUserData != null) builder.append(mUserData);
        builder.append(':');
        int len = mPermissionList.length;
        for(int i = 0; i < len; ++i){
            builder.append(mPermissionList[i]);
            builder.append(';');
        }
        return builder.toString();
    }

    private void updatePermissionType() {
        mPermissionStatesDic.clear();

        for (String key : mPermissionList) {
            if( ContextCompat.checkSelfPermission(mActivity,key) ==  PackageManager.PERMISSION_GRANTED){
                mPermissionStatesDic.put(key, PERMISSION_STYLE.ALLOW);
            }
            else if(ActivityCompat.shouldShowRequestPermissionRationale(mActivity, key)){
                mPermissionStatesDic.put(key, PERMISSION_STYLE.REFUSE);
            }
            else {
                mPermissionStatesDic.put(key, PERMISSION_STYLE.NERVER_SHOW);
            }
        }
    }

    private boolean hasNeverShow(){
        boolean bl = false;
        for (String key : mPermissionList) {
            if(mPermissionStatesDic.get(key) == PERMISSION_STYLE.NERVER_SHOW)bl = true;
        }
        return bl;
    }

    private boolean hasRefuse(){
        boolean bl = false;
        for (String key : mPermissionList) {
            if(mPermissionStatesDic.get(key) == PERMISSION_STYLE.REFUSE)bl = true;
        }
        return bl;
    }
}
