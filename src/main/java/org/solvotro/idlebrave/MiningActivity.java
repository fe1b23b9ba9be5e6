/*
 * Sets up the mining screen: inflates its layout, sizes the animation surface with fractions 1 and
 * 0.6, and starts moveX and moveY at zero.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.os.Bundle;

public class MiningActivity extends Activity {

	int moveX;
	int moveY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mining);

		UIUtil.setViewSize_Linear(this, R.id.animesurface, 1, 0.6);

		moveX = 0;
		moveY = 0;
	}
}
