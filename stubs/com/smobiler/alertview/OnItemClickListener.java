/*
 * Stand-in for the OnItemClickListener of the com.smobiler.alertview dialog library, which is not
 * served by any package registry: only what SMOSmBluetoothModule calls.
 */
package com.smobiler.alertview;

public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
