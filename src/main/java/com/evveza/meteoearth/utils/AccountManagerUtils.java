/*
 * Stores and reads one preference flag recording that the user accepted sending personal data, and
 * shows the modal dialog that asks for it. showPrivacyDialog builds the dialog from a layout, puts
 * the app name into the rationale text, wires a privacy-policy button and reports the choice
 * through AccountCallback. Pressing OK writes the flag before the callback runs, so hasAgreed
 * reads true afterwards whenever the preferences editor was available.
 */
package com.evveza.meteoearth.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evveza.meteoearth.utils.talnelio.TalneLioUtils;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;

public class AccountManagerUtils
{
    public interface AccountCallback
    {
        void onAgree();
        void onCancel();
    }

    /**
     * Returns false both when the default preferences are unavailable and when the flag was never
     * written.
     */
    public static boolean hasAgreed()
    {
        SharedPreferences prefs = MeteoEarthApplication.getDefaultPrefs();
        return prefs != null ? prefs.getBoolean("com.mg.android.user.has.agree.sending.personal.data", false) : false;
    }

    public static void showPrivacyDialog(final Activity activity, final AccountCallback callback)
    {
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // The flag is committed before onAgree runs, so a callback that calls hasAgreed
                // sees true; with no editor, onAgree still runs but nothing is stored.
                SharedPreferences.Editor editor = MeteoEarthApplication.getPrefsEditor();
                if(editor != null)
                {
                    editor.putBoolean("com.mg.android.user.has.agree.sending.personal.data", true);
                    editor.commit();
                }

                dialog.dismiss();
                callback.onAgree();
            }
        };

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                callback.onCancel();
            }
        };


        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View view = inflater.inflate(R.layout.permission_description, null);
        TextView text = (TextView) view.findViewById(R.id.description);
        if(text != null)
        {
            // The app name is passed as the format argument of the rationale string.
            text.setText(String.format(activity.getString(R.string.permission_rationale_account), activity.getString(R.string.app_name)));
        }

        Button link = (Button) view.findViewById(R.id.link);
        if(link != null)
        {
            link.setText(activity.getString(R.string.for_more_information_see));
            link.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Hands the policy title and privacy URL to WhatsNewTools.show; this click
                    // does not dismiss the dialog.
                    WhatsNewTools.show(activity, activity.getString(R.string.private_policy), TalneLioUtils.getPrivacyUrl());
                }
            });
            link.setVisibility(View.VISIBLE);
        }

        // Not cancelable, so back presses and outside taps do nothing and only the two buttons
        // close it, each reporting exactly one of onAgree or onCancel.
        new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(activity.getString(android.R.string.ok), ok)
                .setNegativeButton(activity.getString(android.R.string.cancel), cancel)
                .setCancelable(false)
                .create()
                .show();
    }


}
