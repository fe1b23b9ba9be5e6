/*
 * Opens a database either from the asset-backed helper or the plain helper. Each call creates a
 * new helper, and the caller must close the returned database, as the activities do.
 */
package org.solvotro.idlebrave;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbUtil {

  public static SQLiteDatabase getDbAsset(String dbName, Context context) {
      DbAssetInterface assetDb = new DbAssetInterface(context, dbName, 1);
      SQLiteDatabase db = assetDb.getWritableDatabase();
      return db;
  }
  
  public static SQLiteDatabase getDb(String dbName, Context context) {
      DBInterface sqliteDb = new DBInterface(context, dbName);
      // getReadableDatabase normally returns a writable database, which is why callers can run
      // updates and inserts through getDb.
      SQLiteDatabase db = sqliteDb.getReadableDatabase();
      return db;
  }
}
