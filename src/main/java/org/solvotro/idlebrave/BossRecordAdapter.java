/*
 * Builds one list row per position from parallel arrays: a serial number, a name, an effect text
 * with a price appended, and an icon. getView inflates a new row on every call and fills its text
 * views from the arrays at that position. It then adds a custom view that crops a fixed region of
 * the icon bitmap and scales it into a box sized from the screen dimensions.
 */
package org.solvotro.idlebrave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BossRecordAdapter extends ArrayAdapter<String> {

	private final Activity context;
	private final String[] itemNameArr;
	private final Integer[] itemIconArr;
	private final Integer[] itemPriceArr;
	private final String[] effectArr;


	public BossRecordAdapter(Activity context, String[] itemSerialArr, String[] itemNameArr, Integer[] itemIconArr, Integer[] itemPriceArr, String[] effectArr
			) {
		// The name array goes to the superclass, so the row count is its length; the icon, price
		// and effect arrays must be at least as long because getView indexes them with the same
		// position.
		super(context, R.layout.layout_missionlist, itemNameArr);
		this.context = context;
		this.itemNameArr = itemNameArr;
		this.itemIconArr = itemIconArr;
		this.itemPriceArr = itemPriceArr;

		this.effectArr = effectArr;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call and the passed-in view is not reused, so each row
		// gets its own freshly added icon view.
		View rowView = inflater.inflate(R.layout.layout_missionlist, null, true);


		TextView serialtext = (TextView) rowView.findViewById(R.id.itemserial);
		TextView nametext = (TextView) rowView.findViewById(R.id.itemname);
		TextView effecttext = (TextView) rowView.findViewById(R.id.itemeffect);

		// A final copy lets the anonymous view's onDraw read the row index later.
		final int currIndex = position;

		// The serial is 1-based, so position 0 shows "1".
		serialtext.setText((position+1)+"");
		nametext.setText(itemNameArr[position]);
		// The price is appended directly after the translated effect text, with no separator.
		effecttext.setText(CommonUtil.transEffect(effectArr[position])+itemPriceArr[position]);

		View img = new View(this.context) {
			@SuppressLint("DrawAllocation")
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The destination box is 16% of screen width by 9% of height; on a 1080x1920 screen
			// that is 172x172 pixels.
			int imgWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.16);
			int imgHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.09);
			;
			// rect1 selects the 32x32 source region whose top-left corner is (32,64); rect2 places
			// the scaled result at offset (2,5).
			Rect rect1 = new Rect(32, 64, 64, 96), rect2 = new Rect(2, 5,
					imgWidth + 2, imgHeight + 5);
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// Turning off density scaling keeps the decoded bitmap at its raw pixel size, so
				// rect1's coordinates match the image file.
				options.inScaled = false;
				Bitmap bmp = BitmapFactory
						.decodeResource(getResources(),itemIconArr[currIndex].intValue(), options);
				canvas.drawBitmap(bmp, rect1, rect2, null);
			};
		};

		LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.imagell);
		layout.addView(img);

		// The container gets the same 0.16 by 0.09 screen fractions as the drawn box, so the icon
		// fills it.
		UIUtil.setViewSize_Linear(this.context, layout, 0.16, 0.09);
		return rowView;
	}

}
