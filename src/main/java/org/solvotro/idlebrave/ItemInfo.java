/*
 * Loads one ITEM row by id from the asset database: column 1 as the name, columns 3 and 4 split on
 * ";" into effect types and values paired by index. An unknown id gives an empty name and empty
 * arrays.
 */
package org.solvotro.idlebrave;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class ItemInfo{
	
	String name;
	String[] effectTypeArr;
	String[] effectValueArr;
	
	public ItemInfo(int id,Context context){
		SQLiteDatabase db=DbUtil.getDbAsset("idlebrave_asset",context);
		Cursor cursor=db.rawQuery("select * from ITEM where id="+id,null);
		if (cursor.getCount()!=0){
			cursor.moveToFirst();
			this.name=cursor.getString(1);
			this.effectTypeArr=cursor.getString(3).split(";");
			this.effectValueArr=cursor.getString(4).split(";");
		}else{
			this.name="";
			this.effectTypeArr=new String[0];
			this.effectValueArr=new String[0];
		}
		cursor.close();
		db.close();
	}
}
