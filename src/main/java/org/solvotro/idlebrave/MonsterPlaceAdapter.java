/*
 * Builds one list row per place, showing its name and its rate as a percentage, and wires a go
 * button that checks the local MAP_STATUS table before it starts PrepareActivity for that place.
 * Each row reads the three parallel arrays at the same position, and the button's result returns
 * to the owning MonsterDetailActivity.
 */
package org.solvotro.idlebrave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

public class MonsterPlaceAdapter extends ArrayAdapter<String> {
	private final MonsterDetailActivity context;
	/**
	 * Read by row position together with rateArr and placeIdArr. Its length sets the row count, so
	 * the other two arrays must be at least as long.
	 */
	private final String[] placeNameArr;
	private final double[] rateArr;
	private final int[] placeIdArr;
	/**
	 * When true, each row's go button is made visible and resized. When false, its visibility is
	 * left as the layout sets it, but the click handler is still attached.
	 */
	private boolean showBt;
	DecimalFormat sdf;

	public MonsterPlaceAdapter(MonsterDetailActivity context,
			String[] placeNameArr, double[] rateArr, int[] placeIdArr,
			boolean showBt) {
		super(context, R.layout.layout_monsterplace, placeNameArr);
		this.context = context;
		this.placeNameArr = placeNameArr;
		this.rateArr = rateArr;
		this.placeIdArr = placeIdArr;
		this.showBt = showBt;
		System.out.println("new MonsterPlaceAdapter");
		sdf = new DecimalFormat("##.##");
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater
				.inflate(R.layout.layout_monsterplace, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.placenametext);
		txtTitle.setText(placeNameArr[position]);
		txtTitle = (TextView) rowView.findViewById(R.id.ratetext);
		// The format keeps up to two decimals and drops trailing zeros, e.g. a rate of 0.5 becomes
		// 100.0*0.5 = 50 and shows as "50".
		txtTitle.setText(sdf.format(100.0 * rateArr[position]));
		if (showBt) {
			rowView.findViewById(R.id.gobt).setVisibility(View.VISIBLE);
			UIUtil.setViewSize_Linear(context,
					rowView.findViewById(R.id.gobt), 0.16, 0.07);
		}
		rowView.findViewById(R.id.gobt).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						SQLiteDatabase db = DbUtil
								.getDb("idlebrave", context);
						Cursor cursor = db
								.rawQuery(
										"select complete from MAP_STATUS where mapid="
												+ placeIdArr[position]
												+ " and complete=100", null);
						int count = cursor.getCount();
						cursor.close();
						db.close();
						// A count of zero means no MAP_STATUS row for this mapid has complete=100,
						// so an alert is shown instead of opening the stage.
						if (count == 0) {
							AlertDialog alertDialog = new AlertDialog.Builder(
									context).create();
							alertDialog.setMessage("日間任務需100%");
							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
									"OK", new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							alertDialog.show();
						} else {
							Intent intent = new Intent(context,
									PrepareActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("stage", placeIdArr[position]);
							bundle.putString("stageName", placeNameArr[position]);
							bundle.putInt("dayNight", 2);
							intent.putExtras(bundle);
							// Request code 1 brings the result back to MonsterDetailActivity's
							// onActivityResult.
							context.startActivityForResult(intent, 1);
						}
					}
				});
		return rowView;
	}
}
