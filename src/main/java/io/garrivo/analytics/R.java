package io.garrivo.analytics;

public final class R {
    private R() {
    }
}
