/*
 * Shows a dialog-sized screen for crafting either one piece of equipment or a chosen count of
 * items, identified by intent extras. Static definitions come from the asset database, and the
 * player's minerals, gold, level and owned items come from the game database. loadTextView
 * recomputes the needed materials, price and level, then stores them in fields that the confirm
 * handler later uses to deduct minerals and gold and insert the new rows. So loadTextView must run
 * before a confirm, and it also enables or disables the confirm button. Confirm plays a purchase
 * sound when sound is on and sets RESULT_OK.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class BuildActivity extends Activity {

	/**
	 * Row id in the asset EQUIP or ITEM table; it is also stored as equipid or itemid in the
	 * inserted rows.
	 */
	String objId;
	/**
	 * One entry per material: 1 when the owned amount covers the need, 0 otherwise. It is rebuilt
	 * on every loadTextView.
	 */
	int[] outcomeArr;
	String[] matNameArr;
	/**
	 * Mineral ids parsed from a semicolon-separated column, index-aligned with needMatAmount.
	 */
	String[] needMatId;
	/**
	 * For items, each amount is already multiplied by the chosen count.
	 */
	String[] needMatAmount;
	/**
	 * Gold cost; for items it is the total for the chosen count.
	 */
	int objPrice;
	int objLevel;
	String equipType;
	/**
	 * "equip" or "item" selects the branch in onCreate and loadTextView; any other value leaves
	 * the screen unfilled.
	 */
	String objType;
	/**
	 * Cleared by any shortfall in materials, gold or level; it drives the confirm button state.
	 */
	boolean allowBuild;
	/**
	 * Holds the player for the latest purchase sound; any earlier player is released before a new
	 * one is created.
	 */
	MediaPlayer buyMp;
	/**
	 * Replaced at the end of onCreate by CommonUtil.sndOnOff; clicks can only happen later, so
	 * they see the loaded setting.
	 */
	boolean sndOn = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.activity_build);
		
		Bundle bundle = getIntent().getExtras(); //存入需要读取EQUIP表格的id
		// objType must be present, because both branches below call equals on it.
		objId = bundle.getString("equipId");
		objType = bundle.getString("objType");
		TextView tv;
		
		// db holds player state and dbAsset holds static definitions; both are closed at the end
		// of each branch, and the click handlers open fresh connections.
		final SQLiteDatabase db = DbUtil.getDb("idlebrave",BuildActivity.this);
		SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset",
				BuildActivity.this);
		
		
		if(objType.equals("equip")){
			// Equipment does not show an owned count, so that row is hidden.
			findViewById(R.id.currcntll).setVisibility(View.GONE);
			
			Cursor qset = dbAsset.rawQuery("select * from EQUIP where id=?", new String[]{objId});
			if(qset.getCount()!=0){
				qset.moveToFirst();
				
				String nameString = qset.getString(1);
				// Column 6 holds a drawable name; getIdentifier returns 0 when no drawable
				// matches.
				int imageId = getResources().getIdentifier(qset.getString(6), "drawable",getPackageName());
				ImageView itemBt = (ImageView) findViewById(R.id.equipimg);
				itemBt.setImageResource(imageId);
				

				tv = (TextView) findViewById(R.id.nametext);
				tv.setText(nameString);
				
				UIUtil.setViewSize_Linear(BuildActivity.this, R.id.equipimg, 0.16, 0.09);
				UIUtil.setViewSize_Linear(BuildActivity.this, R.id.confirmbt, 0.5, 0.07);

				
				tv = (TextView) findViewById(R.id.effecttext);
				// Columns 3 and 4 are combined by buildEffectString and then translated for
				// display.
				tv.setText(CommonUtil.transEffect(CommonUtil.buildEffectString(
						qset.getString(3), qset.getString(4))));
				
				// This fills the material, price and level text and sets the fields that the
				// confirm handler reads.
				loadTextView();
			}

			
			final Button confirmbt = (Button) findViewById(R.id.confirmbt);

			
			confirmbt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					

					SQLiteDatabase db = DbUtil.getDb("idlebrave", BuildActivity.this);

					int i = 0;
					// Each required mineral is reduced by the amount computed in the last
					// loadTextView; no check runs here, because a disabled button blocks the click
					// when requirements are unmet.
					for(i=0;i<needMatId.length;i++){
						db.execSQL("update MINERAL_STATUS set amount=(amount-"+needMatAmount[i]+") where id="+needMatId[i]);

					}
					
					db.execSQL("update ATTRIBUTE set gold=(gold-"+objPrice+")");
					// Adds one owned equipment row with equiped set to 0 and the level from the
					// definition.
					db.execSQL("insert into  EQUIP (equipid,type,equiped,level) values (?,?,0,?)",
							new Object[]{Integer.parseInt(objId), equipType, objLevel});
					
					setResult(RESULT_OK);
					db.close();
					
					if(buyMp!=null){
						buyMp.release();
					}
					// The completion listener releases the player once playback ends.
					if(sndOn){
						buyMp = MediaPlayer.create(BuildActivity.this, R.raw.buystuff);
						buyMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						buyMp.start();
					}
					
					// The dialog closes after a single equipment craft, and the caller receives
					// RESULT_OK.
					finish();
					
				}
			});
	
			
			qset.close();
			db.close();
			dbAsset.close();
			
			
		}else if(objType.equals("item")){
			
			// The quantity controls appear only for items.
			findViewById(R.id.countll).setVisibility(View.VISIBLE);
			
			UIUtil.setViewSize_Linear(BuildActivity.this, findViewById(R.id.addbt), 0.12, 0.0675);
			UIUtil.setViewSize_Linear(BuildActivity.this, findViewById(R.id.minusbt), 0.12, 0.0675);
			UIUtil.setViewSize_Linear(BuildActivity.this, findViewById(R.id.add10bt), 0.12, 0.0675);
			UIUtil.setViewSize_Linear(BuildActivity.this, findViewById(R.id.minus10bt), 0.12, 0.0675);
			UIUtil.setViewSize_Linear(BuildActivity.this, findViewById(R.id.amounttext), 0.25,-1);
			
			findViewById(R.id.addbt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					int crntCount =Integer.parseInt(((TextView) findViewById(R.id.amounttext)).getText().toString());
					// Upper bound is 30: a count of 29 becomes 30, and 30 stays unchanged.
					if (crntCount >= 30)return;
					
					crntCount++;
					((TextView) findViewById(R.id.amounttext)).setText(crntCount+"");
					// Reloading rescales material amounts and price to the new count and
					// re-evaluates the button.
					loadTextView();
				}
			});
			
			findViewById(R.id.minusbt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					int crntCount =Integer.parseInt(((TextView) findViewById(R.id.amounttext)).getText().toString());
					// Lower bound is 0: a count of 0 is left as is.
					if(crntCount <=0)return;
					
					crntCount--;
					((TextView) findViewById(R.id.amounttext)).setText(crntCount+"");
					loadTextView();
				}
			});
			
			findViewById(R.id.add10bt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The value is clamped after adding: 25 becomes 35, then 30.
					int crntCount =Integer.parseInt(((TextView) findViewById(R.id.amounttext)).getText().toString())+10;
					if(crntCount >=30){
						crntCount=30;
					}
					((TextView) findViewById(R.id.amounttext)).setText(crntCount+"");
					loadTextView();
				}
			});
			
			findViewById(R.id.minus10bt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					int crntCount =Integer.parseInt(((TextView) findViewById(R.id.amounttext)).getText().toString());
					// 7 would drop to -3, so it becomes 0; 15 becomes 5.
					if(crntCount-10 <=0){
						crntCount=0;
					}else{
						crntCount=crntCount-10;
					}
					((TextView) findViewById(R.id.amounttext)).setText(crntCount+"");
					
					loadTextView();
				}
			});
			
			
			
			Cursor qset = dbAsset.rawQuery("select * from ITEM where id=?", new String[]{objId});
			if(qset.getCount()!=0){
				

				
				// Counts the player's rows with this item id to show how many are owned; the cast
				// makes the string argument compare as an integer.
				Cursor qset2 = db.rawQuery("select count(*) from ITEM where itemid=cast(? as integer)", new String[]{objId});
				System.out.println("select count(*) from ITEM where id="+objId);
				
				if (qset2.getCount() != 0) {

					qset2.moveToFirst();
					tv = (TextView) findViewById(R.id.currcnttext);
					tv.setText(qset2.getString(0));

					
				}
				qset2.close();
				
				
				qset.moveToFirst();
				
				
				String nameString = qset.getString(1);
				int imageId = getResources().getIdentifier(qset.getString(6), "drawable",getPackageName());
				ImageView itemBt = (ImageView) findViewById(R.id.equipimg);
				itemBt.setImageResource(imageId);
				

				tv = (TextView) findViewById(R.id.nametext);
				tv.setText(nameString);
				
				UIUtil.setViewSize_Linear(BuildActivity.this, R.id.equipimg, 0.16, 0.09);
				UIUtil.setViewSize_Linear(BuildActivity.this, R.id.confirmbt, 0.5, 0.07);

				
				tv = (TextView) findViewById(R.id.effecttext);
				tv.setText(CommonUtil.transEffect(CommonUtil.buildEffectString(
						qset.getString(3), qset.getString(4))));
				
				loadTextView();
			}

			
			final Button confirmbt = (Button) findViewById(R.id.confirmbt);

			
			confirmbt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					

					SQLiteDatabase db = DbUtil.getDb("idlebrave", BuildActivity.this);

					int i = 0;
					int parm2=0;
					for(i=0;i<needMatId.length;i++){
						db.execSQL("update MINERAL_STATUS set amount=(amount-"+needMatAmount[i]+") where id="+needMatId[i]);
						
					}
					
					db.execSQL("update ATTRIBUTE set gold=(gold-"+objPrice+")");
					
					// Inserts one row per unit of the chosen count. With a count of 0,
					// loadTextView has already scaled the costs to 0, so nothing is deducted or
					// inserted.
					parm2 =Integer.parseInt(((EditText) findViewById(R.id.amounttext)).getText().toString());
					
					for(i=0;i<parm2;i++){
						db.execSQL("insert into  ITEM (itemid,level) values (?,?)",
								new Object[]{Integer.parseInt(objId), objLevel});
					}
					((EditText) findViewById(R.id.amounttext)).setText("0");
					
					setResult(RESULT_OK);
					
					if(buyMp!=null){
						buyMp.release();
					}
					if(sndOn){
						buyMp = MediaPlayer.create(BuildActivity.this, R.raw.buystuff);
						buyMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						buyMp.start();
					}
					
					
					loadTextView();
					db.close();
					
				}
			});
	
			
			qset.close();
			db.close();
			dbAsset.close();
			
		}
		
		// Read after the listeners are registered, which is fine because they only run on later
		// clicks.
		sndOn = CommonUtil.sndOnOff(this);
		
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// 获取Window的DecorView
		View decorView = getWindow().getDecorView();
		// 获取WindowManager.LayoutParams，主要是设置占屏幕的大小
		WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decorView
				.getLayoutParams();
		// 调整dialog背景大小
		layoutParams.gravity = Gravity.CENTER;
		// Centers the window at 90% of screen width and 80% of height; a 1080x1920 screen gives
		// 972x1536.
		layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
		layoutParams.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.80);

		getWindowManager().updateViewLayout(decorView, layoutParams);
	}

	/**
	 * Re-reads the definition and player state, rebuilds the requirement texts, refreshes the
	 * fields the confirm handlers read, and sets the button to enabled or disabled from
	 * allowBuild.
	 */
	public void loadTextView() {
		TextView tv = null;
		int ownGold = 0;
		int ownLev = 0;
		// Starts as true, and every failed check below sets it to false.
		allowBuild = true;

		SQLiteDatabase db = DbUtil.getDb("idlebrave",BuildActivity.this);
		SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset",
				BuildActivity.this);

		String outputString = "", nameString;
		Cursor qset;
		
		if(objType.equals("equip")){

			qset = dbAsset.rawQuery("select * from EQUIP where id=?", new String[]{objId});
			
			if(qset.getCount()!=0){
				qset.moveToFirst();
				
				nameString = qset.getString(1);

				int imageId = getResources().getIdentifier(qset.getString(6), "drawable",getPackageName());
				ImageView itemBt = (ImageView) findViewById(R.id.equipimg);
				itemBt.setImageResource(imageId);
				

				tv = (TextView) findViewById(R.id.nametext);
				tv.setText(nameString);
				
				UIUtil.setViewSize_Linear(BuildActivity.this, R.id.equipimg, 0.16, 0.09);
				UIUtil.setViewSize_Linear(BuildActivity.this, R.id.confirmbt, 0.5, 0.07);

				
				tv = (TextView) findViewById(R.id.effecttext);
				tv.setText(CommonUtil.transEffect(CommonUtil.buildEffectString(
						qset.getString(3), qset.getString(4))));
				
				
				outputString = "";
				
				// Columns 12 and 13 are parallel semicolon lists: ids "3;5" with amounts "10;2"
				// mean 10 of mineral 3 and 2 of mineral 5.
				needMatId = qset.getString(12).split(";");
				needMatAmount = qset.getString(13).split(";");
				
				matNameArr = new String[needMatAmount.length];
				outcomeArr = new int[needMatAmount.length];

				objPrice = qset.getInt(5);
				objLevel = qset.getInt(7);
				equipType = qset.getString(8);
				
				
				
				if(needMatId!=null){
					for(int i =0;i<needMatId.length;i++){
						Cursor qset2 = db.rawQuery("select amount from MINERAL_STATUS where id="+needMatId[i], null);
						qset2.moveToFirst();
						// Owning exactly the required amount is enough.
						if(qset2.getInt(0)>=Integer.parseInt(needMatAmount[i])){
							outcomeArr[i]=1;
						}else{
							outcomeArr[i]=0;
							allowBuild=false;
						}

						Cursor qset3 = dbAsset.rawQuery("select name from MINERAL where id="+needMatId[i], null);
						qset3.moveToFirst();
						matNameArr[i] = qset3.getString(0);
						
		
						// Each material adds its name, then an indented line with the required and
						// held amounts, marked as insufficient when short.
						outputString = outputString + matNameArr[i] +
										"\n    需求:"+needMatAmount[i]+" (持有:"+qset2.getInt(0)+")" 
										+ (outcomeArr[i]==1?"\n":" (不足)\n");
						
						qset2.close();
						qset3.close();
					}
						
					
				}
				
				tv = (TextView) findViewById(R.id.materialtext);
				tv.setText(outputString);

				
			}
			qset.close();
			
		}else if(objType.equals("item")){

			qset = dbAsset.rawQuery("select * from ITEM where id=?", new String[]{objId});
			
			if(qset.getCount()!=0){
				

				
				// The item branch also refreshes the owned count, since it changes after each
				// confirm.
				Cursor qset2 = db.rawQuery("select count(*) from ITEM where itemid=cast(? as integer)", new String[]{objId});
				System.out.println("select count(*) from ITEM where id="+objId);
				
				if (qset2.getCount() != 0) {

					qset2.moveToFirst();
					tv = (TextView) findViewById(R.id.currcnttext);
					tv.setText(qset2.getString(0));

					
				}
				qset2.close();
				qset.moveToFirst();

				
				nameString = qset.getString(1);
				int imageId = getResources().getIdentifier(qset.getString(6), "drawable",getPackageName());
				


				tv = (TextView) findViewById(R.id.nametext);
				tv.setText(nameString);
				
				
				tv = (TextView) findViewById(R.id.effecttext);
				tv.setText(CommonUtil.transEffect(CommonUtil.buildEffectString(
						qset.getString(3), qset.getString(4))));
				
				
				outputString = "";
				
				
				// Item definitions keep the material lists in columns 10 and 11 instead of 12 and
				// 13.
				needMatId = qset.getString(10).split(";");
				needMatAmount = qset.getString(11).split(";");
				
				for(int i =0;i<needMatAmount.length;i++){
					// Per-unit needs are scaled by the chosen count: "4" with a count of 3 becomes
					// "12", and a count of 0 makes every need 0.
					needMatAmount[i]=(Integer.parseInt(needMatAmount[i])*Integer.parseInt(((EditText) findViewById(R.id.amounttext)).getText().toString()))+"";
				}
				
				
				matNameArr = new String[needMatAmount.length];
				outcomeArr = new int[needMatAmount.length];

				// Unit price times count, e.g. 50 × 3 = 150.
				objPrice = qset.getInt(5)*Integer.parseInt(((EditText) findViewById(R.id.amounttext)).getText().toString());
				objLevel = qset.getInt(7);
				equipType = "";
				
				
				
				if(needMatId!=null){
					for(int i =0;i<needMatId.length;i++){
						Cursor qset3 = db.rawQuery("select amount from MINERAL_STATUS where id="+needMatId[i], null);
						System.out.println("select amount from MINERAL_STATUS where id="+needMatId[i]);
						qset3.moveToFirst();
						if(qset3.getInt(0)>=Integer.parseInt(needMatAmount[i])){
							outcomeArr[i]=1;
						}else{
							outcomeArr[i]=0;
							allowBuild=false;
						}

						Cursor qset4 = dbAsset.rawQuery("select name from MINERAL where id="+needMatId[i], null);
						qset4.moveToFirst();
						matNameArr[i] = qset4.getString(0);
						
		
						outputString = outputString + matNameArr[i] + 
										"\n    需求:"+needMatAmount[i]+" (持有:"+qset3.getInt(0)+")" 
										+ (outcomeArr[i]==1?"\n":" (不足)\n");
						
						qset3.close();
						qset4.close();
					}
						
					
				}
				
				tv = (TextView) findViewById(R.id.materialtext);
				tv.setText(outputString);

				
			}
			qset.close();
		}
		
		
		// Player gold is read from the first ATTRIBUTE row and stays 0 if there are no rows.
		qset = db.rawQuery("select gold from ATTRIBUTE ", null);
		if (qset.getCount() != 0) {

			qset.moveToFirst();
			ownGold = qset.getInt(0);
		}
		qset.close();

		tv = (TextView) findViewById(R.id.pricetext);
		tv.setText("工本費 $"+objPrice+"(持有:"+ownGold+")"+(ownGold<objPrice?"(不足)":""));
		
		// Only strictly less gold blocks crafting; an equal amount is allowed.
		if(ownGold<objPrice){
			allowBuild=false;
		}

		// Player level is read the same way and defaults to 0.
		qset = db.rawQuery("select lv from ATTRIBUTE ", null);
		if (qset.getCount() != 0) {

			qset.moveToFirst();
			ownLev = qset.getInt(0);
		}
		qset.close();

		tv = (TextView) findViewById(R.id.leveltext);
		tv.setText("等級 "+objLevel+"(目前:"+ownLev+")"+(ownLev<objLevel?"(不足)\n":"\n"));
		
		if(ownLev<objLevel){
			allowBuild=false;
		}
		
		// The button is disabled with the text "cannot make" and background option02; otherwise it
		// shows "make" with option01. Because this runs after every count change, the button
		// always matches the current count.
		if(allowBuild==false){
			findViewById(R.id.confirmbt).setEnabled(false);
			((Button) findViewById(R.id.confirmbt)).setText("無法製作");
			findViewById(R.id.confirmbt).setBackgroundResource(R.drawable.option02);
		}else{
			findViewById(R.id.confirmbt).setEnabled(true);
			((Button) findViewById(R.id.confirmbt)).setText("製作");
			findViewById(R.id.confirmbt).setBackgroundResource(R.drawable.option01);
		}
		
		// Both connections are closed on every call; each caller opens its own.
		db.close();
		dbAsset.close();
	}
}
