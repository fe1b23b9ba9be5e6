/*
 * Loads one skill's name, base MP cost and effect lists from the asset SKILL table in the
 * constructor. The effect type and value columns are split on ";" into parallel arrays. When no
 * row has the id, the name is "" and the MP cost is 0. Both arrays are then empty, never null.
 */
package org.solvotro.idlebrave;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class SkillInfo {
	String name;
	int useMp;
	String[] effectTypeArr;
	String[] effectValueArr;
	
	public SkillInfo(int skillId, Context context){
		this.name = "";
		this.useMp = 0;
		
		
	    SQLiteDatabase myDb;
	    myDb = DbUtil.getDbAsset("idlebrave_asset",context);

	    Cursor c = myDb.rawQuery("select * from SKILL" + " where id=" + skillId, null);
	    if(c.getCount() != 0){
	    	c.moveToFirst();
	    	this.name = c.getString(1);
	    	this.useMp = c.getInt(10);
	    	// Entries with the same index form one effect; for example types "a;b" and values
	    	// "1;2" give two pairs.
	    	this.effectTypeArr = c.getString(2).split(";");
	    	this.effectValueArr = c.getString(3).split(";");
	    }else{
	    	this.name = "";
	    	this.useMp = 0;
	    	this.effectTypeArr = new String[]{};
	    	this.effectValueArr = new String[]{};
	    }

	    
	    c.close();
	    myDb.close();   
	    
	    
	    
	}
}
