/*
 * Loads one MONSTER row by id from the asset database, reading columns 0 to 5 by position as id,
 * name, exp, level, nature and pet flag. If no row matches, the numbers stay 0 and the name stays
 * null.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class MonsterInfo {
	int id;
	String name;
	int exp;
	int level;
	int nature;
	int forpet;

	public MonsterInfo(int mID, Activity context) {
		SQLiteDatabase db = DbUtil.getDbAsset("idlebrave_asset", context);
		Cursor cursor = db.rawQuery("select * from MONSTER where id=" + mID,
				null);
		if (cursor.getCount() == 0) {
			cursor.close();
			db.close();
		} else {
			cursor.moveToFirst();
			id = cursor.getInt(0);
			name = cursor.getString(1);
			exp = cursor.getInt(2);
			level = cursor.getInt(3);
			nature = cursor.getInt(4);
			forpet = cursor.getInt(5);

			cursor.close();
			db.close();
		}
	}
}
