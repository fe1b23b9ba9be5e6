/*
 * Member screen in a centered window: it shows the hired online helper, the hired offline helper
 * and the equipped pet, all read from the local game database, and opens the bar or the pet list.
 * onCreate fills the helper section, then checks SHOP_STATUS row 11 to either hide the pet button
 * or fill the pet section. When a started screen returns, the same loads run again. Each load
 * opens its own database handles and closes them before returning.
 */
package org.solvotro.idlebrave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MemberActivity extends Activity implements View.OnClickListener {

	Button barBt;
	Button petBt;
	
	MediaPlayer buttonMp;
	
	/**
	 * Read from CommonUtil at the end of onCreate. onClick consults it before playing the button
	 * sound.
	 */
	boolean sndOn = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_member);
		
		buttonMp = MediaPlayer.create(this, R.raw.pressbt);
		
		barBt = (Button) findViewById(R.id.barbt);
		petBt = (Button) findViewById(R.id.petbt);
		
		UIUtil.setViewSize_Linear(this, R.id.barbt, 0.3, 0.07);
		UIUtil.setViewSize_Linear(this, R.id.petbt, 0.3, 0.07);
		UIUtil.setViewSize_Linear(this, R.id.offlinehelperareall, 0.38, -1.0);
		
		barBt.setOnClickListener(this);
		petBt.setOnClickListener(this);
		
		loadMember();
		
		// The pet section is available only when SHOP_STATUS has row id 11 with opened=1.
		// Otherwise the pet button is removed and the pet text shows a not-open label.
		SQLiteDatabase dbC = DbUtil.getDb("idlebrave", this);
		Cursor cursorC = dbC.rawQuery("select * from SHOP_STATUS where id=11 and opened=1",null);
		boolean petOpened = cursorC.getCount()!=0;
		cursorC.close();
		dbC.close();
		if(!petOpened){
			petBt.setVisibility(View.GONE);
			((TextView)findViewById(R.id.pettext)).setText("未開放");
		}else{
			loadPet();	
		}
		sndOn = CommonUtil.sndOnOff(this);
	}
	@Override
	public void onClick(View view) {
		//停止\釋放我們的音源
		if(buttonMp!=null){
			// Releases the previous player before a new one is created, so repeated clicks restart
			// the sound instead of overlapping.
			buttonMp.release();
		}
		
		if(sndOn){
			buttonMp = MediaPlayer.create(this, R.raw.pressbt);
			buttonMp.start();
		}
		if(view.getId() == R.id.barbt){
			Intent intent = new Intent(this, BarActivity.class);
			startActivityForResult(intent, 1);
		}
		if(view.getId() == R.id.petbt){
			Intent intent = new Intent(this, PetListActivity.class);
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Both sections are reloaded whenever a started screen returns, whatever its result code;
	 * the pet section only when it is opened.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		loadMember();
		
		
		// The pet button's visibility serves as the opened flag set in onCreate, so a closed pet
		// section is not loaded.
		if(petBt.getVisibility()==View.VISIBLE){
			loadPet();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(buttonMp!=null){
			buttonMp.release();
			buttonMp = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Fills two areas. The online helper comes from the first ONLINE_HELPER row with hired=1,
	 * shown with name, level, job and an avatar cut from a sprite sheet. The offline helper comes
	 * from the first Helper row with hired=1, shown with job image, level, element and job name.
	 * When no row is hired, each area shows an unhired label and is emptied.
	 */
	public void loadMember(){
		SQLiteDatabase db = DbUtil.getDb("idlebrave",this);
		SQLiteDatabase dba = DbUtil.getDbAsset("idlebrave_asset", this);
		
		Cursor cursor2 = db.rawQuery("select user,chara,title,job,avatar,level,time,hired from ONLINE_HELPER where hired=1",null);
		if(cursor2.getCount()!=0){
			cursor2.moveToFirst();
			String n1 = cursor2.getString(0);
			String n2 = cursor2.getString(1);
			String n3 = cursor2.getString(2);
			String n4 = cursor2.getString(3);
			String n5 = cursor2.getString(4);
			String n6 = cursor2.getString(5);
			String mgtitle ="";
			// A title is shown in brackets before the name only when it is non-null and non-empty.
			// For example, title T and name N give "[T] N".
			if(n3!=null&&!"".equals(n3)){
				mgtitle="["+n3+"] ";
			}
			// The job column is read as text and parsed to an int. The two switches cover codes
			// 1–4 and 11–14, and any other code leaves the job name empty.
			int tK = Integer.parseInt(n4);
			String mJob = "";
			switch(tK){
			case 1:
				mJob="劍士";
				break;
			case 2:
				mJob="獵人";
				break;
			case 3:
				mJob="法師";
				break;
			case 4:
				mJob="祭司";
				break;
			}
			switch(tK){
			case 11:
				mJob="聖騎士";
				break;
			case 12:
				mJob="刺客";
				break;
			case 13:
				mJob="死靈法師";
				break;
			case 14:
				mJob="賢者";
				break;
			}
			System.out.println(n2+" "+mJob);
			((TextView)findViewById(R.id.onlinehelpernametext)).setText(mgtitle+n2);
			((TextView)findViewById(R.id.onlinehelperlvjobtext)).setText("Lv"+n6+" "+mJob);
			((TextView)findViewById(R.id.onlinehelperusertext)).setText("@"+n1);
			// The avatar is drawn in onDraw each time: the resource named by the avatar column is
			// looked up and decoded unscaled. Its 32x32 cell from (32,64) to (64,96) is stretched
			// into a box 24% of the screen wide and 15% high, offset by (2,5). On a 1080x1920
			// screen that box is 259x288.
			View mline = new View(this){
				@Override
				@SuppressLint("DrawAllocation")
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inScaled = false;
					double w = getResources().getDisplayMetrics().widthPixels;
					double h = getResources().getDisplayMetrics().heightPixels;
					String s = n5;
					
					int id = getResources().getIdentifier(s,"drawable", getPackageName());
					Bitmap b = BitmapFactory.decodeResource(getResources(),id,opts);
					canvas.drawBitmap(b,new Rect(32,64,64,96),new Rect(2,5,(int)(w*0.24)+2,(int) (h*0.15)+5), null);
				}
			};
			
			((LinearLayout)findViewById(R.id.onlinehelperimgll)).removeAllViews();
			((LinearLayout)findViewById(R.id.onlinehelperimgll)).addView(mline);
			
			cursor2.moveToNext();
		}else{
			((TextView)findViewById(R.id.onlinehelpernametext)).setText("未雇用");
			((TextView)findViewById(R.id.onlinehelperlvjobtext)).setText("");
			((TextView)findViewById(R.id.onlinehelperusertext)).setText("");
			((LinearLayout)findViewById(R.id.onlinehelperimgll)).removeAllViews();
		}
		
		// Sizes the avatar container to the same 0.24 and 0.15 fractions as the drawn box, whether
		// or not a helper is hired.
		UIUtil.setViewSize_Linear(this, findViewById(R.id.onlinehelperimgll), 0.24, 0.15);
		cursor2.close();
		
		
		Cursor cursor=db.rawQuery("select * from Helper where hired=1",null);
		
		//顯示雇用的Helper的資料
		if(cursor.getCount()!=0){
			cursor.moveToFirst();
			// Columns are read by position from select *, so they depend on the Helper table's
			// column order: job at index 1, level at 2 and element type at 3.
			int helperId = cursor.getInt(0);
			int helperJob = cursor.getInt(1);
			int helperLevel = cursor.getInt(2);
			int helperType = cursor.getInt(3);
			int helperHired = cursor.getInt(4);
			
			String classtxt = "";
			String typetxt = "";
			// Jobs 1–4 and 11–14 share four images in pairs; for example, 1 and 11 both use
			// helper_warrior1. An unmatched job keeps whatever image the view already had and
			// shows an empty job name.
			switch (helperJob){
				case 1:
					((ImageView)findViewById(R.id.offlinehelperimg)).setImageResource(R.drawable.helper_warrior1);
					classtxt = "劍士";
					break;
				case 2:
					((ImageView)findViewById(R.id.offlinehelperimg)).setImageResource(R.drawable.helper_hunter1);
					classtxt = "獵人";
					break;
				case 3:
					((ImageView)findViewById(R.id.offlinehelperimg)).setImageResource(R.drawable.helper_wizard1);
					classtxt = "法師";
					break;
				case 4:
					((ImageView)findViewById(R.id.offlinehelperimg)).setImageResource(R.drawable.helper_priest1);
					classtxt = "祭司";
					break;
			}
			switch(helperJob){
				case 11:
					((ImageView)findViewById(R.id.offlinehelperimg)).setImageResource(R.drawable.helper_warrior1);
					classtxt="聖騎士";
					break;
				case 12:
					((ImageView)findViewById(R.id.offlinehelperimg)).setImageResource(R.drawable.helper_hunter1);
					classtxt="刺客";
					break;
				case 13:
					((ImageView)findViewById(R.id.offlinehelperimg)).setImageResource(R.drawable.helper_wizard1);
					classtxt="死靈法師";
					break;
				case 14:
					((ImageView)findViewById(R.id.offlinehelperimg)).setImageResource(R.drawable.helper_priest1);
					classtxt="賢者";
					break;
			}
			// Element codes 1–5 map to padded labels, and other codes add nothing. Level 7 with
			// type 1 and job 2 reads "Lv7 火  獵人".
			switch (helperType){
				case 1:
					typetxt = " 火 ";
					break;
				case 2:
					typetxt = " 水 ";
					break;
				case 3:
					typetxt = " 風 ";
					break;
				case 4:
					typetxt = " 光 ";
					break;
				case 5:
					typetxt = " 闇 ";
					break;
			}
			((TextView)findViewById(R.id.offlinehelpertext)).setText("Lv"+helperLevel+typetxt+" "+classtxt);
		}else{
			((ImageView)findViewById(R.id.offlinehelperimg)).setImageDrawable(null);
			((TextView)findViewById(R.id.offlinehelpertext)).setText("未雇用");
		}
		UIUtil.setViewSize_Linear(this, findViewById(R.id.offlinehelperimg), 0.2, 0.15);
		cursor.close();
		
		db.close();
		dba.close();
	}
	
	/**
	 * Shows the first PET_STATUS row with equiped=1. Its id picks the name from MONSTER in the
	 * asset database and the drawable "monster_" plus that id. The enhance value 0 shows no
	 * suffix, 1–9 show "(+n)", and 10 shows "(MAX)".
	 */
	public void loadPet(){
		SQLiteDatabase db2 = DbUtil.getDb("idlebrave",this);
		SQLiteDatabase dba2 = DbUtil.getDbAsset("idlebrave_asset", this);
		
		Cursor petCursor=db2.rawQuery("select * from PET_STATUS where equiped=1",null);
		if(petCursor.getCount()!=0){
			petCursor.moveToFirst();
			int petId = petCursor.getInt(0);
			int petEnhance = petCursor.getInt(1);
			String enhanceTxt = "(+"+petCursor.getInt(1)+")";
			if(petEnhance==10) enhanceTxt="(MAX)";
			Cursor monsterCursor=dba2.rawQuery("select * from MONSTER where id="+petId,null);
			// When the pet id has no MONSTER row, the image and text keep their previous contents.
			if(monsterCursor.getCount()!=0){
				monsterCursor.moveToFirst();
				
				int mId;
				mId = getResources().getIdentifier("monster_"+petId,"drawable", getPackageName());
				((ImageView)findViewById(R.id.petimg)).setImageResource(mId);
					
				((TextView)findViewById(R.id.pettext)).setText(monsterCursor.getString(1)+(petEnhance==0?"":enhanceTxt));
			}
			monsterCursor.close();
		}else{
			((ImageView)findViewById(R.id.petimg)).setImageDrawable(null);
			((TextView)findViewById(R.id.pettext)).setText("未裝備");
		}
		petCursor.close();
		UIUtil.setViewSize_Linear(this, findViewById(R.id.petimg), 0.2, 0.15);
		
		db2.close();
		dba2.close();
	}
	
	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View v = getWindow().getDecorView();
         WindowManager.LayoutParams p = (android.view.WindowManager.LayoutParams) v.getLayoutParams();
         p.gravity = Gravity.CENTER;
         // The window spans the full screen width and 75% of its height, centered. On 1080x1920
         // that is 1080x1440.
         p.width   = this.getResources().getDisplayMetrics().widthPixels*1;
         p.height  = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.75);
         getWindowManager().updateViewLayout(v, p);
    } 	
}
