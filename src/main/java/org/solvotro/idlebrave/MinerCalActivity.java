/*
 * Result dialog for mining: it shows the three material counts passed in the intent extras. On
 * confirm it adds them to the three MINERAL_STATUS rows for the given map level, returns RESULT_OK
 * and closes. Nothing is written unless the button is pressed.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class MinerCalActivity extends Activity {
	int equipMatCnt;
	int itemMatCnt;
	int farmMatCnt;
	int mapLv;
	
	Button confirmBt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_minercal);
		
		UIUtil.setViewSize_Linear(this, R.id.confirmbt, 0.4, 0.08);
		
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so an absent count adds nothing.
		equipMatCnt = extras.getInt("equipMat");
		itemMatCnt = extras.getInt("itemMat");
		farmMatCnt = extras.getInt("farmMat");
		mapLv = extras.getInt("mapLv");
		// Only map level 2 changes the label text, and other levels keep the layout's text.
		if(mapLv==2){
			((TextView)findViewById(R.id.textView2)).setText("獲得中級素材：");
		}
		((TextView)findViewById(R.id.equipmattext)).setText(""+equipMatCnt);
		((TextView)findViewById(R.id.itemmattext)).setText(""+itemMatCnt);
		((TextView)findViewById(R.id.farmmattext)).setText(""+farmMatCnt);
		
		confirmBt = (Button) findViewById(R.id.confirmbt);
	
		confirmBt.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				SQLiteDatabase db = DbUtil.getDb("idlebrave",MinerCalActivity.this);
				// Each map level owns three consecutive row ids. Level 1 uses ids 1, 2 and 3 for
				// equip, item and farm material, and level 2 uses 4, 5 and 6.
				db.execSQL("update MINERAL_STATUS set amount=(amount+"+equipMatCnt+") where id="+((mapLv-1)*3+1));
				db.execSQL("update MINERAL_STATUS set amount=(amount+"+itemMatCnt+") where id="+((mapLv-1)*3+2));
				db.execSQL("update MINERAL_STATUS set amount=(amount+"+farmMatCnt+") where id="+((mapLv-1)*3+3));
				db.close();
				// The result is set before finish so the caller's onActivityResult receives
				// RESULT_OK.
				setResult(RESULT_OK);
				finish();
			}
			
		});
	}
	
	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View v = getWindow().getDecorView();
         WindowManager.LayoutParams p = (android.view.WindowManager.LayoutParams) v.getLayoutParams();
         p.gravity = Gravity.CENTER;
         // The window is centered at 90% of the screen width and 55% of its height. On 1080x1920
         // that is 972x1056.
         p.width = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.9);
         p.height = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.55);
         getWindowManager().updateViewLayout(v, p);      
    } 	
}
