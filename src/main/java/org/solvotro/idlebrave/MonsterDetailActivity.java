/*
 * Detail page for one monster, fed by the intent extras that MonsterLogAdapter sets. onCreate
 * fills in the image, name, level, nature and count, then the effect, painter and description from
 * the MONSTER row. It then branches on forPet. With 1 it shows the pet bonus from PET_STATUS plus
 * equip and take-off buttons. With 0 it shows, through loadPlace, the stages where the monster was
 * recorded, each with an estimated pet rate. A result with request code 1 and RESULT_OK rebuilds
 * that stage list.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class MonsterDetailActivity extends Activity {

	/**
	 * The monster fields below are copied from the launching intent's extras in onCreate.
	 */
	int monsterId;
	String monsterName;
	int monsterLevel;
	int monsterNature;
	int monsterCount;
	/**
	 * 1 selects pet mode and 0 selects place mode. Any other value runs neither branch, so those
	 * sections stay as the layout defines them.
	 */
	int forPet = 0;

	ListView placeList;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monsterdetail);

		Bundle bundle = getIntent().getExtras();
		// Needs non-null extras; there is no fallback when the intent carries none.
		monsterId = bundle.getInt("monsterId");
		monsterName = bundle.getString("monsterName");
		monsterLevel = bundle.getInt("monsterLevel");
		monsterNature = bundle.getInt("monsterNature");
		monsterCount = bundle.getInt("monsterCount");
		forPet = bundle.getInt("forPet");

		// Looks up a drawable named monster_<id>, e.g. monster_12, and gets 0 if none exists.
		int pic_id = this.getResources().getIdentifier("monster_" + monsterId,
				"drawable", this.getPackageName());

		// set ratio size for image
		UIUtil.setViewSize_Linear(this, R.id.monsterimgll, 1, 0.3);
		((ImageView) findViewById(R.id.monsterimg)).setImageResource(pic_id);

		((TextView) findViewById(R.id.monsternametext))
				.setText(String.valueOf(monsterName));
		((TextView) findViewById(R.id.lvtext))
				.setText(String.valueOf(monsterLevel));
		// Nature codes 0 to 5 map to fixed labels, and any other code gets the same label as 0.
		switch (monsterNature) {
		case 0:
			((TextView) findViewById(R.id.naturetext)).setText("\u7121");
			break;
		case 1:
			((TextView) findViewById(R.id.naturetext)).setText("\u706b");
			break;
		case 2:
			((TextView) findViewById(R.id.naturetext)).setText("\u6c34");
			break;
		case 3:
			((TextView) findViewById(R.id.naturetext)).setText("\u98a8");
			break;
		case 4:
			((TextView) findViewById(R.id.naturetext)).setText("\u5149");
			break;
		case 5:
			((TextView) findViewById(R.id.naturetext)).setText("\u95c7");
			break;
		default:
			((TextView) findViewById(R.id.naturetext)).setText("\u7121");
			break;
		}
		((TextView) findViewById(R.id.counttext))
				.setText(String.valueOf(monsterCount));

		SQLiteDatabase monsterDb = DbUtil.getDb(
				"idlebrave_asset", this);

		Cursor monsterCursor = monsterDb
				.rawQuery(
						"select effect_type,effect_value,painter,description from MONSTER where id="
								+ monsterId, null);
		if (monsterCursor.getCount() != 0) {
			monsterCursor.moveToFirst();
			String monsterEffect = CommonUtil.buildEffectString(monsterCursor.getString(0), monsterCursor.getString(1));
			// After translation, each comma followed by two spaces becomes a line break, giving
			// one effect per line.
			monsterEffect = CommonUtil.transEffect(monsterEffect);
			((TextView) findViewById(R.id.effecttext))
					.setText(monsterEffect.replace(",  ", "\n"));

			((TextView) findViewById(R.id.descriptiontext))
					.setText(monsterCursor.getString(3));
			((TextView) findViewById(R.id.paintertext))
					.setText(monsterCursor.getString(2));

			// The painter row is hidden when the painter text is empty.
			if(((TextView) findViewById(R.id.paintertext))
					.getText().toString().equals(""))
				findViewById(R.id.painterll).setVisibility(View.GONE);
		}
		monsterCursor.close();
		monsterDb.close();

		if (forPet == 1) {
			SQLiteDatabase db = DbUtil.getDb("idlebrave",
					this);
			Cursor cursor = db
					.rawQuery(
							"select * from PET_STATUS where monsterid="
									+ monsterId + " order by monsterid ", null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				// Column 1 is the pet level: 10 shows (x2), and any other level n shows (x1.n),
				// e.g. 3 gives (x1.3).
				if (cursor.getInt(1) == 10)
					((TextView) findViewById(R.id.leveltext)).setText("(x2)");
				else
					((TextView) findViewById(R.id.leveltext)).setText("(x1."
							+ cursor.getInt(1) + ")");
			}
			cursor.close();

			// In pet mode the buttons are shown and the time and place sections are hidden.
			findViewById(R.id.buttonll).setVisibility(View.VISIBLE);
			findViewById(R.id.timell).setVisibility(View.GONE);
			findViewById(R.id.placell).setVisibility(View.GONE);

			UIUtil.setViewSize_Linear(this, R.id.equipbt, 0.4, 0.07);
			UIUtil.setViewSize_Linear(this, R.id.takeoffbt, 0.4, 0.07);

			((Button) findViewById(R.id.equipbt))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Each click opens its own connection, because db is closed at the end
							// of onCreate.
							SQLiteDatabase petDb = DbUtil.getDb(
									"idlebrave", MonsterDetailActivity.this);
							System.out
									.println("update PET_STATUS set equiped=1 where monsterid="
											+ monsterId);
							// Every row is cleared first, so after this click only this monster's
							// row has equiped=1.
							petDb.execSQL("update PET_STATUS set equiped=0");
							petDb.execSQL("update PET_STATUS set equiped=1 where monsterid="
									+ monsterId);
							petDb.close();

							findViewById(R.id.takeoffbt).setVisibility(
									View.VISIBLE);
						}
					});

			((Button) findViewById(R.id.takeoffbt))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							SQLiteDatabase petDb = DbUtil.getDb(
									"idlebrave", MonsterDetailActivity.this);
							System.out
									.println("update PET_STATUS set equiped=0 where monsterid="
											+ monsterId);
							// Only this monster's flag is cleared, and other rows are left as they
							// are.
							petDb.execSQL("update PET_STATUS set equiped=0 where monsterid="
									+ monsterId);
							petDb.close();

							findViewById(R.id.takeoffbt).setVisibility(
									View.GONE);
						}
					});

			// The starting visibility of the take-off button reflects whether this monster is
			// already equipped.
			Cursor cursor_petMonster = db
					.rawQuery(
							"select * from PET_STATUS where equiped=1 and monsterid="
									+ monsterId, null);
			if (cursor_petMonster.getCount() != 0) {
				findViewById(R.id.takeoffbt).setVisibility(View.VISIBLE);
			} else
				findViewById(R.id.takeoffbt).setVisibility(View.GONE);
			cursor_petMonster.close();
			db.close();
		} else if (forPet == 0) {
			findViewById(R.id.buttonll).setVisibility(View.GONE);
			findViewById(R.id.placell).setVisibility(View.VISIBLE);

			loadPlace();
		}
	}

	/**
	 * Builds the stage list for this monster from its adventure records, skipping map values that
	 * match the LIKE pattern '%_n'. Each stage gets a rate: this monster's share of the stage's
	 * cumulative STAGE_MONSTER thresholds, times STAGE_SUB.petrate. Both databases stay open for
	 * the whole method.
	 */
	public void loadPlace() {
		SQLiteDatabase advDb = DbUtil.getDb(
				"idlebrave", this);
		SQLiteDatabase assetDb = DbUtil.getDb(
				"idlebrave_asset", this);

		Cursor logCursor = advDb
				.rawQuery(
						"select distinct(C.map) from ADVENTURE_RECORD A,ADVENTURE_SUB B,ADVENTURE_MAIN C where type='monster' and typeid="
								+ monsterId
								+ " and A.subid=B.id and B.mainid=C.id  and (C.map not like ('%_n'))",
						null);
		if (logCursor.getCount() != 0) {
			int[] stageId = new int[logCursor.getCount()];
			String[] name = new String[logCursor.getCount()];
			double[] rate = new double[logCursor.getCount()];

			logCursor.moveToFirst();
			// i and j always move together: i indexes the arrays and j bounds the loop by the row
			// count.
			for (int i = 0, j = 0; j < logCursor.getCount(); i++, j++) {
				System.out.println("stage=" + logCursor.getInt(0));
				stageId[i] = logCursor.getInt(0);

				Cursor stageCursor = assetDb
						.rawQuery(
								"select name,petrate from STAGE_SUB where id=" + logCursor.getInt(0),
								null);
				// A stage with no STAGE_SUB row keeps a null name and a petrate factor of 0.
				double totalRate = 0;
				if (stageCursor.getCount() != 0) {
					stageCursor.moveToFirst();
					name[i] = stageCursor.getString(0);
					totalRate = stageCursor.getDouble(1);
				}
				stageCursor.close();

				System.out
						.println("select * from STAGE_MONSTER where stageid="
								+ logCursor.getInt(0) + " order by rare");
				Cursor rateCursor = assetDb.rawQuery(
						"select * from STAGE_MONSTER where stageid="
								+ logCursor.getInt(0) + " order by rare", null);
				// Ordered by rare, column 3 holds cumulative thresholds and column 2 the monster
				// id. sub is this monster's step over the previous threshold, and max is the last
				// threshold. Example: thresholds 30, 80, 100 with this monster on the second row
				// give sub=50 and max=100.
				double max = 0;
				double sub = 0;
				if (rateCursor.getCount() != 0) {
					rateCursor.moveToFirst();
					for (int k = 0, last = 0; k < rateCursor.getCount(); k++) {

						if (rateCursor.getInt(2) == monsterId) {
							sub = rateCursor.getInt(3) - last;
							System.out.println("sub="
									+ (rateCursor.getInt(3) - last));
						}
						if (k == rateCursor.getCount() - 1)
							max = rateCursor.getInt(3);
						last = rateCursor.getInt(3);

						rateCursor.moveToNext();
					}
				}
				// Continuing the example with petrate 0.2, the rate is 50/100 × 0.2 = 0.1.
				rate[i] = sub / max * totalRate;
				rateCursor.close();

				logCursor.moveToNext();
			}

			// whether the places in the list can be opened
			Cursor haveNotOpenBossStage = advDb.rawQuery(
					"select * from ADVENTURE_MAIN where received=0", null);
			// canOpenPlace is true only when three checks all pass: no ADVENTURE_MAIN row has
			// received=0, no SKILL row has learned in 2, 12 or 112, and OTHER_ATTRIBUTE_2 id 3 has
			// value 0. Any failing check makes it false.
			boolean canOpenPlace;
			if (haveNotOpenBossStage.getCount() == 0)
				canOpenPlace = true;
			else
				canOpenPlace = false;
			Cursor canOpenPlaceCursor = advDb
					.rawQuery(
							"select * from SKILL where learned in (2,12,112)",
							null);
			if (canOpenPlaceCursor.getCount() != 0)
				canOpenPlace = false;
			canOpenPlaceCursor.close();
			Cursor cursor = advDb
					.rawQuery(
							"select * from OTHER_ATTRIBUTE_2 where id=3 and value=0",
							null);
			if (cursor.getCount() == 0)
				canOpenPlace = false;
			cursor.close();

			haveNotOpenBossStage.close();

			placeList = (ListView) findViewById(R.id.placelist);
			MonsterPlaceAdapter listAdapter = new MonsterPlaceAdapter(this,
					name, rate, stageId, canOpenPlace);
			placeList.setAdapter(listAdapter);
		}
		logCursor.close();

		advDb.close();
		assetDb.close();
	}

	/**
	 * Rebuilds the stage list when a child activity started with request code 1 returns RESULT_OK.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
			loadPlace();
	}

	public void loadData(){
	}
}
