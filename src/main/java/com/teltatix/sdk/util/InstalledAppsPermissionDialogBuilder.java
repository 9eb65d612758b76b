/*
 * Preconfigured dialog builder that asks the user for consent to collect which apps they use on
 * the device, in Polish. The two buttons ("Allow" and "Don't allow") store true or false in the
 * installed-apps collection preference. Dismissing the dialog without pressing a button leaves the
 * stored choice as it was.
 */
package com.teltatix.sdk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teltatix.sdk.preferences.AppPreferences;

public class InstalledAppsPermissionDialogBuilder extends AlertDialog.Builder {
    private Context context;

    public InstalledAppsPermissionDialogBuilder(Context context) {
        super(context);
        this.context = context;
        // Runs after the context is stored; because the public getDefault methods are called from
        // the constructor, a subclass overriding them sees its own fields still uninitialised.
        setupButtons();
    }

    public InstalledAppsPermissionDialogBuilder(Context context, int themeResourceId) {
        super(context, themeResourceId);
        this.context = context;
        setupButtons();
    }

    /**
     * Callers can replace the text or buttons afterwards with the usual setter calls before
     * showing the dialog.
     */
    private void setupButtons() {
        this.setMessage(getDefaultMessage())
                .setPositiveButton("Pozwól", getDefaultPositiveButtonListener())
                .setNegativeButton("Nie pozwalaj", getDefaultNegativeButtonListener());
    }

    public CharSequence getDefaultMessage() {
        return "Prośba o wyrażenie zgody na zbieranie informacji jakich aplikacji używasz na tym urządzeniu. Informacja ta, w pełni anonimowa, pozwoli nam lepiej dopasowywać treści do Twoich zainteresowań i preferencji. Dziękujemy.";
    }

    public DialogInterface.OnClickListener getDefaultNegativeButtonListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener reads the builder's stored context when clicked, so the preference
                // is written through the context passed at construction.
                AppPreferences.WifiScanPreferences.setCollectingInstalledApps(context, false);
            }
        };
    }

    public DialogInterface.OnClickListener getDefaultPositiveButtonListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppPreferences.WifiScanPreferences.setCollectingInstalledApps(context, true);
            }
        };
    }

}
