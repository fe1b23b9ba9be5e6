package org.solvotro.idlebrave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Animates the sister's sprite centred on (x, y), and tells the Lab what the pat screen shows:
 * each update copies the view's points and press into LabActivity and sends its handler a message.
 */
public class Painter_Sister {

	Bitmap bitmap;
	int frameW, frameH;
	int frameTime; // 每帧毫秒数
	int frameCount;
	int row;
	float scale;
	int x, y;
	int currFrame = 0;
	long lastFrame = 0;
	SurfaceView_Sister view;

	public Painter_Sister(Bitmap bitmap, int frameW, int frameH, int fps,
			int frameCount, int row, int scrnWidth, int scrnHeight,
			SurfaceView_Sister view) {
		this.bitmap = bitmap;
		this.frameW = frameW;
		this.frameH = frameH;
		this.frameTime = 1000 / fps;
		this.frameCount = frameCount;
		this.row = row;
		this.scale = scrnWidth / 160f;
		this.view = view;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void update(long now) {
		boolean nextFrame = now - lastFrame >= frameTime;
		if (nextFrame) {
			currFrame = (currFrame + 1) % frameCount;
			lastFrame = now;
		}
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

	public void draw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		Rect src = new Rect(currFrame * frameW, row * frameH, (currFrame + 1) * frameW, (row + 1) * frameH);
		int halfW = (int) (frameW * scale / 2);
		int halfH = (int) (frameH * scale / 2);
		canvas.drawBitmap(bitmap, src, new Rect(x - halfW, y - halfH, x + halfW, y + halfH), null);
	}
}
