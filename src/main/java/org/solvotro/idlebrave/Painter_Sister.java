package org.solvotro.idlebrave;

import android.graphics.Bitmap;

/**
 * Animates the sister's sprite centred on (x, y), and tells the Lab what the pat screen shows:
 * each update copies the view's points and press into LabActivity and sends its handler a message.
 */
public class Painter_Sister extends Painter_Main {

	SurfaceView_Sister view;

	public Painter_Sister(Bitmap bitmap, int frameW, int frameH, int fps,
			int frameCount, int row, int scrnWidth, int scrnHeight,
			SurfaceView_Sister view) {
		super(bitmap, frameW, frameH, fps, frameCount, row, scrnWidth, scrnHeight);
		this.view = view;
	}

	public void update(long now) {
		boolean nextFrame = nextFrame(now);
		if (view.context instanceof LabActivity) {
			LabActivity lab = (LabActivity) view.context;
			// The handler exists once the pat screen was opened. Satisfaction is in tenths of a
			// percent of the point limit: 1000 only when every level allowed has been reached.
			if (lab.handler != null) {
				lab.headPoint = view.headPointLimit > 0 ? view.headPoint * 1000 / view.headPointLimit : 1000;
				lab.pressInArea = view.pressInArea;
				if (nextFrame) {
					lab.swipeImgId = (lab.swipeImgId + 1) % 4;
				}
				lab.handler.sendEmptyMessage(0);
			}
		}
	}
}
