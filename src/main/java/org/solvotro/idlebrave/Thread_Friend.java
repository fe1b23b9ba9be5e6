package org.solvotro.idlebrave;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;

/**
 * Drawing loop of SurfaceView_Friend: about every 50 ms, while running, it clears the canvas, lets
 * the view update and render, and posts it. While the surface is gone (no canvas) it only waits.
 */
public class Thread_Friend extends Thread {

	SurfaceHolder holder;
	SurfaceView_Friend view;
	volatile boolean running = false;

	public Thread_Friend(SurfaceHolder holder, SurfaceView_Friend view) {
		this.holder = holder;
		this.view = view;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		while (running) {
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					synchronized (holder) {
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						view.update();
						view.render(canvas);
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
