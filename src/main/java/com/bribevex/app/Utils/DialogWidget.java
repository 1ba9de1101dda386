/*
 * Wraps a title-less Dialog around a view the caller supplies. The dialog is not cancelable, so
 * the back key does not close it and its owner must call dismiss.
 */
package com.bribevex.app.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * 显示自定义视图的对话框
 */
public class DialogWidget {

    private final Dialog dialog;

    public DialogWidget(Activity activity, View view) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(false);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
