package com.jalvifen.scale;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Advertising id lookup through Google Play services. b() and b_2.c() check that the Play services
 * classes are there; a(context) reads the id and the limit-ad-tracking flag.
 */
class a_2 {

    static void b() throws ClassNotFoundException {
        Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
    }

    static b_2 a(Context context) throws Exception {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        return new b_2(info.getId(), info.isLimitAdTrackingEnabled());
    }

    static class b_2 {
        private final String id;
        private final boolean limitAdTracking;

        b_2(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        static void c() throws ClassNotFoundException {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
        }

        String a() {
            return id;
        }

        boolean b() {
            return limitAdTracking;
        }
    }
}
