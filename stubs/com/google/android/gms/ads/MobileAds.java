// Stand-in for Google Mobile Ads, which is an ad service and not served here: only what SoftKeyboard calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Empty body here; the library initializes its SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
