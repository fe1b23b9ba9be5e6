/*
 * Builds each boss-record row from three parallel arrays indexed by list position. The name array
 * also backs the ArrayAdapter, so its length sets the row count, and the image and damage arrays
 * need at least that many entries.
 */
package org.solvotro.idlebrave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PersonalBossRecordAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final int[] damageArr;
	private final int[] imgIdArr;
	private final String[] nameArr;

	public PersonalBossRecordAdapter(Activity context, int[] imgIdArray,
			String[] nameArray, int[] damageArray) {
		super(context, R.layout.layout_personalbossrecord, nameArray);

		this.context = context;
		this.imgIdArr = imgIdArray;
		this.nameArr = nameArray;
		this.damageArr = damageArray;
		// Indexes imgIdArray by nameArray's length, so a shorter image array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameArray.length; i++) {
			System.out.println("nameArr " + i + " " + nameArray[i]);
			System.out.println("imgIdArr " + i + " " + imgIdArray[i]);
		}
	}

	@Override
	@SuppressLint("ViewHolder")
	public View getView(int position, View view, ViewGroup parent) {
		// Inflates a new row on every call instead of reusing the passed-in view, which is why the
		// ViewHolder lint warning is suppressed.
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.layout_personalbossrecord,
				null, true);

		TextView crossNameText = (TextView) rowView
				.findViewById(R.id.crossnametext);

		TextView damageText = (TextView) rowView.findViewById(R.id.damagetext);

		damageText.setText("總傷害值: " + String.valueOf(damageArr[position]));
		System.out.println("imgIdArr " + position + " " + imgIdArr[position]);
		// An empty name leaves the image and name text at their layout defaults, while the damage
		// line is still filled in.
		if (!nameArr[position].equals("")) {
			((ImageView) rowView.findViewById(R.id.crossimg))
					.setImageResource(imgIdArr[position]);
			crossNameText.setText(nameArr[position]);
		}

		UIUtil.setViewSize_Linear(context, rowView, R.id.crossimg, 0.4, 0.27d);
		return rowView;
	};
}
