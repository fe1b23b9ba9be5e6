/*
 * Opens a local SQLite file by name through SQLiteOpenHelper at version 1 unless a version is
 * given. onCreate and onUpgrade do nothing, so a newly created file has no tables. A version
 * change runs no migration.
 */
package org.solvotro.idlebrave;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBInterface extends SQLiteOpenHelper {
    
    private static final int VERSION=1;

    public DBInterface(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
        super(context, name, factory, version);
	}

    public DBInterface(Context context, String name){
        this(context, name, null, VERSION);
    }

    public DBInterface(Context context, String name,int version ){
        this(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
    
    public synchronized void close() {
        super.close();
    }
}
