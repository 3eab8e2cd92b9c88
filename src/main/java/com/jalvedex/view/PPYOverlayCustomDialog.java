/*
 * Builds an AlertDialog whose window type lets it appear above other apps, so code without an
 * Activity, such as a service, can show it. The Builder creates the dialog immediately and each
 * setter writes straight into it. As a result, create returns that same instance, and calling it
 * twice yields one dialog, not two.
 */
package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;

/**
 * An alert dialog that a service can show over other apps.
 */
public class PPYOverlayCustomDialog extends AlertDialog {

    public interface OnClickListener {
        void onClick(PPYOverlayCustomDialog dialog, int which);
    }

    protected PPYOverlayCustomDialog(Context context) {
        super(context);
        // The window type is set before any show; at run time TYPE_APPLICATION_OVERLAY also needs
        // the overlay permission.
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
    }

    public static class Builder {

        private final PPYOverlayCustomDialog dialog;

        public Builder(Context context) {
            dialog = new PPYOverlayCustomDialog(context);
        }

        public Builder setTitle(String title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setIcon(Drawable icon) {
            dialog.setIcon(icon);
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, text, listener);
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, text, listener);
        }

        private Builder setButton(int which, String text, final OnClickListener listener) {
            // The wrapper hands the listener this custom dialog instead of the platform
            // DialogInterface. The click also dismisses the dialog, as AlertDialog buttons do by
            // default.
            dialog.setButton(which, text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    listener.onClick(dialog, w);
                }
            });
            return this;
        }

        public PPYOverlayCustomDialog create() {
            return dialog;
        }
    }
}
