// Stand-in for appcompat's AlertDialog (served only as an AAR): the platform AlertDialog and its
// builder, which have the same calls.
package android.support.v7.app;

import android.content.Context;

/**
 * Unlike appcompat's, this is a subclass of the platform AlertDialog.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
