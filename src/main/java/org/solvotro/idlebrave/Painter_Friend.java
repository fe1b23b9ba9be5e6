package org.solvotro.idlebrave;

import android.graphics.Bitmap;

/**
 * Animates the friend's sprite centred on (x, y). The view has already picked the sheet by
 * friendSex.
 */
public class Painter_Friend extends Painter_Main {

	public Painter_Friend(Bitmap bitmap, int frameW, int frameH, int fps,
			int frameCount, int row, int scrnWidth, int scrnHeight,
			SurfaceView_Friend view, int friendSex) {
		super(bitmap, frameW, frameH, fps, frameCount, row, scrnWidth, scrnHeight);
	}
}
