/*
 * Applies one shared window setup to a dialog: background resource, gravity, size and dim level,
 * plus whether back or an outside touch can cancel it.
 */
package com.quararel.sakonmm.dialogs;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

public class DiStuff {
    // Shared window setup for the app's dialogs: background, gravity, size, dimming and cancel behaviour.
    static void applyWindowStyle(Dialog dialog, int background, int gravity, int width,
                                 int height, boolean dim, boolean cancelable, boolean cancelableOnTouch ) {
        Window window = dialog.getWindow();
        window.setGravity(gravity);
        window.setBackgroundDrawableResource(background);
        window.setLayout(width, height);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The dim flag is always added; passing false only sets its amount to 0, so nothing
        // visibly darkens.
        window.setDimAmount(dim ? 0.8f : 0.0f);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelableOnTouch);
    }
}
