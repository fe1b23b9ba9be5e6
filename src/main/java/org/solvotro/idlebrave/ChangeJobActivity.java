/*
 * Shows the job advancement offer and applies it. onCreate reads job, level, gold and coins
 * through CommonUtil, marks each unmet requirement (level 80, 1,000,000 gold, 3 coins) and
 * disables the confirm button if any is unmet. Confirming writes the advanced job, which is the
 * current job plus 10, and subtracts 1,000,000 gold. It then shows a dialog with the new avatar
 * image and job name, whose OK button finishes the activity. It also resets the experience
 * requirement for a character at level 99 with needexp 0.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class ChangeJobActivity extends Activity{
	/**
	 * Starts true and is cleared in onCreate if any requirement fails; it only decides whether the
	 * confirm button is disabled.
	 */
	boolean canDo=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_changejob);
		
		int origJob=CommonUtil.getCharaJob(this);
		// Base jobs 1 to 4 map to 11 to 14, so job 2 becomes 12; any other job leaves jobtext
		// untouched in the switch below.
		final int nextJob=origJob+10;
		switch(origJob){
		case 1:
			((TextView)findViewById(R.id.jobtext)).setText("劍士\n▼\n聖騎士");
			break;
		case 2:
			((TextView)findViewById(R.id.jobtext)).setText("獵人\n▼\n刺客");
			break;
		case 3:
			((TextView)findViewById(R.id.jobtext)).setText("法師\n▼\n死靈法師");
			break;
		case 4:
			((TextView)findViewById(R.id.jobtext)).setText("祭司\n▼\n賢者");
			break;
		}
		
		int lv=CommonUtil.getCharaLevel(this);
		
		((TextView)findViewById(R.id.leveltext)).setText("Lv"+lv+(lv<80?" (不足)":""));
		
		int money=CommonUtil.getCharaGold(this);
		
		((TextView)findViewById(R.id.moneytext)).setText("$"+money+(money<1000000?" (不足)":""));
		
		int coin=CommonUtil.getCharaCoin(this);
		
		((TextView)findViewById(R.id.cointext)).setText("x"+coin+(coin<3?" (不足)":""));
		
		// Every threshold must be met: level 85 with 1,200,000 gold but only 2 coins still
		// disables confirm.
		if(lv<80 || money<1000000 || coin<3)
			canDo=false;
		
		if(!canDo){
			findViewById(R.id.confirmbt).setBackgroundResource(R.drawable.option02);
			findViewById(R.id.confirmbt).setEnabled(false);
		}
		
		UIUtil.setViewSize_Linear(this,R.id.confirmbt,0.5,0.08);
	
		findViewById(R.id.confirmbt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SQLiteDatabase db=DbUtil.getDb("idlebrave", ChangeJobActivity.this);
				db.execSQL("update ATTRIBUTE set job="+nextJob+", gold=(gold-1000000)");		
				View inflator=LayoutInflater.from(ChangeJobActivity.this).inflate(R.layout.layout_upgradealert, null);
				
				ImageView iv=(ImageView)inflator.findViewById(R.id.charaimg);
				String imgName=CommonUtil.getCharaAvatar(ChangeJobActivity.this);
				// The avatar drawable is looked up by name with "_2" appended; getIdentifier
				// returns 0 when no such drawable exists.
				int id=getResources().getIdentifier(imgName+"_2", "drawable", getPackageName());
				iv.setImageResource(id);
				UIUtil.setViewSize_Linear(ChangeJobActivity.this,iv,0.32,0.18);
				
				android.app.AlertDialog altDia=new AlertDialog.Builder(ChangeJobActivity.this).create();
				altDia.setView(inflator);
				String jobStr="";
				switch(nextJob){
				case 11:
					jobStr="聖騎士";
					break;
				case 12:
					jobStr="刺客";
					break;
				case 13:
					jobStr="死靈法師";
					break;
				case 14:
					jobStr="賢者";
					break;
				}
				altDia.setTitle("轉職成為「"+jobStr+"」了！");
				altDia.setButton(DialogInterface.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();			
						finish();
					}
				});
				altDia.show();
				// Runs right after show(), which does not block, so this database work finishes
				// before the player taps OK.
				Cursor cursor=db.rawQuery("select lv,needexp from ATTRIBUTE", null);
				if(cursor.getCount()!=0){
					cursor.moveToNext();
					// A character at level 99 with needexp 0 gets a new requirement computed for
					// level 100 under the new job.
					if(cursor.getInt(0)==99 && cursor.getInt(1)==0){
						int needExp=AdventureRecordActivity.calculateNeedExp(100, nextJob);
						db.execSQL("update ATTRIBUTE set needexp="+needExp);

					}
				}
				
				cursor.close();				
				db.close();
			}
			
		});
		
	}

	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    View decorView = getWindow().getDecorView();
	    WindowManager.LayoutParams params = (WindowManager.LayoutParams) decorView.getLayoutParams();

	    //將這個視窗對象_主窗口的中心 
	    params.gravity = Gravity.CENTER;

	    //跟據(對象的)螢幕實際參數值調整佈局 
	    params.width = 1*getResources().getDisplayMetrics().widthPixels;        
	    // Taller than the equipment window at 75% of screen height, which is 1440 pixels on a
	    // 1920-pixel screen.
	    params.height = (int)(0.75*getResources().getDisplayMetrics().heightPixels);

	    //設置好params物件 
	    //然後依照params中的調整,更新螢幕上的佈局 
	    getWindowManager().updateViewLayout(decorView, params);
	}
}
