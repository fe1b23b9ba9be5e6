/*
 * Runs the game's bar screen: a ViewFlipper of button panels, a rotating set of four local helpers
 * that can be hired, and buttons that open outside web pages. On creation it reads the player id
 * from the local SQLite database. If no id is stored yet and the device has a network, a
 * background thread fetches one from the server; the main-thread handler saves it, shows it, and
 * then starts the daily-reward request. If an id is already stored, the reward request starts at
 * once. The reward handler adds items or materials to the database, chosen by stage progress, and
 * lists them in a dialog. Helper rows in HELPER are either regenerated at random or redrawn from
 * storage, and hiring marks a single row after clearing the rest.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single click listener serves every button and helper image, and onClick dispatches on the view
 * id.
 */
public class BarActivity extends Activity implements View.OnClickListener{

	ImageView npcImg;
	TextView msgText;
	
	/**
	 * Child 0 is the first panel; scoutBt shows child 1, localHelperBt shows child 2 and contactBt
	 * shows child 3, and onBackPressed walks back through these indexes.
	 */
	ViewFlipper buttonFlipper;
	Button scoutBt;
	Button localHelperBt;
	Button onlineHelperBt;
	Button guestbookBt;
	Button registerBt;
	
	Button linkTwitterBt,linkTwitchBt,linkYoutubeBt,linkFaceBt;
	Button contactBt;
	
	/**
	 * These four-element view arrays are indexed by helper slot 0 to 3, and createRandomHelper
	 * stores slot i as HELPER row id i+1.
	 */
	LinearLayout []  helperLLArr;
	ImageView [] helperImgArr;
	TextView [] helperLvArr;
	TextView [] helperJobArr;
	
	TextView [] helperNatureArr;
	/**
	 * Holds the four helpers currently on screen, refilled by createRandomHelper or
	 * loadOfflineHelper before setHelperData draws them.
	 */
	OfflineHelper [] offlineHelperArr;
	
	/**
	 * The price shown in the hire dialog; it is recomputed from the base level each time the local
	 * helper panel opens.
	 */
	int hireGold;
	
	/**
	 * Written on the main thread, either from the database or by the id handler, and read by
	 * DailyRewardGetter on its worker thread when it builds the request.
	 */
	int playerId;
	int playerLv;
	
