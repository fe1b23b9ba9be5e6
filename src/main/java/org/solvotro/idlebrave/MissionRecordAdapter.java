/*
 * Backs a numbered list where each row shows a 1-based serial, a name, and an effect text with the
 * price value appended. Each row also gets an icon drawn by an inline custom View. All data lives
 * in parallel arrays indexed by list position. itemNameArr also backs the ArrayAdapter, so its
 * length decides how many rows exist.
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

public class MissionRecordAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] itemNameArr;
	private final Integer[] itemIconArr;
	private final Integer[] itemPriceArr;
	private final String[] effectArr;

	public MissionRecordAdapter(Activity context, String[] itemId,
			String[] itemNameArr, Integer[] itemIconArr,
			Integer[] itemPriceArr, String[] effectArr) {
		super(context, R.layout.layout_missionlist, itemNameArr);
		this.context = context;
		this.itemNameArr = itemNameArr;
		this.itemIconArr = itemIconArr;
		this.itemPriceArr = itemPriceArr;
		this.effectArr = effectArr;
	}

	public View getView(final int currIndex, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call, and the recycled view argument is not reused.
		View rowView = inflater.inflate(R.layout.layout_missionlist, null,
				true);

		TextView serial = (TextView) rowView.findViewById(R.id.itemserial);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.itemname);
		TextView effect = (TextView) rowView.findViewById(R.id.itemeffect);

		// The serial is the position plus one, so the first row shows 1.
		serial.setText("" + (currIndex + 1));
		txtTitle.setText(itemNameArr[currIndex]);
		effect.setText(CommonUtil.transEffect(effectArr[currIndex])
				+ itemPriceArr[currIndex]);

		// The custom view draws one fixed source region of the icon bitmap, scaled into a box
		// sized from the screen metrics.
		View image = new View(context) {
			@SuppressLint("DrawAllocation")
			BitmapFactory.Options options = new BitmapFactory.Options();

			int imgWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.16);
			int imgHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.09);
			// The source region covers pixels 32 to 64 across and 64 to 96 down, a 32x32 block of
			// the unscaled bitmap.
			Rect rect1 = new Rect(32, 64, 64, 96);
			// The destination is 16% of screen width by 9% of screen height, shifted 2 px right
			// and 5 px down. On a 1080x1920 screen that gives 172x172, i.e. Rect(2, 5, 174, 177).
			Rect rect2 = new Rect(2, 5, imgWidth + 2, imgHeight + 5);

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// inScaled=false keeps the bitmap at its stored pixel size, so rect1 addresses
				// real pixels whatever the screen density.
				options.inScaled = false;
				// The icon is decoded again on every onDraw call.
				Bitmap bitmap=android.graphics.BitmapFactory.decodeResource(getResources(), itemIconArr[currIndex], options);

				canvas.drawBitmap(bitmap , rect1, rect2, null);
			}

		};

		LinearLayout imageLL = (LinearLayout) rowView
				.findViewById(R.id.imagell);
		imageLL.addView(image);

		// The container is sized with the same 0.16 and 0.09 fractions as the drawn box.
		UIUtil.setViewSize_Linear(context, imageLL, 0.16, 0.09);

		return rowView;
	}
}
