package org.solvotro.idlebrave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Animates one row of a sprite sheet (frameW x frameH frames) centred on (x, y). A frame is drawn
 * at twice its size on a 320-px-wide screen, scaled to the real screen width. The sister's, the
 * friend's and the miner's painters animate the same way.
 */
public class Painter_Main {

	// Set from the UI thread (PrepareActivity) while the drawing thread reads it.
	volatile Bitmap bitmap;
	int frameW, frameH;
	int frameTime; // 每帧毫秒数
	int frameCount;
	int row;
	float scale;
	int x, y;
	int currFrame = 0;
	long lastFrame = 0;

	public Painter_Main(Bitmap bitmap, int frameW, int frameH, int fps,
			int frameCount, int row, int scrnWidth, int scrnHeight) {
		this.bitmap = bitmap;
		this.frameW = frameW;
		this.frameH = frameH;
		this.frameTime = 1000 / fps;
		this.frameCount = frameCount;
		this.row = row;
		this.scale = scrnWidth / 160f;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void update() {
		update(System.currentTimeMillis());
	}

	public void update(long now) {
		nextFrame(now);
	}

	// Moves to the next frame once frameTime has passed since the last one; true when it moved.
	boolean nextFrame(long now) {
		if (now - lastFrame < frameTime) {
			return false;
		}
		currFrame = (currFrame + 1) % frameCount;
		lastFrame = now;
		return true;
	}

	public void draw(Canvas canvas) {
		Bitmap bp = bitmap;
		if (bp == null) {
			return;
		}
		Rect src = new Rect(currFrame * frameW, row * frameH, (currFrame + 1) * frameW, (row + 1) * frameH);
		int halfW = (int) (frameW * scale / 2);
		int halfH = (int) (frameH * scale / 2);
		canvas.drawBitmap(bp, src, new Rect(x - halfW, y - halfH, x + halfW, y + halfH), null);
	}
}
