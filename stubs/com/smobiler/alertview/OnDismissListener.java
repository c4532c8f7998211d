/*
 * Stand-in for the OnDismissListener of the com.smobiler.alertview dialog library, which is not
 * served by any package registry: only what SMOSmBluetoothModule calls.
 */
package com.smobiler.alertview;

public interface OnDismissListener {
    void onDismiss(Object o);
}
