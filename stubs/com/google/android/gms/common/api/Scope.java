/*
 * Local stand-in for Google Play services' Scope (com.google.android.gms.common.api.Scope):
 * a named permission scope the app asks for when it builds a client or sign-in options.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String name;

    public Scope(String name) {
        this.name = name;
    }
}
