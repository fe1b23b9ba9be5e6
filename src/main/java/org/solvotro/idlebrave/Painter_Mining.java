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
public class Painter_Mining extends Painter_Main {

	Context context;
	int scrnWidth, scrnHeight;
	// icons of the material types 1 to 3
	Bitmap[] matBitmap;

	public Painter_Mining(Bitmap bitmap, int frameW, int frameH, int fps,
			int frameCount, int row, int scrnWidth, int scrnHeight,
			Context context) {
		super(bitmap, frameW, frameH, fps, frameCount, row, scrnWidth, scrnHeight);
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

	public void update(long now) {
		nextFrame(now);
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
		super.draw(canvas);
	}
}
