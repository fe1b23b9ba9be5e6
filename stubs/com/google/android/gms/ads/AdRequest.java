/*
 * Local stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): the app builds a
 * plain request with no targeting, so it carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
