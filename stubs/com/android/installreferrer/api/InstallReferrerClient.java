// Stand-in for the Play Store's install referrer service (the store is not rebuilt here). The store
// side is the static STORE: the answer it gives to a connection and the referrer and click time it
// holds for this install (by default organic: no click); the install began at the first install.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class InstallReferrerClient {
    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }

    public static final class Store {
        public int response = InstallReferrerResponse.OK;
        public String referrer = "utm_source=google-play&utm_medium=organic";
        public long clickSeconds;
    }

    public static final Store STORE = new Store();

    private final Context context;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(STORE.response);
    }

    public ReferrerDetails getInstallReferrer() throws PackageManager.NameNotFoundException {
        long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        return new ReferrerDetails(STORE.referrer, STORE.clickSeconds, installed);
    }

    public void endConnection() {
    }

    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }
}
