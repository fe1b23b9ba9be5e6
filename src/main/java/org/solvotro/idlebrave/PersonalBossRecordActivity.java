/*
 * Lists one row per boss with its name, level and total damage. The total is computed in SQL by
 * summing each boss_mission's completeunit times the completephase of its adventure_main row,
 * grouped per boss and ordered by boss id. onCreate fills three index-matched arrays and passes
 * them to PersonalBossRecordAdapter. onAttachedToWindow resizes the window to the full screen
 * width and 80 percent of the height, centred.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

public class PersonalBossRecordActivity extends Activity {
	BitmapFactory.Options options = new BitmapFactory.Options();
	int[] imgIdArr;
	String[] nameArr;
	int[] damageArr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_personalbossrecord);

		options.inScaled = false;

		SQLiteDatabase mDB = DbUtil.getDb("idlebrave", this);

		Cursor mCursor;
		// Example: two missions for one boss with completeunit 3 and 5, on adventures with
		// completephase 10 and 4, total 3×10 + 5×4 = 50.
		mCursor = mDB.rawQuery("select a.bossid,a.bossname,a.level,sum(a.completeunit*b.completephase) "
				+ "from boss_mission a,adventure_main b where a.mainid=b.id group by a.bossid,a.bossname,a.level order by bossid", null);
		if (mCursor.getCount() != 0) {
			imgIdArr = new int[mCursor.getCount()];
			nameArr = new String[mCursor.getCount()];
			damageArr = new int[mCursor.getCount()];

			mCursor.moveToFirst();
			for (int i = 0; i < mCursor.getCount(); i++) {
				// getIdentifier returns 0 when no drawable named dungeon_boss_<id> exists.
				imgIdArr[i] = this.getResources().getIdentifier(
						"dungeon_boss_" + mCursor.getInt(0), "drawable",
						this.getPackageName());
				nameArr[i] = mCursor.getString(1) + "\nLV" + mCursor.getString(2);
				damageArr[i] = mCursor.getInt(3);

				System.out.println("imgIdArr" + i + " " + imgIdArr[i]);
				System.out.println("nameArr" + i + " " + nameArr[i]);
				System.out.println("damageArr" + i + " " + damageArr[i]);
				mCursor.moveToNext();
			}
			ListView listview = (ListView) findViewById(R.id.listView1);
			PersonalBossRecordAdapter adapter = new PersonalBossRecordAdapter(
					PersonalBossRecordActivity.this, imgIdArr, nameArr,
					damageArr);
			listview.setAdapter(adapter);
		}
		// With no rows the arrays stay null and no adapter is set, so the list stays empty.
		mCursor.close();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		View decroView = window.getDecorView();
		WindowManager.LayoutParams windowManagerParams = (WindowManager.LayoutParams) decroView
				.getLayoutParams();
		windowManagerParams.gravity = Gravity.CENTER; // 设置对话框居中显示
		windowManagerParams.width = getResources().getDisplayMetrics().widthPixels
				* 1;
		// For example, a 1920-pixel-tall display gives a window height of 1536.
		windowManagerParams.height = (int) (getResources()
				.getDisplayMetrics().heightPixels * 0.8); // 设置高度
		getWindowManager().updateViewLayout(decroView, windowManagerParams);
	}
}
