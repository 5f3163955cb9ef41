package com.jalvifen.scale.inappmessages;

import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.webkit.WebViewAssetLoader;

import com.jalvifen.scale.ScaleSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Serves the files of one folder to the in-app message WebView. A path that resolves outside the
 * folder is not served.
 */
public class IamPathHandler implements WebViewAssetLoader.PathHandler {

    private final File directory;

    /**
     * @throws IllegalArgumentException when the folder's canonical path cannot be resolved.
     */
    public IamPathHandler(@NonNull File directory) {
        try {
            SDKAssetHelper.getCanonicalDirPath(directory);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve the canonical path for " + directory, e);
        }
        this.directory = directory;
    }

    @Nullable
    @Override
    public WebResourceResponse handle(@NonNull String path) {
        try {
            File file = SDKAssetHelper.getCanonicalFileIfChild(directory, path);
            if (file == null) {
                return null;
            }
            return new WebResourceResponse(SDKAssetHelper.guessMimeType(path), null, new FileInputStream(file));
        } catch (IOException e) {
            ScaleSDK.logNativeError("Failed to open in-app message file: " + path, e);
            return null;
        }
    }
}
