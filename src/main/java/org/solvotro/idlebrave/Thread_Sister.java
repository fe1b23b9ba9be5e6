package org.solvotro.idlebrave;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Drawing loop of SurfaceView_Sister: Thread_Main's loop, updating and rendering this view.
 */
public class Thread_Sister extends Thread_Main {

	SurfaceView_Sister sisterView;

	public Thread_Sister(SurfaceHolder holder, SurfaceView_Sister view) {
		super(holder, null);
		sisterView = view;
	}

	@Override
	void drawFrame(Canvas canvas) {
		sisterView.update();
		sisterView.render(canvas);
	}
}
