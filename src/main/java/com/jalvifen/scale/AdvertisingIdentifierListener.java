package com.jalvifen.scale;

/**
 * Receives the advertising identifier lookup result on the main thread. Implemented on the Unity
 * side.
 */
public interface AdvertisingIdentifierListener {
    void onAdvertisingIdentifier(boolean success, String advertisingId, boolean limitAdTracking, String error);
}
