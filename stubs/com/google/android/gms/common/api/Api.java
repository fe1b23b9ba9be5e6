/*
 * Local stand-in for Google Play services' Api (com.google.android.gms.common.api.Api):
 * a named token the app hands to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
