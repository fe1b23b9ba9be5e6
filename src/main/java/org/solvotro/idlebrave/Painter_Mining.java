package org.solvotro.idlebrave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Animates the miner's sprite centred on (x, y), which start at the middle of the top half of the
 * screen. x and y are read by RuinActivity's material threads. Moving, hitting and the materials
 * (RuinActivity's pads, materialObj and counters, reached through context when it is a
 * RuinActivity) are not done yet.
 */
public class Painter_Mining {

	Bitmap bitmap;
	int frameW, frameH;
	int frameTime; // 每帧毫秒数
	int frameCount;
	int row;
	float scale;
	int x, y;
	int currFrame = 0;
	long lastFrame = 0;
	Context context;

	public Painter_Mining(Bitmap bitmap, int frameW, int frameH, int fps,
			int frameCount, int row, int scrnWidth, int scrnHeight,
			Context context) {
		this.bitmap = bitmap;
		this.frameW = frameW;
		this.frameH = frameH;
		this.frameTime = 1000 / fps;
		this.frameCount = frameCount;
		this.row = row;
		this.scale = scrnWidth / 160f;
		this.x = scrnWidth / 2;
		this.y = scrnHeight / 4;
		this.context = context;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void update(long now) {
		if (now - lastFrame >= frameTime) {
			currFrame = (currFrame + 1) % frameCount;
			lastFrame = now;
		}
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
