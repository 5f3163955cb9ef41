package com.google.unity.ads;

/** Receives the side-by-side ad's events. Implemented on the Unity side. */
public interface UnitySideBySideAdListener {
  void onAdLoaded();

  void onAdFailedToLoad(int errorCode);

  void onAdClicked();

  void onAdImpression();

  void onPaidEvent(long valueMicros, String currencyCode, int precisionType);

  void onAdClosed();
}
