package org.solvotro.idlebrave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Animates the miner's sprite centred on (x, y), which start at the middle of the top half of the
 * screen. x and y are read by RuinActivity's material threads. When context is a RuinActivity it
 * also plays the ruin each frame: the held pads move the miner within the top half, the live
 * materials (materialObj) are drawn, and while hit is held every live material under the miner
 * counts one of its type (1 equip, 2 item, 3 farm) in the ruin's counters.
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
	int scrnWidth, scrnHeight;
	// icons of the material types 1 to 3
	Bitmap[] matBitmap;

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
		this.scrnWidth = scrnWidth;
		this.scrnHeight = scrnHeight;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		matBitmap = new Bitmap[] {
				BitmapFactory.decodeResource(context.getResources(), R.drawable.mat_steel, options),
				BitmapFactory.decodeResource(context.getResources(), R.drawable.mat_food, options),
				BitmapFactory.decodeResource(context.getResources(), R.drawable.mat_wood, options) };
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void update(long now) {
		if (now - lastFrame >= frameTime) {
			currFrame = (currFrame + 1) % frameCount;
			lastFrame = now;
		}
		if (context instanceof RuinActivity) {
			play((RuinActivity) context);
		}
	}

	void play(RuinActivity ruin) {
		x = Math.max(0, Math.min(scrnWidth, x + (ruin.moveLeft + ruin.moveRight) * ruin.moveUnit));
		y = Math.max(0, Math.min(scrnHeight / 2, y + (ruin.moveUp + ruin.moveDown) * ruin.moveUnit));
		if (!ruin.hitPressed) {
			return;
		}
		// the same boxes as RuinActivity's personRect and materialRect
		Rect personRect = new Rect(x - (int) (scrnWidth / 320.0 * 19.2), y - (int) (scrnWidth / 320.0 * 32.0),
				x + (int) (scrnWidth / 320.0 * 19.2), y + (int) (scrnWidth / 320.0 * 32.0));
		for (RuinActivity.MaterialObj material : ruin.materialObj) {
			if (material.life > 0 && Rect.intersects(personRect, materialRect(material))) {
				if (material.type == 1) {
					ruin.equipcnt++;
				} else if (material.type == 2) {
					ruin.itemcnt++;
				} else if (material.type == 3) {
					ruin.farmcnt++;
				}
			}
		}
	}

	Rect materialRect(RuinActivity.MaterialObj material) {
		int half = (int) (scrnWidth / 320.0 * 32.0);
		return new Rect(material.locX - half, material.locY - half, material.locX + half, material.locY + half);
	}

	public void draw(Canvas canvas) {
		if (context instanceof RuinActivity) {
			for (RuinActivity.MaterialObj material : ((RuinActivity) context).materialObj) {
				if (material.life > 0 && material.type >= 1 && material.type <= 3) {
					canvas.drawBitmap(matBitmap[material.type - 1], null, materialRect(material), null);
				}
			}
		}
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
