/*
 * Resolves file names inside an asset directory without letting them escape it, and guesses
 * content types from file names.
 */
package com.jalvifen.scale.inappmessages;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

public class SDKAssetHelper {
    public static String getCanonicalDirPath(@NonNull File directory) throws IOException {
        String canonicalDirPath = directory.getCanonicalPath();
        // The trailing slash keeps the prefix check exact. For parent /data/iam, child
        // ../iam2/a.html resolves to /data/iam2/a.html. That starts with /data/iam but not with
        // /data/iam/, so null is returned.
        if (!canonicalDirPath.endsWith("/")) {
            canonicalDirPath += "/";
        }
        return canonicalDirPath;
    }

    public static File getCanonicalFileIfChild(@NonNull File parentDirectory, @NonNull String childFileName)
            throws IOException {
        String parentCanonicalDirPath = getCanonicalDirPath(parentDirectory);
        File file = new File(parentDirectory, childFileName);
        String canonicalPath = file.getCanonicalPath();
        if (canonicalPath.startsWith(parentCanonicalDirPath)) {
            return new File(canonicalPath);
        }
        return null;
    }

    public static String guessMimeType(@NonNull String url) {
        String mimeType = URLConnection.guessContentTypeFromName(url);
        // Names with no known type fall back to text/plain.
        return (mimeType == null) ? "text/plain" : mimeType;
    }
}
