/*
 * Lists the player's pets from pet_status in monster-id order. Each pet is looked up with
 * MonsterInfo for its name, nature, level and walking sprite, and the results go to
 * MonsterLogAdapter as parallel arrays, with the final flag set to true. With no pets only the
 * no-record text is shown.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class PetListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_petlist);
		loadPetList();
	}

	public void loadPetList() {
		SQLiteDatabase mDB = DbUtil.getDb("idlebrave", this);
		try {
			Cursor petCursor = mDB
					.rawQuery(
							"select * from pet_status order by monsterid ",
							null);

			System.out.println("petCursor.getCount()=" + petCursor.getCount());
			if (petCursor.getCount() != 0) {
				// The two remark texts are hidden only when at least one pet exists.
				findViewById(R.id.norecordtext).setVisibility(View.GONE);
				findViewById(R.id.remarktext1).setVisibility(View.GONE);
				findViewById(R.id.remarktext2).setVisibility(View.GONE);
				
				int[] monsterIdArr = new int[petCursor.getCount()];
				int[] enhancedLvArr = new int[petCursor.getCount()];

				String[] monsterNameArr = new String[petCursor.getCount()];
				int[] spriteArr = new int[petCursor.getCount()];
				int[] spriteIdArr = new int[petCursor.getCount()];
				int[] monsterLevelArr = new int[petCursor.getCount()];

				petCursor.moveToFirst();
				for (int i = 0; i < monsterIdArr.length; i++) { // 寵物
					monsterIdArr[i] = petCursor.getInt(0);
					enhancedLvArr[i] = petCursor.getInt(1);
					MonsterInfo temInfo = new MonsterInfo(
							petCursor.getInt(0), this);
					// Enhancement label: 0 adds no suffix, 10 shows "(MAX)", and any other level
					// shows, for example, "(+3)".
					String enhanceLevel = petCursor.getInt(1) == 10 ? "MAX"
							: "+" + petCursor.getInt(1);
					monsterNameArr[i] = temInfo.name
							+ (petCursor.getInt(1) == 0 ? "" : "("
							+ enhanceLevel + ")");

					spriteArr[i] = temInfo.nature;
					monsterLevelArr[i] = temInfo.level;

					spriteIdArr[i] = temInfo.forpet; // 行走圖用的是寵物欄位啦

					petCursor.moveToNext();
				}

				ListView listview = (ListView) findViewById(R.id.petlist);
				MonsterLogAdapter adapter = new MonsterLogAdapter(
						PetListActivity.this, monsterIdArr, enhancedLvArr,
						monsterNameArr, spriteArr, monsterLevelArr, spriteIdArr, true);
				listview.setAdapter(adapter);
			} else {
				findViewById(R.id.norecordtext).setVisibility(View.VISIBLE);
			}

			petCursor.close();

		} catch (Exception e) {
			// Any exception, including one from MonsterInfo, is printed and the list is left as it
			// was; the database is still closed below.
			e.printStackTrace();
		}

		mDB.close();
	}
}
