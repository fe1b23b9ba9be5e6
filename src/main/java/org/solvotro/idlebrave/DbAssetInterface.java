/*
 * Opens a database shipped in the app's assets via SQLiteAssetHelper, at the caller's version and
 * with the default cursor factory.
 */
package org.solvotro.idlebrave;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

class DbAssetInterface extends SQLiteAssetHelper {
	
    public DbAssetInterface(Context context,String name,int version ){	   
        super(context, name, null, version);	   
    }
}
