/*
 * Stand-in for the AlertView of the com.smobiler.alertview dialog library, which is not served by
 * any package registry: only what SMOSmBluetoothModule calls, on a plain Android AlertDialog. It
 * shows the title, the message and the "others" items; tapping an item calls onItemClick with its
 * position and dismisses; every dismiss calls onDismiss.
 */
package com.smobiler.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

public class AlertView {
    public enum Style {
        Alert
    }

    private final AlertDialog dialog;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener onItemClickListener) {
        TextView header = new TextView(context);
        header.setText(msg == null ? title : title + "\n" + msg);
        header.setPadding(48, 32, 48, 16);
        dialog = new AlertDialog.Builder(context)
                .setCustomTitle(header)
                .setItems(others, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(AlertView.this, which);
                        }
                    }
                })
                .create();
    }

    public AlertView setCancelable(boolean isCancelable) {
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(isCancelable);
        return this;
    }

    public AlertView setOnDismissListener(final OnDismissListener onDismissListener) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                onDismissListener.onDismiss(AlertView.this);
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}
