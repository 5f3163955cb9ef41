// Stand-in for Firebase Remote Config's CustomSignals: the typed signal values, by key.
package com.google.firebase.remoteconfig;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomSignals {
    final Map<String, Object> values;

    private CustomSignals(Map<String, Object> values) {
        this.values = values;
    }

    public static final class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder put(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder put(String key, long value) {
            values.put(key, value);
            return this;
        }

        public Builder put(String key, double value) {
            values.put(key, value);
            return this;
        }

        public CustomSignals build() {
            return new CustomSignals(new LinkedHashMap<>(values));
        }
    }
}
