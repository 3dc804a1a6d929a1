// Stand-in for Google Play's licence service helper. It stands in for a licence server and so
// always refuses: checkLicense answers dontAllow with a PendingIntent to the app's page in the
// store, and showPaywall sends it. No key, setting or start makes it allow.
package com.google.licensingservicehelper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

public class LicensingServiceHelper {
    private final Context context;

    public LicensingServiceHelper(Context context, String publicKey) {
        this.context = context;
    }

    public void checkLicense(LicensingServiceCallback callback) {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        callback.dontAllow(PendingIntent.getActivity(context, 0, store, PendingIntent.FLAG_IMMUTABLE));
    }

    public void showPaywall(PendingIntent paywallIntent) throws IntentSender.SendIntentException {
        context.startIntentSender(paywallIntent.getIntentSender(), null, 0, 0, 0);
    }

    public void onDestroy() {
    }
}
