package org.solvotro.idlebrave;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Drawing loop of SurfaceView_Friend: Thread_Main's loop, updating and rendering this view.
 */
public class Thread_Friend extends Thread_Main {

	SurfaceView_Friend friendView;

	public Thread_Friend(SurfaceHolder holder, SurfaceView_Friend view) {
		super(holder, null);
		friendView = view;
	}

	@Override
	void drawFrame(Canvas canvas) {
		friendView.update();
		friendView.render(canvas);
	}
}
