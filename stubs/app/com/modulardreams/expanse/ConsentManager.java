package com.modulardreams.expanse;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the ad consent service, which is not rebuilt here. Privacy options are always
 * required, and the privacy options form is a plain dialog.
 */
public class ConsentManager {

    public boolean isPrivacyOptionsRequired() {
        return true;
    }

    public void showPrivacyOptionsForm(Activity activity) {
        new AlertDialog.Builder(activity)
            .setTitle("Privacy options")
            .setMessage("No ads are served in this build, so no consent is stored.")
            .setPositiveButton("OK", null)
            .show();
    }
}
