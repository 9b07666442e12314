// Stand-in for Google Mobile Ads, which is an ad service and not served here: only what SoftKeyboard
// calls. With no ad network, every request counts as a loaded ad, so the banner code runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Calls onAdLoaded at once, inside loadAd, unlike the library, which loads asynchronously.
     */
    public void loadAd(AdRequest request) {
        if (adListener != null) adListener.onAdLoaded();
    }

    public void destroy() {
        adListener = null;
    }
}
