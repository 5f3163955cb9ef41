// Stand-in for Google Play services' app set id on the device: one id, made once and kept in the
// device's secure settings ("app_set_id"). Its scope is the developer's when another installed app
// shares this app's package prefix (the same developer), else the app's alone.
package com.google.android.gms.appset;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class AppSet {
    public static AppSetIdClient getClient(Context context) {
        return () -> {
            ContentResolver resolver = context.getContentResolver();
            String id;
            synchronized (AppSet.class) {
                id = Settings.Secure.getString(resolver, "app_set_id");
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    Settings.Secure.putString(resolver, "app_set_id", id);
                }
            }
            String own = context.getPackageName();
            String developer = own.substring(0, own.lastIndexOf('.') + 1);
            int scope = AppSetIdInfo.SCOPE_APP;
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                if (!info.packageName.equals(own) && info.packageName.startsWith(developer)) {
                    scope = AppSetIdInfo.SCOPE_DEVELOPER;
                }
            }
            return Task.forResult(new AppSetIdInfo(id, scope));
        };
    }
}
