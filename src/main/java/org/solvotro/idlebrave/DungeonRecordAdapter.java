/*
 * Builds rows for the mission record dialog from parallel arrays indexed by position. The
 * bracketed title-and-name array is also given to ArrayAdapter as its data, so its length sets the
 * row count and the other arrays must be at least that long. Each row shows a 1-based rank, the
 * name, the effect text with the accumulated time, and a cropped avatar drawn by a small custom
 * View.
 */
package org.solvotro.idlebrave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DungeonRecordAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] itemNameArr;
	private final Integer[] itemIconArr;
	private final Integer[] itemPriceArr;
	private final String[] effectArr;

	public DungeonRecordAdapter(Activity context, String[] charaNameArr, String[] nameTitleArr, Integer[] charaIconArr, Integer[] totalphaseArr, String[] effectArr) {
		super(context, R.layout.layout_missionlist, nameTitleArr);
		this.context = context;
		// This holds the combined [title]name strings built by DungeonActivity, not the bare
		// character names.
		this.itemNameArr = nameTitleArr;
		this.itemIconArr = charaIconArr;
		this.itemPriceArr = totalphaseArr;
		this.effectArr = effectArr;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		View rowView = context.getLayoutInflater().inflate(R.layout.layout_missionlist, null, true);

		// Load and set view attributes
		TextView itemSerial = (TextView) rowView.findViewById(R.id.itemserial);
		TextView itemName = (TextView) rowView.findViewById(R.id.itemname);
		TextView itemEffect = (TextView) rowView.findViewById(R.id.itemeffect);
		// Ranks are shown from 1, so position 0 reads 1.
		itemSerial.setText("" + (pos + 1));
		itemName.setText(itemNameArr[pos]);
		// A totalphase of 25 is 125 minutes and prints as 2時5分 after the translated effect prefix.
		itemEffect.setText(CommonUtil.transEffect(effectArr[pos]) + (itemPriceArr[pos] * 5 / 60) + "時" + (itemPriceArr[pos] * 5 % 60) 
				+ "分");
		
		View iconImg = new View(context) {
			@SuppressLint("DrawAllocation")
			BitmapFactory.Options options = new BitmapFactory.Options();
			int imgW = (int)(getResources().getDisplayMetrics().widthPixels * 0.16);
			int imgH = (int)(getResources().getDisplayMetrics().heightPixels * 0.09);
			// Crops the 32 × 32 pixel square from (32, 64) to (64, 96) of the avatar bitmap and
			// stretches it into dst, which is 16% of the screen width by 9% of its height.
			Rect src = new Rect(32, 64, 64, 96); // The selected image region
			Rect dst = new Rect(2, 5, 2 + imgW, 5 + imgH); // Target size
			
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// Turning off density scaling keeps the decoded bitmap at the image file's pixel
				// size, so the src coordinates match the file on any screen; the bitmap is decoded
				// again on every draw.
				options.inScaled = false;
				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), itemIconArr[pos], options), src, dst, null);
			}
		};
		LinearLayout imageView = (LinearLayout) rowView.findViewById(R.id.imagell);
		imageView.addView(iconImg);
		// The container is given the same 0.16 and 0.09 screen fractions used to size dst.
		UIUtil.setViewSize_Linear(context, imageView, 0.16, 0.09);
		
		return rowView;
	}
}
