/*
 * Loads a monster's name and its effect lists from the asset monster table by id. Columns 6 and 7
 * hold semicolon-separated lists that are split into parallel arrays, so "a;b" becomes two
 * entries. An unknown id gives an empty name and empty arrays.
 */
package org.solvotro.idlebrave;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class PetInfo {

	String name;
	String[] effectTypeArr;
	String[] effectValueArr;
	int useMp;

	public PetInfo(int monsterId, Context nowContext) {
		SQLiteDatabase dbAsset = DbUtil.getDbAsset(
				"idlebrave_asset", nowContext);

		Cursor c = dbAsset.rawQuery("select * from monster where id = "
				+ monsterId, null);

		if (c.getCount() != 0) {
			c.moveToFirst();
			name = c.getString(1);
			effectTypeArr = c.getString(6).split(";");
			effectValueArr = c.getString(7).split(";");
		} else { // 錯誤
			name = "";
			useMp = 0;
			effectTypeArr = new String[0];
			effectValueArr = new String[0];
		}
		c.close();
		dbAsset.close();
	}
}
