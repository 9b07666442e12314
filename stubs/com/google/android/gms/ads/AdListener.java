// Stand-in for Google Mobile Ads, which is an ad service and not served here: only what SoftKeyboard calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
