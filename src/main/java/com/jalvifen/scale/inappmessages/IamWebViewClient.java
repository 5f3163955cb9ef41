package com.jalvifen.scale.inappmessages;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.webkit.WebViewAssetLoader;

/**
 * Answers the in-app message WebView's requests from the asset loader and reports load errors.
 */
public class IamWebViewClient extends WebViewClient {

    public interface OnErrorCallback {
        void onError(String error);
    }

    /**
     * Null when the asset folder could not be set up; requests then go to the network as usual.
     */
    @Nullable
    private final WebViewAssetLoader assetLoader;
    private final OnErrorCallback onErrorCallback;

    public IamWebViewClient(@Nullable WebViewAssetLoader assetLoader, OnErrorCallback onErrorCallback) {
        this.assetLoader = assetLoader;
        this.onErrorCallback = onErrorCallback;
    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return assetLoader == null ? null : assetLoader.shouldInterceptRequest(request.getUrl());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        onErrorCallback.onError(error.getDescription() + ", path: " + request.getUrl());
    }
}
