/*
 * One void call that takes permission names, their titles, a fallback title and a request code.
 */
package com.tencent.tmgp;

/**
 * Lets the game's scripts check runtime permissions. The result is sent to Unity's "Boot" object.
 */
public interface ICheckPermission {
    void CheckRuntimePermission(String[] permissions, String[] permissionTitles, String backupTitle, int requestCode);
}
