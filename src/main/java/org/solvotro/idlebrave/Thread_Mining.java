package org.solvotro.idlebrave;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Drawing loop of SurfaceView_Mining: Thread_Main's loop, updating and rendering this view.
 */
public class Thread_Mining extends Thread_Main {

	SurfaceView_Mining miningView;

	public Thread_Mining(SurfaceHolder holder, SurfaceView_Mining view) {
		super(holder, null);
		miningView = view;
	}

	@Override
	void drawFrame(Canvas canvas) {
		miningView.update();
		miningView.render(canvas);
	}
}
