/*
 * A single callback that takes no arguments and returns nothing.
 */
package com.tencent.tmgp;

/**
 * Called once the phone-state notice and request are done, or were not needed.
 */
public interface PermissionListener {
    void onComplete();
}
