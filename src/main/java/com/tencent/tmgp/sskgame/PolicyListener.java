/*
 * Callback that PolicyChecker invokes once agreement is given or already stored.
 */
package com.tencent.tmgp.sskgame;

interface PolicyListener {
    void OnComplete();
}
