/*
 * A SwitchPreference whose notifyChanged override does nothing, so a change of state never
 * triggers the superclass's change notification. All three constructors just pass their arguments
 * to SwitchPreference.
 */
package com.evveza.meteoearth.preferences;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class SilentSwitchPreference extends SwitchPreference {

    public SilentSwitchPreference(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    public SilentSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SilentSwitchPreference(Context context) {
        super(context);
    }

    @Override
    protected void notifyChanged() {
        // don't notify that you've changed, this keeps the data sources from being refreshed.
    }
}
