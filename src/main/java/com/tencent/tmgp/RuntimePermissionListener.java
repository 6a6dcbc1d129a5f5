/*
 * Three void, no-argument callbacks; a caller learns nothing beyond which of them runs.
 */
package com.tencent.tmgp;

/**
 * Receives the one outcome of a RuntimePermissionChecker check.
 */
public interface RuntimePermissionListener {
    void onSucceed();

    void onUserRefuse();

    void onUserRefuseAndDontRemind();
}
