// Stand-in for the Cauly SDK, which is not rebuilt here. There is no ad network: every request
// answers "no ad" through the listener's failure callback, posted on the main looper as the SDK
// does, and show() of an ad that never arrived shows nothing.
package com.fsn.cauly;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CaulyInterstitialAd {
    public static final int NO_FILLED_AD = 200;

    private CaulyInterstitialAdListener listener;

    public void setAdInfo(CaulyAdInfo adInfo) {}

    public void setInterstialAdListener(CaulyInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void disableBackKey() {}

    public void requestInterstitialAd(Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveInterstitialAd(CaulyInterstitialAd.this, NO_FILLED_AD, "No filled AD");
                }
            }
        });
    }

    public void show() {}

    public void cancel() {}
}
