/*
 * Stores the running application in a static field, initializes the Mobile Ads SDK at startup, and
 * holds one GoogleApiClient that other code sets and reads. getInstance returns null until
 * onCreate has run.
 */
package org.solvotro.idlebrave;

import android.support.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.GoogleApiClient;

public class ExtendedApplication extends MultiDexApplication{
	private static ExtendedApplication mInstance;
	private GoogleApiClient mGoogleApiClient;
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
	}
	public void setClient(GoogleApiClient client) {
		mGoogleApiClient = client;
	}
	public GoogleApiClient getClient() {
		return mGoogleApiClient;
	}
	public static ExtendedApplication getInstance(){
        return mInstance;
    } 
}
