// Stand-in for Google Play services' advertising id on the device: the id is made once and kept in
// the device's secure settings ("advertising_id"), and limit-ad-tracking is the device's
// "limit_ad_tracking" setting.
package com.google.android.gms.ads.identifier;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        ContentResolver resolver = context.getContentResolver();
        synchronized (AdvertisingIdClient.class) {
            String id = Settings.Secure.getString(resolver, "advertising_id");
            if (id == null) {
                id = UUID.randomUUID().toString();
                Settings.Secure.putString(resolver, "advertising_id", id);
            }
            return new Info(id, Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0);
        }
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
