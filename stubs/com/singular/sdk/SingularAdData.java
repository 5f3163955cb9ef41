// Stand-in for the Singular SDK's ad revenue data: a JSON object of the ad's fields.
package com.singular.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class SingularAdData extends JSONObject {
    public SingularAdData(String adPlatform, String currency, double revenue) {
        try {
            put("ad_platform", adPlatform);
            put("ad_currency", currency);
            put("ad_revenue", revenue);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public SingularAdData withAdType(String adType) {
        return with("ad_type", adType);
    }

    public SingularAdData withNetworkName(String networkName) {
        return with("ad_network_name", networkName);
    }

    public SingularAdData withAdUnitName(String adUnitName) {
        return with("ad_unit_name", adUnitName);
    }

    public SingularAdData withPrecision(String precision) {
        return with("ad_precision", precision);
    }

    public SingularAdData withAdPlacementName(String placementName) {
        return with("ad_placement_name", placementName);
    }

    private SingularAdData with(String key, String value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
