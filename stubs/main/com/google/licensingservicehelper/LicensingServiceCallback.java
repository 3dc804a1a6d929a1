// Stand-in for Google Play's licence service helper: the callback that a licence check answers.
package com.google.licensingservicehelper;

import android.app.PendingIntent;

public interface LicensingServiceCallback {
    void allow(String payload);

    void dontAllow(PendingIntent paywallIntent);

    void applicationError(String errorMessage);
}
