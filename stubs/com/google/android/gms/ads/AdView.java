// Stand-in for Google Mobile Ads' banner view (the ad service is not rebuilt here). loadAd answers
// on the main thread: a request without an ad unit id fails with ERROR_CODE_INVALID_REQUEST; any
// other loads, makes an impression and pays an estimated 1000 micros USD. A tap is an ad click.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static final int PRECISION_ESTIMATED = 1;

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (adListener != null) {
                adListener.onAdClicked();
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("Ads", "Loading ad unit " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener == null) {
                return;
            }
            if (adUnitId == null || adUnitId.isEmpty()) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST));
                return;
            }
            adListener.onAdLoaded();
            adListener.onAdImpression();
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(new AdValue(PRECISION_ESTIMATED, "USD", 1000));
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        adListener = null;
        onPaidEventListener = null;
    }
}