	/**
	 * Both are created in onCreate on the main thread, so their handleMessage bodies run on the UI
	 * thread and may touch views and show dialogs.
	 */
	Handler handler,handler2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bar);
		
		msgText=(TextView)findViewById(R.id.msgtext);
		// Status 1 is the line set used for the first panel; the hire and contact panels switch to
		// statuses 2 and 3, and going back restores 1.
		setNpcText("bar",1);
		
		
		buttonFlipper=(ViewFlipper)findViewById(R.id.buttonflipper);
		scoutBt=(Button)findViewById(R.id.scoutbt);
		localHelperBt=(Button)findViewById(R.id.localhelperbt);
		onlineHelperBt=(Button)findViewById(R.id.onlinehelperbt);
		guestbookBt=(Button)findViewById(R.id.guestbookbt);
		registerBt=(Button)findViewById(R.id.registerbt);
		
		UIUtil.setViewBounds(this, R.id.background_bar, 0d, 0d, 1d, 1d);
		UIUtil.setViewBounds(this, R.id.npcimg, 0, 0.3, 0.6, 0.9);
		UIUtil.setViewBounds(this, R.id.buttonll, 0.5, 0.4, 0.5, 0.55);
		UIUtil.setViewSize_Linear(this, R.id.hinttext, 0.5, -1);
		UIUtil.setViewBounds(this, R.id.msgtext, 0, 0.12, 1, 0.2);
		UIUtil.setViewSize_Linear(this, R.id.scoutbt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(this, R.id.guestbookbt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(this, R.id.contactbt, 0.4, 0.07);
		
		UIUtil.setViewSize_Linear(this, R.id.localhelperbt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(this, R.id.onlinehelperbt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(this, R.id.registerbt, 0.4, 0.07);
		
		UIUtil.setViewSize_Linear(this, R.id.helperimg1, 0.2, 0.15);
		UIUtil.setViewSize_Linear(this, R.id.helperimg2, 0.2, 0.15);
		UIUtil.setViewSize_Linear(this, R.id.helperimg3, 0.2, 0.15);
		UIUtil.setViewSize_Linear(this, R.id.helperimg4, 0.2, 0.15);
		
		helperLLArr=new LinearLayout[4];
		helperLLArr[0]=(LinearLayout)findViewById(R.id.helperll1);
		helperLLArr[1]=(LinearLayout)findViewById(R.id.helperll2);
		helperLLArr[2]=(LinearLayout)findViewById(R.id.helperll3);
		helperLLArr[3]=(LinearLayout)findViewById(R.id.helperll4);
		
		helperImgArr=new ImageView[4];
		helperImgArr[0]=(ImageView)findViewById(R.id.helperimg1);
		helperImgArr[1]=(ImageView)findViewById(R.id.helperimg2);
		helperImgArr[2]=(ImageView)findViewById(R.id.helperimg3);
		helperImgArr[3]=(ImageView)findViewById(R.id.helperimg4);
		
		helperLvArr=new TextView[4];
		helperLvArr[0]=(TextView)findViewById(R.id.helper1lv);
		helperLvArr[1]=(TextView)findViewById(R.id.helper2lv);
		helperLvArr[2]=(TextView)findViewById(R.id.helper3lv);
		helperLvArr[3]=(TextView)findViewById(R.id.helper4lv);
		
		helperJobArr=new TextView[4];
		helperJobArr[0]=(TextView)findViewById(R.id.helper1job);
		helperJobArr[1]=(TextView)findViewById(R.id.helper2job);
		helperJobArr[2]=(TextView)findViewById(R.id.helper3job);
		helperJobArr[3]=(TextView)findViewById(R.id.helper4job);
		
		// Left empty here and filled by createRandomHelper or loadOfflineHelper when the local
		// helper panel opens.
		offlineHelperArr=new OfflineHelper[4];
		
		helperNatureArr=new TextView[4];
		helperNatureArr[0]=(TextView)findViewById(R.id.helper1nature);
		helperNatureArr[1]=(TextView)findViewById(R.id.helper2nature);
		helperNatureArr[2]=(TextView)findViewById(R.id.helper3nature);
		helperNatureArr[3]=(TextView)findViewById(R.id.helper4nature);
		
		
		scoutBt.setOnClickListener(this);
		localHelperBt.setOnClickListener(this);
		onlineHelperBt.setOnClickListener(this);
		
		guestbookBt.setOnClickListener(this);
		registerBt.setOnClickListener(this);
		
		contactBt=(Button)findViewById(R.id.contactbt);
		contactBt.setOnClickListener(this);
		
		linkTwitterBt=(Button)findViewById(R.id.linktwitterbt);
		linkTwitchBt=(Button)findViewById(R.id.linktwitchbt);
		linkYoutubeBt=(Button)findViewById(R.id.linkyoutubebt);
		linkFaceBt=(Button)findViewById(R.id.linkfacebt);
		
		UIUtil.setViewSize_Linear(this, R.id.linktwitterbt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(this, R.id.linktwitchbt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(this, R.id.linkyoutubebt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(this, R.id.linkfacebt, 0.4, 0.07);
		
		linkTwitterBt.setOnClickListener(this);
		linkTwitchBt.setOnClickListener(this);
		linkYoutubeBt.setOnClickListener(this);
		linkFaceBt.setOnClickListener(this);
		
		((Button)findViewById(R.id.cancelhirebt)).setOnClickListener(this);
		
////getting player id from server
		handler = new Handler(){
			// Receives the server's new-id reply as a JSON array of objects, each with an "id"
			// string.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				System.out.println("-----------------------------------------");
				String result = msg.getData().getString("jsonOutput");
				System.out.println("-----------------------------------------");
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONArray(result);
					// Each array entry repeats the whole step, so with several entries the last id
					// wins and one reward request starts per entry.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject itemObject = jsonArray.getJSONObject(i);
						String idtext=itemObject.getString("id");
						System.out.println("get id:"+idtext);
						playerId=Integer.parseInt(idtext);
							SQLiteDatabase db=DbUtil.getDb("idlebrave", BarActivity.this);
							// Saving the id into row 2 of OTHER_ATTRIBUTE_2 makes the next
							// onCreate take the stored-id branch instead of asking the server
							// again.
							db.execSQL("update OTHER_ATTRIBUTE_2 set value="+idtext+" where id=2");
							// Pads to six digits, so an id of 42 is shown as "#000042".
							DecimalFormat df=new DecimalFormat("000000");
		    				((TextView)findViewById(R.id.playeridtext)).setText("#"+df.format(playerId));
		    				db.close();
		    				
				    		// The reward request is chained here because it needs playerId;
				    		// handler2 is already assigned, since onCreate sets it before any
				    		// thread starts.
				    		Thread th=new Thread(new DailyRewardGetter(BarActivity.this,handler2));
				    		th.start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

////getting daily reward from server
		handler2=new Handler(){
			// Receives the daily-reward reply; only the first array element is read, and its
			// "getReward" string decides whether anything is granted.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				System.out.println("-----------------------------------------");
				String result = msg.getData().getString("jsonOutput");
				System.out.println(result);
				System.out.println("-----------------------------------------");
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONArray(result);
					// An empty array grants nothing and opens no database.
					if (jsonArray.length() > 0) {
						JSONObject itemObject = jsonArray.getJSONObject(0);
						
						SQLiteDatabase db=DbUtil.getDb("idlebrave", BarActivity.this);
						String rewardGot=itemObject.getString("getReward");
						System.out.println("get reward:"+rewardGot);
						// The value "-1" means no reward this time, so the database is not changed
						// and no dialog appears.
						if(!rewardGot.equals("-1")){
							String msgText="";
							// Progress at or above 30 on map 2101 switches the reward from
							// consumables to materials; for example, with 2101 at 30 and 4102 at
							// 10, minerals 1 to 3 each gain 2000 and minerals 4 to 6 stay the
							// same.
							if(getStageProgress(2101)>=30){
								db.execSQL("update MINERAL_STATUS set amount=(amount+2000) where id in (1,2,3)");
								msgText+="鋼材-普通x2000\n";
								msgText+="食材-普通x2000\n";
								msgText+="建材-普通x2000";
								if(getStageProgress(4102)>=30){
									db.execSQL("update MINERAL_STATUS set amount=(amount+1000) where id in (4,5,6)");
									msgText+="\n鋼材-中級x1000\n";
									msgText+="食材-中級x1000\n";
									msgText+="建材-中級x1000";
								}
							}else{
								// Below the 2101 threshold, the reward is six rows of item 11 at
								// level 18 and two rows of item 16 at level 20, plus the mineral 3
								// bonus further down.
								db.execSQL("insert into ITEM (itemid,level) values (11,18)");//6
								db.execSQL("insert into ITEM (itemid,level) values (11,18)");
								db.execSQL("insert into ITEM (itemid,level) values (11,18)");
								db.execSQL("insert into ITEM (itemid,level) values (11,18)");
								db.execSQL("insert into ITEM (itemid,level) values (11,18)");
								db.execSQL("insert into ITEM (itemid,level) values (11,18)");
								db.execSQL("insert into ITEM (itemid,level) values (16,20)");//2
								db.execSQL("insert into ITEM (itemid,level) values (16,20)");
								msgText+="體力藥水(中)x6";
								// Progress of at least 30 on map 1503 adds three rows of item 12
								// at level 18 to the consumable reward.
								if(getStageProgress(1503)>=30){
									db.execSQL("insert into ITEM (itemid,level) values (12,18)");//3
									db.execSQL("insert into ITEM (itemid,level) values (12,18)");
									db.execSQL("insert into ITEM (itemid,level) values (12,18)");
									msgText+="\n魔力藥水(中)x3";
								}
								msgText+="\n帳篷x2";
								db.execSQL("update MINERAL_STATUS set amount=(amount+150) where id=3");
								msgText+="\n建材-普通x150";
							}
							
							AlertDialog dialog = new AlertDialog.Builder(BarActivity.this).create();
							dialog.setTitle("每日來店禮");
							dialog.setMessage(msgText);
							dialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0,int arg1) {
									arg0.dismiss();
								}
							});
							// The reply can arrive after the activity has started finishing, and
							// showing a dialog on a finishing window can fail, so the dialog is
							// skipped then.
							if(!isFinishing())
								dialog.show();
						}
						// Closed on both the granted and the "-1" path.
						db.close();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		
		// Row 2 of OTHER_ATTRIBUTE_2 stores the player id in its second column, and a value of 0
		// means none has been assigned yet.
		SQLiteDatabase db=DbUtil.getDb("idlebrave", this);
    	Cursor cc=db.rawQuery("select * from OTHER_ATTRIBUTE_2 where id=2", null);
    	if(cc.getCount()!=0){
			cc.moveToFirst();
			// With no id yet, the reward cannot be requested, so only the id request may start
			// here.
			if(cc.getInt(1)==0){
				System.out.println("request new id");
				boolean baseRequire = true;
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
				NetworkInfo netinfo = cm.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when no network is active, and that case
				// counts as offline.
				if(netinfo==null||!netinfo.isConnectedOrConnecting()){
					baseRequire=false;
				}
				
				// When offline, nothing is requested, and the id and reward wait until the
				// activity is created again.
				if(baseRequire){
					Thread th=new Thread(new NewPlayerIdGetter(this,handler));
					th.start();
				}
				}else{
				// With a stored id, the id is shown at once and the reward request starts without
				// the id round trip.
				playerId=cc.getInt(1);
				System.out.println("already have id:"+playerId);
				DecimalFormat df=new DecimalFormat("000000");
				((TextView)findViewById(R.id.playeridtext)).setText("#"+df.format(playerId));
				Thread th=new Thread(new DailyRewardGetter(this,handler2));
				th.start();
			}
		}
    	cc.close();
		db.close();	
	}
	
	
	@Override
	public void onClick(View arg0) {
		// Built on every click, but only the four helper-image cases fill in and show it.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		switch(arg0.getId()){
		
		case R.id.scoutbt:
			buttonFlipper.setInAnimation(BarActivity.this, R.anim.slide_in_right);
			buttonFlipper.setOutAnimation(BarActivity.this, R.anim.slide_out_left);
			buttonFlipper.setDisplayedChild(1);
			break;
		case R.id.localhelperbt:
			// Loads or regenerates the four helpers before the price is worked out and the panel
			// slides in.
			loadHelper();
			
			hireGold=0;
			SQLiteDatabase db=DbUtil.getDb("idlebrave", this);
			Cursor cc=db.rawQuery("select lv from ATTRIBUTE", null);
			if(cc.getCount()!=0){
				cc.moveToFirst();
				int baseLv=cc.getInt(0);
				// The fee rises by base-level tier; for example, level 25 fails the first two
				// checks and sets hireGold to 2000, and any level above 60 costs 18000.
				if(baseLv<=10){
					hireGold+=500;
				}else if(baseLv<=20){
					hireGold+=1000;
				}else if(baseLv<=30){
					hireGold+=2000;
				}else if(baseLv<=40){
					hireGold+=4000;
				}else if(baseLv<=50){
					hireGold+=7000;
				}else if(baseLv<=60){
					hireGold+=11000;
				}else{
					hireGold+=18000;
				}
			}
			cc.close();
			db.close();
			buttonFlipper.setInAnimation(BarActivity.this, R.anim.slide_in_right);
			buttonFlipper.setOutAnimation(BarActivity.this, R.anim.slide_out_left);
			buttonFlipper.setDisplayedChild(2);
			setNpcText("bar",2);
			break;
		case R.id.onlinehelperbt:
			startActivity(new Intent(this,OnlineHelperActivity.class));
			break;
		case R.id.guestbookbt:
			startActivity(new Intent(this,GuestEntranceActivity.class));
			break;
		case R.id.registerbt:
			startActivity(new Intent(this,MyDataActivity.class));
			break;
		case R.id.contactbt:
			buttonFlipper.setInAnimation(BarActivity.this, R.anim.slide_in_right);
			buttonFlipper.setOutAnimation(BarActivity.this, R.anim.slide_out_left);
			buttonFlipper.setDisplayedChild(3);
			setNpcText("bar",3);
			break;
			
		case R.id.linktwitterbt:
			// goToUrl hands the address to whatever app handles an ACTION_VIEW intent.
			goToUrl ( "https://twitter.com/samplestreamer");
			break;
		case R.id.linktwitchbt:
			goToUrl ( "http://www.twitch.tv/samplestreamer");
			break;
		case R.id.linkyoutubebt:
			goToUrl ( "https://www.youtube.com/user/samplestreamer");
			break;
		case R.id.linkfacebt:
			goToUrl ( "https://www.facebook.com/samplestreamer.live");
			break;
		case R.id.cancelhirebt:
			SQLiteDatabase db1=DbUtil.getDb("idlebrave", this);
			// Clears the hire flag on every row, then loadHelper redraws, so all four slots return
			// to the translucent background.
			db1.execSQL("update HELPER set hired=0");
			db1.close();
			loadHelper();
			break;
			
		case R.id.helperimg1:
			// The fee in the message is hireGold from the last time the local helper panel was
			// opened.
			dialog.setTitle("確定雇用？");
			dialog.setMessage("雇用傭兵可在下次探險時發揮加成效果，探險結束即解除雇用\n"+"費用為$"+hireGold+"，於出發時支付");
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,"是", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0,int arg1) {
					SQLiteDatabase db=DbUtil.getDb("idlebrave", BarActivity.this);
					// All rows are cleared first, so after the second update only helper 1 is
					// marked as hired.
					db.execSQL("update HELPER set hired=0");
					db.execSQL("update HELPER set hired=1 where id=1");
					db.close();
					loadHelper();
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,"否", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			dialog.show();
			break;
		case R.id.helperimg2:
			dialog.setTitle("確定雇用？");
			dialog.setMessage("雇用傭兵可在下次探險時發揮加成效果，探險結束即解除雇用\n"+"費用為$"+hireGold+"，於出發時支付");
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,"是", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0,int arg1) {
					SQLiteDatabase db=DbUtil.getDb("idlebrave", BarActivity.this);
					db.execSQL("update HELPER set hired=0");
					db.execSQL("update HELPER set hired=1 where id=2");
					db.close();
					loadHelper();
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,"否", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			dialog.show();
			break;
		case R.id.helperimg3:
			dialog.setTitle("確定雇用？");
			dialog.setMessage("雇用傭兵可在下次探險時發揮加成效果，探險結束即解除雇用\n"+"費用為$"+hireGold+"，於出發時支付");
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,"是", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0,int arg1) {
					SQLiteDatabase db=DbUtil.getDb("idlebrave", BarActivity.this);
					db.execSQL("update HELPER set hired=0");
					db.execSQL("update HELPER set hired=1 where id=3");
					db.close();
					loadHelper();
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,"否", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			dialog.show();
			break;
		case R.id.helperimg4:
			dialog.setTitle("確定雇用？");
			dialog.setMessage("雇用傭兵可在下次探險時發揮加成效果，探險結束即解除雇用\n"+"費用為$"+hireGold+"，於出發時支付");
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,"是", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0,int arg1) {
					SQLiteDatabase db=DbUtil.getDb("idlebrave", BarActivity.this);
					db.execSQL("update HELPER set hired=0");
					db.execSQL("update HELPER set hired=1 where id=4");
					db.close();
					loadHelper();
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,"否", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			dialog.show();
			break;
		}
		
	}
	
	public void onBackPressed(){
		// Child 3 is reached straight from the first panel, so it returns to child 0; children 2
		// and 1 step back one panel at a time.
		if(buttonFlipper.getDisplayedChild()!=0){
			buttonFlipper.setInAnimation(BarActivity.this, android.R.anim.slide_in_left);
			buttonFlipper.setOutAnimation(BarActivity.this, android.R.anim.slide_out_right);
			if(buttonFlipper.getDisplayedChild()==3){
				buttonFlipper.setDisplayedChild(0);
			}else{
				buttonFlipper.setDisplayedChild(buttonFlipper.getDisplayedChild()-1);
			}
			setNpcText("bar",1);
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Regenerates all four helpers when any stored row has finished=1 or when the table is empty;
	 * otherwise it redraws the stored rows.
	 */
	public void loadHelper(){
		SQLiteDatabase db=DbUtil.getDb("idlebrave", this);		
		Cursor c=db.rawQuery("select * from HELPER where finished=1", null);
		if(c.getCount()!=0){
			createRandomHelper();
		}else{
			Cursor cc=db.rawQuery("select * from HELPER ", null);
			if(cc.getCount()!=0){
				loadOfflineHelper();
			}else{
				createRandomHelper();
			}
			cc.close();
		}
		
		c.close();
		db.close();
	}
	
	/**
	 * Replaces the table with four fresh helpers scaled around the base level from ATTRIBUTE, or
	 * level 0 if that table has no row.
	 */
	public void createRandomHelper(){
		SQLiteDatabase db=DbUtil.getDb("idlebrave", this);		
		// Deleting first keeps the ids 1 to 4 inserted below from clashing with old rows.
		db.execSQL("delete from HELPER");
		int myLv=0;
		Cursor c=db.rawQuery("select lv from ATTRIBUTE", null);
		if(c.getCount()!=0){
			c.moveToFirst();
			myLv=c.getInt(0);
		}
		c.close();
		
		for(int i=0;i<4;i++){
			// Math.random() is in [0,1), so the job is 1 to 4 and the nature below is 1 to 5.
			int job=(int)(Math.random()*4+1);
			// The level is myLv-2 to myLv+4; a base level of 10 gives 8 to 14, and nothing raises
			// a result below zero, so level 0 can give -2.
			int helperLv=(int)(Math.random()*7)+(myLv-2);
			if(helperLv>150){helperLv=150;}
			// helpers above Lv99 get the advanced job
			if(helperLv>99){
				switch(job){
				case 1:
					job=11;
					break;
				case 2:
					job=12;
					break;
				case 3:
					job=13;
					break;
				case 4:
					job=14;
					break;
				}
			}
			
			int nature=(int)(Math.random()*5+1);
			offlineHelperArr[i]=new OfflineHelper(job, helperLv, nature, 0);
			// The row id is i+1, which matches the fixed id used by each helper image's hire case.
			db.execSQL("insert into HELPER (id,job,level,nature,hired,finished) values("+
					(i+1)+","+job+","+helperLv+","+nature+",0,0)");
			setHelperData(i,offlineHelperArr[i]);
			// Makes the image clickable and routes its taps to onClick, which opens the hire
			// dialog for that slot.
			helperImgArr[i].setClickable(true);
			helperImgArr[i].setOnClickListener(this);
		}
		db.close();
	}
	
	public void loadOfflineHelper(){
		SQLiteDatabase db=DbUtil.getDb("idlebrave", this);		
		// SQLite table names ignore case, so "Helper" reads the same table as HELPER.
		Cursor c=db.rawQuery("select * from Helper", null);
		// Anything other than exactly four rows leaves the helper views and array as they were.
		if(c.getCount()==4){
			c.moveToFirst();
			for(int i=0;i<4;i++){
				// Columns are read by position, which assumes the table's order is id, job, level,
				// nature, hired; slots follow cursor order, since there is no ORDER BY.
				int id=c.getInt(0);
				int job=c.getInt(1);
				int lv=c.getInt(2);
				int nature=c.getInt(3);
				int hired=c.getInt(4);
				offlineHelperArr[i]=new OfflineHelper(job, lv, nature, hired);
				setHelperData(i,offlineHelperArr[i]);
				helperImgArr[i].setClickable(true);
				helperImgArr[i].setOnClickListener(this);
				c.moveToNext();
			}
		}
		c.close();
		db.close();
	}
	
	/**
	 * Draws helper h into slot id: a hired helper gets an opaque white background, and the others
	 * get partly transparent white.
	 */
	public void setHelperData(int id,OfflineHelper h){
		if(h.hired==1){
			helperLLArr[id].setBackgroundColor(Color.WHITE);
		}else{
			// An alpha of 153 out of 255 is about 60 percent opacity.
			helperLLArr[id].setBackgroundColor(Color.argb(153, 255, 255, 255));
		}
		helperLvArr[id].setText("Lv"+h.level);
		// Codes 11 to 14 reuse the base job's image with a different label; any other code leaves
		// the slot's previous image and text.
		switch(h.job){
		case 1:
			helperImgArr[id].setImageResource(R.drawable.helper_warrior1);
			helperJobArr[id].setText("劍士");
			break;
		case 2:
			helperImgArr[id].setImageResource(R.drawable.helper_hunter1);
			helperJobArr[id].setText("獵人");
			break;
		case 3:
			helperImgArr[id].setImageResource(R.drawable.helper_wizard1);
			helperJobArr[id].setText("法師");
			break;
		case 4:
			helperImgArr[id].setImageResource(R.drawable.helper_priest1);
			helperJobArr[id].setText("祭司");
			break;
			
		case 11:
			helperImgArr[id].setImageResource(R.drawable.helper_warrior1);
			helperJobArr[id].setText("聖騎士");
			break;
		case 12:
			helperImgArr[id].setImageResource(R.drawable.helper_hunter1);
			helperJobArr[id].setText("刺客");
			break;
		case 13:
			helperImgArr[id].setImageResource(R.drawable.helper_wizard1);
			helperJobArr[id].setText("死靈法師");
			break;
		case 14:
			helperImgArr[id].setImageResource(R.drawable.helper_priest1);
			helperJobArr[id].setText("賢者");
			break;
		}
		
		// A nature outside 1 to 5 leaves the previous text in place.
		switch(h.nature){
		case 1:
			helperNatureArr[id].setText(" 火 ");
			break;
		case 2:
			helperNatureArr[id].setText(" 水 ");
			break;
		case 3:
			helperNatureArr[id].setText(" 風 ");
			break;
		case 4:
			helperNatureArr[id].setText(" 光 ");
			break;
		case 5:
			helperNatureArr[id].setText(" 闇 ");
			break;
		}
		
	}
	
	/**
	 * Opens the address through an ACTION_VIEW intent, so the system chooses the app that shows
	 * it.
	 */
	private void goToUrl ( String url ) {
	    Uri uriUrl = Uri.parse( url );
	    startActivity( new Intent( Intent.ACTION_VIEW, uriUrl ) );
	}

	
    /**
     * Picks one random line for the given npc and status from the asset database and shows it in
     * msgText; with no matching row, the text stays unchanged.
     */
    public void setNpcText(String npc,int status){
    	SQLiteDatabase dbAsset=DbUtil.getDbAsset("idlebrave_asset", this);
    	// ORDER BY random() shuffles the matches, so moveToFirst takes a random one.
    	Cursor cc=dbAsset.rawQuery("select * from NPC_LINES where npc='"+npc+"' and status="+status+" order by random()", null);
    	if(cc.getCount()!=0){
    		cc.moveToFirst();
    		// Column 3 holds the line, and "@#@" in stored text marks a line break.
    		String text=cc.getString(3);
    		text=text.replace("@#@", "\n");
    		msgText.setText(text);
    	}
    	cc.close();
    	dbAsset.close();
    }

    /**
     * Returns the complete value for a map, or 0 when MAP_STATUS has no row for it; reward
     * thresholds compare this against 30.
     */
    public double getStageProgress(int mapid){
    	SQLiteDatabase db=DbUtil.getDb("idlebrave", this);
    	double complete=0;
    	Cursor cc=db.rawQuery("select complete from MAP_STATUS where mapid="+mapid, null);
    	if(cc.getCount()!=0){
    		cc.moveToFirst();
    		complete=cc.getDouble(0);
    		System.out.println(mapid+":"+complete);
    	}
    	cc.close();
    	db.close();
    	return complete;
    }
    
    /**
     * Returns the lv from the first ATTRIBUTE row, or 0 when the table is empty.
     */
    public int getLv(){
    	SQLiteDatabase db=DbUtil.getDb("idlebrave", this);
    	int lv=0;
    	Cursor cc=db.rawQuery("select lv from ATTRIBUTE", null);
		if(cc.getCount()!=0){
			cc.moveToFirst();
			lv=cc.getInt(0);
		}
    	cc.close();
    	db.close();
    	return lv;
    }
	
	/**
	 * Runs on a worker thread and posts the raw reply body to the given handler under the key
	 * "jsonOutput".
	 */
	class NewPlayerIdGetter implements Runnable {
		
		Handler handler;
		public NewPlayerIdGetter(BarActivity activity,Handler handler){
			this.handler=handler;
		}
		
		@Override
		public void run() {
			try {
				String url="http://"+CommonUtil.SERVERIP+"/idlebrave_web/getnewplayerid.jsp";
				
				BasicHttpParams params=new BasicHttpParams();
				// Connecting gives up after 5000 ms; the exception lands in the catch below.
				HttpConnectionParams.setConnectionTimeout(params, 5000); 
				HttpClient client=new DefaultHttpClient(params);
				HttpGet get=new HttpGet(url);
				
				HttpResponse response=client.execute(get);
				String result=EntityUtils.toString(response.getEntity());
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("jsonOutput", result);
				msg.setData(data);
				// Only a successful reply sends a message, so on failure the handler never runs
				// and no id is saved.
				handler.sendMessage(msg);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
		
	}
	
	/**
	 * Runs on a worker thread, posts the current playerId to the reward page, and sends the raw
	 * reply body to the given handler under "jsonOutput".
	 */
	class DailyRewardGetter implements Runnable {
		
		Handler handler;
		public DailyRewardGetter(BarActivity activity,Handler handler){
			this.handler=handler;
		}
		
		@Override
		public void run() {
			try {
				String url="http://"+CommonUtil.SERVERIP+"/idlebrave_web/getdailyreward.jsp";
				
				HttpClient client=new DefaultHttpClient();
				HttpPost post=new HttpPost(url);
				
				List<BasicNameValuePair> valuePairs=new ArrayList<BasicNameValuePair>();
				// Reads the enclosing activity's playerId, which must be set before this thread
				// starts.
				valuePairs.add(new BasicNameValuePair("playerId", String.valueOf(playerId)));
				// Sent as a UTF-8 form body with a single playerId field.
				post.setEntity(new UrlEncodedFormEntity(valuePairs,"UTF-8"));
				HttpResponse response=client.execute(post);
				String result=EntityUtils.toString(response.getEntity());
				
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("jsonOutput", result);
				msg.setData(data);
				handler.sendMessage(msg);
			} catch (Exception e) {
				// Any failure is only printed, so no message is sent and no reward dialog appears.
				System.out.println(e.toString());
			}
		}
		
	}
	
	
}
