/*
 * Builds a full-screen tabbed warehouse screen with item and equipment tabs, plus a material tab
 * that appears only when a shop status check passes.
 */
package org.solvotro.idlebrave;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TabHost.TabSpec;

public class WarehouseActivity extends TabActivity {
	FrameLayout tabContent;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_warehouse);

		addNewTab(this, ItemTabActivity.class, "道具", R.drawable.icon_item);
		addNewTab(this, EquipTabActivity.class, "裝備", R.drawable.equip_shield);
		// The material tab is skipped when CommonUtil.checkShopStatus(8, this) is false.
		if(CommonUtil.checkShopStatus(8,this))
		addNewTab(this, MineralTabActivity.class, "素材", R.drawable.icon_mat_equip_s);
		UIUtil.setViewSize_Linear(this, android.R.id.tabcontent, 1, 0.8);
		UIUtil.setViewSize_Linear(this, android.R.id.tabs, 1, 0.19);
	}

	public void addNewTab(Context context, Class<?> _class, String tag,
			int icon) {
		// Each tab hosts its own activity, started through this intent. The tag string serves as
		// both the tab's identifier and its visible label.
		Intent i = new Intent().setClass(this, _class);
		TabSpec tabSpec = getTabHost()
				.newTabSpec(tag)
				.setIndicator(tag, getResources().getDrawable(icon))
				.setContent(i);
		getTabHost().addTab(tabSpec);
	}
	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
		View v = getWindow().getDecorView();
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		lp.gravity = Gravity.CENTER;
		// With a factor of 1, the decor view is sized to the full display and centred.
		lp.width = (int) (this.getResources().getDisplayMetrics().widthPixels * 1);
		lp.height = (int) (this.getResources().getDisplayMetrics().heightPixels * 1);
		getWindowManager().updateViewLayout(v, lp);
	}
}
