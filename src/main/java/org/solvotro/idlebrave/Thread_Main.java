package org.solvotro.idlebrave;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;

/**
 * Drawing loop of SurfaceView_Main: about every 50 ms, while running, it clears the canvas, lets
 * the view update and render, and posts it. While the surface is gone (no canvas) it only waits.
 */
public class Thread_Main extends Thread {

	SurfaceHolder holder;
	SurfaceView_Main view;
	volatile boolean running = false;

	public Thread_Main(SurfaceHolder holder, SurfaceView_Main view) {
		this.holder = holder;
		this.view = view;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	// One frame: the view updates, then renders. The other views' threads draw their own view.
	void drawFrame(Canvas canvas) {
		view.update();
		view.render(canvas);
	}

	@Override
	public void run() {
		while (running) {
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					synchronized (holder) {
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						drawFrame(canvas);
					}
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			try {
				sleep(50);
			} catch (InterruptedException e) {
				// keep looping while running
			}
		}
	}
}
