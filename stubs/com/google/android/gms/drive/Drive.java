/*
 * Local stand-in for Google Play services' Drive (com.google.android.gms.drive):
 * the API and app-folder scope tokens the app adds to its client and sign-in options.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_APPFOLDER = new Scope("drive.appfolder");

    private Drive() {
    }
}
