package org.solvotro.idlebrave;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Animates every animal of animalArray in place: frame currFrame of row direction of its own sheet
 * (frameW x frameH frames), its top left at (currX, currY) as screen fractions. A frame is drawn
 * at its size on a 320-px-wide screen, scaled to the real screen width.
 */
public class Painter_Farm {

	// Replaced by FarmActivity and FarmDetailActivity from the UI thread.
	public volatile AnimalInfo[] animalArray;
	int frameW, frameH;
	int frameTime; // 每帧毫秒数
	int frameCount;
	int scrnWidth, scrnHeight;
	float scale;
	int x, y;
	long lastFrame = 0;

	public Painter_Farm(AnimalInfo[] animalArray, int frameW, int frameH, int fps,
			int frameCount, int row, int scrnWidth, int scrnHeight) {
		this.animalArray = animalArray;
		this.frameW = frameW;
		this.frameH = frameH;
		this.frameTime = 1000 / fps;
		this.frameCount = frameCount;
		this.scrnWidth = scrnWidth;
		this.scrnHeight = scrnHeight;
		this.scale = scrnWidth / 320f;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void update(long now) {
		if (now - lastFrame >= frameTime) {
			for (AnimalInfo animal : animalArray) {
				animal.currFrame = (animal.currFrame + 1) % frameCount;
			}
			lastFrame = now;
		}
	}

	public void draw(Canvas canvas) {
		for (AnimalInfo animal : animalArray) {
			// An unopened farm's type gives no sheet.
			if (animal.bitmap == null) {
				continue;
			}
			Rect src = new Rect(animal.currFrame * frameW, animal.direction * frameH,
					(animal.currFrame + 1) * frameW, (animal.direction + 1) * frameH);
			int left = (int) (animal.currX * scrnWidth);
			int top = (int) (animal.currY * scrnHeight);
			canvas.drawBitmap(animal.bitmap, src, new Rect(left, top,
					left + (int) (frameW * scale), top + (int) (frameH * scale)), null);
		}
	}
}
