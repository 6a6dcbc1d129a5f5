/*
 * Static key-value store over one private SharedPreferences file named after the package plus
 * .v2.playerprefs. initialize must be called with a non-null activity before use. Until then
 * getters return their defaults, and setters and deleteKey do nothing. Each write commits
 * synchronously on the calling thread.
 */
package com.tencent.tmgp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PlayerPrefs {

    private static SharedPreferences sharedPreferences;

    /**
     * A null activity leaves any earlier store in place; calling again with another activity
     * rebinds the shared static field.
     */
    public static void initialize(Activity activity) {
        if (activity != null) {
            sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        }
    }

    public static int getInt(String key, int defValue) {
        if(sharedPreferences != null){
            return sharedPreferences.getInt(key, defValue);
        }
        else {
            return defValue;
        }
    }

    public static long getLong(String key, long defValue) {
        if(sharedPreferences != null){
            return sharedPreferences.getLong(key, defValue);
        }
        else {
            return defValue;
        }
    }

    public static void setInt(String key, int value) {
        if(sharedPreferences != null){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null){
            	editor.putInt(key, value);
            	editor.commit();
            }
        }
    }

    public static void setLong(String key, long value) {
        if(sharedPreferences != null){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null){
            	editor.putLong(key, value);
            	editor.commit();
            }
        }
    }
    
    public static void deleteKey(String key) {
        if(sharedPreferences != null){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null){
            	editor.remove(key);
            	editor.commit();
            }
        }
    }
}
