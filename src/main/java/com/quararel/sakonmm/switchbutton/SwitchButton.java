/*
 * Extends the platform Switch only to change the listener type: setOnCheckedChangeListener wraps
 * the caller's listener in a platform one, so callbacks arrive with a SwitchButton argument rather
 * than a CompoundButton.
 */
package com.quararel.sakonmm.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * On/off switch that a tap toggles. Its listener is told the SwitchButton itself.
 */
public class SwitchButton extends Switch {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overloads rather than overrides the inherited setter, since the parameter type differs; the
     * platform keeps one listener, so each call replaces the previous wrapper.
     */
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // SwitchButton.this is the same view the platform passes as buttonView, already
                // typed as SwitchButton.
                listener.onCheckedChanged(SwitchButton.this, isChecked);
            }
        });
    }
}
