package com.quararel.sakonmm.spinkitlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Small spinning loader shown while a chat message is "typed". It spins for as long as it is
 * visible; callers only show and hide it.
 */
public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleSmall);
        setIndeterminate(true);
    }
}
