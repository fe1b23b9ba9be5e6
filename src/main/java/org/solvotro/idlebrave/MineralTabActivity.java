/*
 * Lists the player's minerals whose stored amount is nonzero. loadItem reads id and amount rows
 * from the "idlebrave" database in id order. For each id it looks up the name and icon name in the
 * "idlebrave_asset" database. The results go as parallel arrays into an ItemListAdapter tagged
 * "mineral". A header text shows one of two fixed messages depending on whether any row came back,
 * and an optional "pressed" extra from the launching intent is passed through to the adapter, or
 * -1 when absent.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

public class MineralTabActivity extends Activity {

	public MineralTabActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mineraltab);

		loadItem();
	}

	public void loadItem() {
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		// Any exception thrown in this block is printed and swallowed, and the list then keeps no
		// adapter.
		try {
			Cursor cursor = db.rawQuery("select * from MINERAL_STATUS where amount!=0 order by id", null);

			if (cursor.getCount() == 0)
				((TextView) findViewById(R.id.msgtext))
						.setText("\u6c92\u6709\u7d20\u6750");
			else
				((TextView) findViewById(R.id.msgtext))
						.setText("\u7d20\u6750\u6e05\u55ae");

			// Four parallel arrays share one index per cursor row. Column 0 is read as the id and
			// column 1 as the amount, so this relies on the column order of MINERAL_STATUS.
			Integer[] items = new Integer[cursor.getCount()];
			String[] name = new String[cursor.getCount()];
			Integer[] icon = new Integer[cursor.getCount()];
			String[] effectArr = new String[cursor.getCount()];
			cursor.moveToFirst();
			for (int i = 0; i < name.length; i++) {
				int id = cursor.getInt(0);
				items[i] = cursor.getInt(0);
				effectArr[i] = "\u6578\u91cf:" + cursor.getInt(1);
				// The asset database is opened and closed once per row, to fetch the name and icon
				// name for this id.
				SQLiteDatabase cardDb = DbUtil.getDbAsset("idlebrave_asset", this);
				System.out.println("select name,icon from MINERAL where id="
						+ id);
				Cursor cardCursor = cardDb
						.rawQuery("select name,icon from MINERAL where id="
								+ id, null);
				cardCursor.moveToFirst();
				name[i] = cardCursor.getString(0);
				System.out.println(id + "->" + name[i]);
				// The icon column holds a drawable resource name, which getIdentifier turns into a
				// resource id, or 0 if no such drawable exists.
				icon[i] = getResources().getIdentifier(cardCursor.getString(1),
						"drawable", getPackageName());
				cardCursor.close();
				cardDb.close();

				cursor.moveToNext();
			}
			cursor.close();
			db.close();
			ListView listView = (ListView) findViewById(R.id.itemlist);

			int pressed = -1;
			try {
				// getExtras() is null when the intent has no extras, and the empty catch then
				// leaves pressed at -1.
				pressed = getIntent().getExtras().getInt("pressed");
			} catch (Exception e) {
			}

			ItemListAdapter listAdapter = new ItemListAdapter(this, items, name,
					icon, effectArr, "mineral", pressed);
			listView.setAdapter(listAdapter);
			UIUtil.setViewSize_Linear(this, R.id.itemlist, 0.9, 0.75);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.item_tab, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
