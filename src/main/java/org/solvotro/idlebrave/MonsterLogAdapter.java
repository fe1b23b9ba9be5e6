/*
 * Adapter for monster log rows built from parallel per-monster arrays. Each row shows a name, a
 * nature label, a level and a count, plus a detail button. The constructor checks once whether
 * shop 11 is opened, and the button is hidden when that shop is closed or the monster's pet flag
 * is 0. Clicking the button opens MonsterDetailActivity with the row's data and forPet 1 or 0,
 * using startActivityForResult with request code 1. In pet mode the count fields are hidden in
 * every row.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

public class MonsterLogAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final int[] monsterIdArr;

	private final int[] monsterCountArr;

	private final String[] monsterNameArr;
	private final int[] monsterNatureArr;
	private final int[] monsterLevelArr;
	private final int[] monsterForpetArr;
	/**
	 * When true, count views are hidden and detail pages open with forPet=1.
	 */
	private final boolean forPet;
	/**
	 * Computed once in the constructor, so rows built later use this snapshot even if the shop
	 * status changes.
	 */
	private final boolean petOpened;

	public MonsterLogAdapter(Activity context, int[] monsterIdArr,
			int[] monsterCountArr, String[] monsterNameArr,
			int[] monsterNatureArr, int[] monsterLevelArr,
			int[] monsterForpetArr, boolean forPet) {
		// monsterNameArr backs the ArrayAdapter and sets the row count, so every other array must
		// be at least as long.
		super(context, R.layout.layout_monsterlog, monsterNameArr);
		this.context = context;
		this.monsterIdArr = monsterIdArr;
		this.monsterCountArr = monsterCountArr;
		this.monsterNameArr = monsterNameArr;
		this.monsterNatureArr = monsterNatureArr;
		this.monsterLevelArr = monsterLevelArr;
		this.monsterForpetArr = monsterForpetArr;
		this.forPet = forPet;

		System.out.println("new MonsterLogAdapter");
		SQLiteDatabase db = DbUtil.getDb(
				"idlebrave", context);
		Cursor petShopCursor = db
				.rawQuery("select * from SHOP_STATUS where id=11 and opened=1",
						null);
		if (petShopCursor.getCount() == 0)
			petOpened = false;
		else
			petOpened = true;
		petShopCursor.close();
		db.close();
	}

	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A row is inflated anew on every call, without reusing the passed view.
		View rowView = inflater.inflate(R.layout.layout_monsterlog, null, true);

		System.out.println("getView:" + position);

		TextView txtTitle = (TextView) rowView
				.findViewById(R.id.monsternametext);
		TextView countText = (TextView) rowView.findViewById(R.id.countvalue);
		TextView natureText = (TextView) rowView.findViewById(R.id.naturevalue);
		TextView levelText = (TextView) rowView.findViewById(R.id.levelvalue);
		Button detail = (Button) rowView.findViewById(R.id.detailbt);

		UIUtil.setViewSize_Linear(context, detail, 0.16, 0.07);

		// INVISIBLE keeps the button area's space in the row layout, unlike GONE.
		if (monsterForpetArr[position] == 0 || !petOpened)
			rowView.findViewById(R.id.buttonll).setVisibility(View.INVISIBLE);

		// Nature codes 0 to 5 map to fixed labels, and any other code gets the same label as 0.
		switch (monsterNatureArr[position]) {
		case 0:
			natureText.setText("\u7121");
			break;
		case 1:
			natureText.setText("\u706b");
			break;
		case 2:
			natureText.setText("\u6c34");
			break;
		case 3:
			natureText.setText("\u98a8");
			break;
		case 4:
			natureText.setText("\u5149");
			break;
		case 5:
			natureText.setText("\u95c7");
			break;
		default:
			natureText.setText("\u7121");
			break;
		}

		txtTitle.setText("" + monsterNameArr[position]);
		countText.setText("" + monsterCountArr[position]);
		levelText.setText(monsterLevelArr[position] + "  ");

		detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// These extras keys must match the ones MonsterDetailActivity reads in onCreate.
				Intent intent = new Intent(context, MonsterDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("monsterId", monsterIdArr[position]);
				bundle.putString("monsterName", monsterNameArr[position]);
				bundle.putInt("monsterLevel", monsterLevelArr[position]);
				bundle.putInt("monsterNature", monsterNatureArr[position]);
				bundle.putInt("monsterCount", monsterCountArr[position]);
				if (forPet) {
					bundle.putInt("forPet", 1);
					// These lookups search the host activity's views, not this row.
					context.findViewById(R.id.counttext).setVisibility(
							View.GONE);
					context.findViewById(R.id.countvalue).setVisibility(
							View.GONE);
				} else
					bundle.putInt("forPet", 0);
				intent.putExtras(bundle);
				context.startActivityForResult(intent, 1);
			}
		});

		if (forPet) {
			rowView.findViewById(R.id.counttext).setVisibility(View.GONE);
			rowView.findViewById(R.id.countvalue).setVisibility(View.GONE);
		}

		return rowView;
	}
}
