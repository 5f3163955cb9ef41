// Stand-in for the Singular SDK's configuration: keys, the open URI and the device attribution
// handler, which the attribution service calls.
package com.singular.sdk;

import android.net.Uri;

public class SingularConfig {
    final String apiKey;
    Uri openUri;
    public SingularDeviceAttributionHandler deviceAttributionHandler;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
    }

    public SingularConfig withOpenURI(Uri openUri) {
        this.openUri = openUri;
        return this;
    }

    public SingularConfig withSingularDeviceAttribution(SingularDeviceAttributionHandler handler) {
        this.deviceAttributionHandler = handler;
        return this;
    }
}
