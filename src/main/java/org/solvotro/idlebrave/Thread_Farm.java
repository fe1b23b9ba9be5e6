package org.solvotro.idlebrave;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Drawing loop of SurfaceView_Farm: Thread_Main's loop, updating and rendering this view.
 */
public class Thread_Farm extends Thread_Main {

	SurfaceView_Farm farmView;

	public Thread_Farm(SurfaceHolder holder, SurfaceView_Farm view) {
		super(holder, null);
		farmView = view;
	}

	@Override
	void drawFrame(Canvas canvas) {
		farmView.update();
		farmView.render(canvas);
	}
}
