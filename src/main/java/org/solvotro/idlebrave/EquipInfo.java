/*
 * Loads one equipment row by ID from the asset database into a name, a type and two effect arrays,
 * falling back to empty values when the ID has no row.
 */
package org.solvotro.idlebrave;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class EquipInfo {
	String name;
	String[] effectTypeArr;
	String[] effectValueArr;
	String type;
	
	public EquipInfo(int equipId, Context context) {
		SQLiteDatabase dbasset = DbUtil.getDbAsset("idlebrave_asset", context);
		Cursor cur = dbasset.rawQuery("select * from " + "EQUIP where id=" + equipId, null);
		if (cur.getCount() != 0) {
			cur.moveToFirst();
			name = cur.getString(1);
			// Effect types and values are split at semicolons, so a stored a;b becomes two
			// elements.
			effectTypeArr = cur.getString(3).split(";");
			effectValueArr = cur.getString(4).split(";");
			type = cur.getString(6);
		} else {
			// These are empty values rather than null, so callers can read the fields and array
			// lengths without null checks.
			name = "";
			effectTypeArr = new String[0];
			effectValueArr = new String[0];
			type = "";
		}
		cur.close();
		dbasset.close();
	}
}
