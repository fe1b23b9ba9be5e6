/*
 * Lists each monster type found in the adventure records, with how many records it has. loadLog
 * groups ADVENTURE_RECORD rows of type 'monster' by typeid and fetches each type's name, nature,
 * level and pet flag through MonsterInfo. These go as parallel arrays to MonsterLogAdapter in
 * non-pet mode. When there are no records, a message is shown instead of filling the list.
 * translateAttribute is a separate lookup helper.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class MonsterCountActivity extends Activity {

	public MonsterCountActivity() {
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monstercount);

		// get ratio for element layout
		UIUtil.setViewBounds(this, R.id.background_desk, 0, 0, 1, 1);

		loadLog();
	}

	public void loadLog() {
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);

		try {
			Cursor cursor = db
					.rawQuery(
							"select typeid,count(typeid) from ADVENTURE_RECORD where type='monster' group by typeid order by level",
							null);
			// With no rows, only the message is shown and the list gets no adapter.
			if (cursor.getCount() == 0)
				findViewById(R.id.norecordtext).setVisibility(View.VISIBLE);
			else {
				findViewById(R.id.norecordtext).setVisibility(View.GONE);

				int[] monsterId = new int[cursor.getCount()];
				int[] monsterCount = new int[cursor.getCount()];
				String[] monsterName = new String[cursor.getCount()];
				int[] monsterNature = new int[cursor.getCount()];
				int[] monsterLevel = new int[cursor.getCount()];
				int[] monsterForpet = new int[cursor.getCount()];

				cursor.moveToFirst();
				// Column 0 is the typeid and column 1 its record count. Each MonsterInfo opens and
				// closes the asset database once.
				for (int i = 0; i < monsterId.length; i++) {
					monsterId[i] = cursor.getInt(0);
					monsterCount[i] = cursor.getInt(1);
					MonsterInfo monsterInfo = new MonsterInfo(cursor.getInt(0),
							this);
					monsterName[i] = monsterInfo.name;
					monsterNature[i] = monsterInfo.nature;
					monsterLevel[i] = monsterInfo.level;
					monsterForpet[i] = monsterInfo.forpet;

					cursor.moveToNext();
				}
				ListView logList = (ListView) findViewById(R.id.loglist);
				// Passing false keeps the count columns visible and makes detail pages open with
				// forPet=0.
				MonsterLogAdapter listAdapter = new MonsterLogAdapter(this,
						monsterId, monsterCount, monsterName, monsterNature,
						monsterLevel, monsterForpet, false);
				logList.setAdapter(listAdapter);

			}

			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns column 1 of the row with the given id in the named asset table, or "" when no row
	 * matches. The table parameter is reused to hold the result, and its value is concatenated
	 * straight into the SQL.
	 */
	public String translateAttribute(String table, int attr_id) {
		SQLiteDatabase db = DbUtil.getDbAsset("idlebrave_asset", this);
		Cursor cursor = db.rawQuery("select * from " + table + " where id="
				+ attr_id, null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			table = cursor.getString(1);
			cursor.close();
			db.close();
			return table;
		} else {
			cursor.close();
			db.close();
			return "";
		}
	}
}
