/*
 * Holds string constants for four Android permission names, grouped in a nested permission class.
 */
package com.tencent.tmgp.sskgame;

public final class Manifest {


    public static final class permission {
        public static final String BATTERY_STATS = "android.permission.BATTERY_STATS";
        public static final String MOUNT_UNMOUNT_FILESYSTEMS = "android.permission.MOUNT_UNMOUNT_FILESYSTEMS";
        public static final String READ_LOGS = "android.permission.READ_LOGS";
        public static final String WRITE_SETTINGS = "android.permission.WRITE_SETTINGS";
    }
}
