/*
 * Bare dialog that shows the progress layout on a transparent background, centered and sized to
 * its content. It adds no behavior of its own, so callers decide when to show and dismiss it.
 */
package com.quararel.sakonmm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.WindowManager;

import com.quararel.sakonmm.R;

public class Progress extends Dialog {

    public Progress(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DiStuff.applyWindowStyle(this, R.color.trans, Gravity.CENTER, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false, false, false);
        setContentView(R.layout.progress);
    }


}
