package org.solvotro.idlebrave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Animates the friend's sprite centred on (x, y), and draws under it what each pat drives: the
 * view's friend level, its next-level text and a bar filled by its expRatio. The view has already
 * picked the sheet by friendSex.
 */
public class Painter_Friend extends Painter_Main {

	SurfaceView_Friend view;
	Paint paint = new Paint();

	public Painter_Friend(Bitmap bitmap, int frameW, int frameH, int fps,
			int frameCount, int row, int scrnWidth, int scrnHeight,
			SurfaceView_Friend view, int friendSex) {
		super(bitmap, frameW, frameH, fps, frameCount, row, scrnWidth, scrnHeight);
		this.view = view;
		paint.setTextSize(scrnWidth / 20f);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void draw(Canvas canvas) {
		super.draw(canvas);
		int halfW = (int) (frameW * scale / 2);
		float line = paint.getTextSize();
		float top = y + frameH * scale / 2;
		paint.setColor(Color.BLACK);
		canvas.drawText("Lv" + view.friendLv, x, top + line, paint);
		canvas.drawText(view.nextLv, x, top + 2 * line, paint);
		// the bar: a grey track the sprite's width, filled in pink by expRatio
		paint.setColor(Color.GRAY);
		canvas.drawRect(x - halfW, top + 2.5f * line, x + halfW, top + 3 * line, paint);
		paint.setColor(Color.rgb(236, 64, 122));
		canvas.drawRect(x - halfW, top + 2.5f * line, x - halfW + (float) (2 * halfW * view.expRatio), top + 3 * line, paint);
	}
}
