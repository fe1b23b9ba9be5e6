/*
 * Runs the lab screen, where a ViewFlipper moves between a start page (child 0), a page shown when
 * the friend is present (child 2), a head-patting page (child 3), a robot-upgrade page (child 4)
 * and a friend-patting page (child 5). Button clicks move forward through these pages and
 * onBackPressed steps back through them. onCreate reads the character name and the metal stock
 * from the local database and makes the player settle the friend's sex through chkFriendSex. It
 * then uses getStageProgress to choose the first page and to decide which buttons to show. The
 * upgrade page loads the robot levels into fields, and the three upgrade buttons read those fields
 * with metalCount, then write the new values to both the fields and the database. Every database
 * use opens its own connection through DbUtil and closes it when done.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * Registers itself as the click listener of every button looked up in onCreate, so all button
 * behaviour goes through the single onClick switch on view id.
 */
public class LabActivity extends Activity implements View.OnClickListener, Runnable{

	/**
	 * Screen size in pixels, read once in onCreate; the width only feeds patInterval.
	 */
	int screenWidth, screenHeight;
    Handler handler;
    /**
     * Satisfaction counter shown as headPoint/10 percent, so 1000 stands for 100.0%. The handlers
     * only read it, and they treat exactly 1000 as the finished state.
     */
    int headPoint = 0;
    float touchX, touchY;
    TextView headPointText;
    Button patHeadBt, patFriendBt, sisterBt;
    /**
     * One fortieth of the screen width; a 1080-pixel-wide screen gives 1080 / 40 = 27.
     */
    int patInterval; 
    /**
     * While headPoint is below 1000, the handlers use this flag to choose between the two sister
     * sprites.
     */
    boolean pressInArea;
    double patXBefore, patXAfter;
    ImageView patHeadImg;
	ViewFlipper moveFlipper;
	ImageView swipeImg, npcImg;
	/**
	 * Picks the swipe frame in the handlers. Values 0 and 2 share one drawable, so counting 0
	 * through 3 shows frames 0, 1, 0, 2. Any other value leaves the image as it was.
	 */
	int swipeImgId = 0;
	
	ViewFlipper dialogVF, msgVF;
	
	//chara name
	String charaName;
	Button upgradeBt, upHeadBt, upHandBt, upBodyBt;
	boolean moveInArea;
	/**
	 * Mirror the OTHER_ATTRIBUTE rows 12 (head), 13 (hand) and 14 (body). They are loaded only
	 * when the upgrade page opens, and the upgrade dialogs read them to pick a cost.
	 */
	int robotHead = 0, robotHand = 0, robotBody = 0;
	
	//msg
	TextView msgText;
	
	/**
	 * Becomes true when map 3002 progress reaches 30. It decides whether back from child 0 goes to
	 * child 2 or leaves the activity.
	 */
	boolean friendHere = false;
	
	/**
	 * metalCount mirrors the metal row 13 of MINERAL_STATUS and is lowered together with it on
	 * each upgrade. maxUpgrade caps every part at level 3; at the cap the dialog only reports the
	 * limit.
	 */
	int metalCount = 0, maxUpgrade = 3;
	/**
	 * Set to 1 or 2 by chkFriendSex, matching the value stored in OTHER_ATTRIBUTE row 1.
	 */
	int friendSex;
	boolean satisfied;
	int dollShown = 2;
	int dollHave = 0;
	
	int sisterLvNow, sisterLvMax;
	
	
    /**
     * Order matters here: msgText must be found and charaName read before chkFriendSex runs,
     * because chkFriendSex writes a greeting that contains the name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lab);
        
        screenHeight = getResources().getDisplayMetrics().heightPixels;
		screenWidth = getResources().getDisplayMetrics().widthPixels;     
        patInterval = screenWidth / 40;
        
    	moveFlipper = (ViewFlipper) findViewById(R.id.moveflipper);
    	
    	headPointText = (TextView) findViewById(R.id.headpointtext);
    	
    	
    	patHeadBt = (Button) findViewById(R.id.patheadbt);
    	patHeadBt.setOnClickListener(this);
    	sisterBt = (Button) findViewById(R.id.sisterbt);
    	sisterBt.setOnClickListener(this);
    	patFriendBt = (Button) findViewById(R.id.patfriendbt);
    	patFriendBt.setOnClickListener(this);
    	upgradeBt = (Button) findViewById(R.id.upgradebt);
    	upgradeBt.setOnClickListener(this);
    	    	
    	upHeadBt = (Button) findViewById(R.id.upheadbt);    	
    	upHandBt = (Button) findViewById(R.id.uphandbt);
    	upBodyBt = (Button) findViewById(R.id.upbodybt);
    	upHeadBt.setOnClickListener(this);
    	upHandBt.setOnClickListener(this);
    	upBodyBt.setOnClickListener(this);
    	
    	npcImg = (ImageView) findViewById(R.id.npcimg);
    	
    	patHeadImg = (ImageView) findViewById(R.id.pathead_01);
    	swipeImg = (ImageView) findViewById(R.id.swipeimg);
    	
    	dialogVF = (ViewFlipper) findViewById(R.id.dialogvf);
    	msgVF = (ViewFlipper) findViewById(R.id.msgvf);
    	
    	msgText = (TextView) findViewById(R.id.msgtext);
    	
    	
        UIUtil.setViewBounds(this, R.id.friendimg, 0, 0.3, 0.65, 0.7);
        UIUtil.setViewBounds(this, R.id.npcimg, 0, 0.3, 0.65, 0.7);
        
        UIUtil.setViewBounds(this, R.id.patheadbt, 0.6, 0.4, 0.4, 0.07);
        UIUtil.setViewBounds(this, R.id.upgradebt, 0.6, 0.5, 0.4, 0.07);
        // patheadbt and sisterbt get identical bounds, and all bounds are given as fractions
        // between 0 and 1.
        UIUtil.setViewBounds(this, R.id.sisterbt, 0.6, 0.4, 0.4, 0.07);
        UIUtil.setViewBounds(this, R.id.patfriendbt, 0.6, 0.6, 0.4, 0.07);
        
        UIUtil.setViewBounds(this, R.id.upheadbt, 0.4, 0.1, 0.5, 0.07);
        UIUtil.setViewBounds(this, R.id.uphandbt, 0.5, 0.5, 0.5, 0.07);
        UIUtil.setViewBounds(this, R.id.upbodybt, 0.45, 0.8, 0.5, 0.07);
        
        
        UIUtil.setViewBounds(this, R.id.background_lab, 0, 0, 1, 1);
        UIUtil.setViewBounds(this, R.id.msgtext, 0, 0.12, 1, 0.2);
        UIUtil.setViewBounds(this, R.id.friendtext, 0, 0.12, 1, 0.2);
        UIUtil.setViewBounds(this, R.id.msgvf, 0, 0.18, 1, 0.1);     
        
        UIUtil.setViewBounds(this, R.id.headpointtext, 0, 0.1, 1, 0.1);
        UIUtil.setViewBounds(this, R.id.pathead_01, 0, 0.25, 1, 0.75);
        UIUtil.setViewBounds(this, R.id.swipeimg, 0, 0.24, 1, 0.1);
        
        UIUtil.setViewBounds(this, R.id.dialogvf, 0.05, 0.7, 0.9, 0.2);
        
        pressInArea = false;
        moveInArea = false;
        satisfied = false;   	
    	
    	
    	SQLiteDatabase dbLab = DbUtil.getDb("idlebrave", this);  	
    	// Only the first row's name is used. If ATTRIBUTE is empty, charaName stays null and Java
    	// string concatenation writes it as "null" in the greeting.
    	Cursor cursorLab = dbLab.rawQuery("select name from ATTRIBUTE", null);
    	if (cursorLab.getCount() != 0){
    		cursorLab.moveToFirst();
    		charaName = cursorLab.getString(0);
    	}
    	cursorLab.close(); 
    	
    	// Takes the second column of metal row 13 as the starting stock. If the row is missing,
    	// metalCount keeps 0, so every priced upgrade reports missing material.
    	Cursor cursorMetal = dbLab.rawQuery("select * from MINERAL_STATUS where id=13" , null);
		if (cursorMetal.getCount() !=0){
			cursorMetal.moveToFirst();
			metalCount = cursorMetal.getInt(1);
		}  
		cursorMetal.close();
		
		// Closed before chkFriendSex and getStageProgress, which each open their own connection.
		dbLab.close(); 
		
		chkFriendSex();
    	
		// Compares the stored completion value against 30. For example, 29.5 keeps the friend away
		// and 30.0 brings the friend in; a map with no row counts as 0.
		if (getStageProgress(3002) >= 30){
			friendHere = true;
		}
		
		if (friendHere){
			moveFlipper.setDisplayedChild(2);
		}else{
			moveFlipper.setDisplayedChild(0);
		}
		
		// INVISIBLE rather than GONE, so the hidden buttons still keep their space in the layout.
		if (getStageProgress(3903) >= 30){
			findViewById(R.id.upgradebt).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.upgradebt).setVisibility(View.INVISIBLE);
		}
		
		if (getStageProgress(4302) >= 30){
			findViewById(R.id.patfriendbt).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.patfriendbt).setVisibility(View.INVISIBLE);
		}
		
		
    }
    
    /**
     * Reads the second column of OTHER_ATTRIBUTE row 1. A value of 0 starts the choice dialogs; 1
     * or 2 sets the friend image and greeting. Any other value, or a missing row, changes nothing.
     */
    public void chkFriendSex(){
    	SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
        Cursor cursorOth = db.rawQuery("select * from OTHER_ATTRIBUTE where id=1", null);
    	if (cursorOth.getCount()!=0){
    		cursorOth.moveToFirst();
    		if (cursorOth.getInt(1)==0){
    			// Not cancelable, so the back key cannot close it; the player has to pick one of
    			// the two buttons.
    			AlertDialog ad = new AlertDialog.Builder(LabActivity.this).create();
    			ad.setCancelable(false); 
    			ad.setMessage("雖然有點遲了，請先決定一下「友人」的性別");
    			ad.setButton(AlertDialog.BUTTON_NEGATIVE, "男性", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					// A second, also non-cancelable, dialog confirms the choice, because the
    					// stored value cannot be changed once written.
    					AlertDialog ad_sure = new AlertDialog.Builder(LabActivity.this).create();
    					ad_sure.setCancelable(false); 
    					ad_sure.setMessage("確定選擇男性嗎?\n決定之後即無法更改");
    					ad_sure.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							SQLiteDatabase dbOth = DbUtil.getDb("idlebrave", LabActivity.this);  							
    							// Stores 1, which the branch below pairs with labfriend1 and the
    							// greeting that mentions an older brother.
    							dbOth.execSQL("update OTHER_ATTRIBUTE set value=1 where id=1");
    							dbOth.close();
    							dialog.dismiss();
    							// Calls the method again so the value just written is read back
    							// and applied to the image, the greeting and friendSex.
    							chkFriendSex();
    						}
    					});
    					ad_sure.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							// Declining leads back here, and with the value still 0 the choice
    							// dialog opens again; the loop only ends once 1 or 2 is stored.
    							chkFriendSex();
    						}
    					});
    					ad_sure.show();
    					// The first dialog is dismissed only after the confirmation is shown.
    					dialog.dismiss();  												
    				}
    			});
    			ad.setButton(AlertDialog.BUTTON_POSITIVE, "女性", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					AlertDialog ad_sure = new AlertDialog.Builder(LabActivity.this).create();
    					ad_sure.setCancelable(false); 
    					ad_sure.setMessage("確定選擇女性嗎?\n決定之後即無法更改");
    					ad_sure.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							SQLiteDatabase dbOth = DbUtil.getDb("idlebrave", LabActivity.this);  							
    							// Stores 2, which pairs with labfriend2 and the greeting that
    							// mentions an older sister.
    							dbOth.execSQL("update OTHER_ATTRIBUTE set value=2 where id=1");
    							dbOth.close();
    							dialog.dismiss();
    							chkFriendSex();
    						}
    					});
    					ad_sure.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							chkFriendSex();
    						}
    					});
    					ad_sure.show();
    					dialog.dismiss();
    				}
    			});
    			ad.show();
    		} else if (cursorOth.getInt(1)==1){
    			friendSex = 1;
    			((ImageView) findViewById(R.id.friendimg)).setImageResource(R.drawable.labfriend1);
    			msgText.setText("啊，是 " + charaName + " 耶！哥哥他現在因為工作到別的地方去了，我正在等他，要一起玩嗎？");
    		} else if (cursorOth.getInt(1)==2){
    			friendSex = 2;
    			((ImageView) findViewById(R.id.friendimg)).setImageResource(R.drawable.labfriend2);
    			msgText.setText("啊，是 " + charaName + " 耶！姊姊她現在因為工作到別的地方去了，我正在等她，要一起玩嗎？");
    		}
    	}   	
    	cursorOth.close();
    	// The dialog callbacks run after this connection is closed, so each of them opens its own.
    	db.close(); 
    }

	
	@Override
	public void onClick(View v) {
		AlertDialog ad = new AlertDialog.Builder(LabActivity.this).create();
		SQLiteDatabase dbLab = DbUtil.getDb("idlebrave", this);
		int tmpMetal;
		
		
		switch (v.getId()) {
		case R.id.patheadbt:
			// Reads only the first row of FRIEND_STATUS; if the table is empty, pointUnit keeps
			// its earlier value.
			Cursor cursorFriL = dbLab.rawQuery("select * from FRIEND_STATUS", null);
			if (cursorFriL.getCount()!=0){
				cursorFriL.moveToFirst();
				// Maps the first column to the sister view's pointUnit: 100 or more gives 35, 60
				// or more gives 30, 30 or more gives 25, 10 or more gives 20, and anything lower
				// gives 15. For example, 45 gives 25.
				if (cursorFriL.getInt(0)>=100){
					((SurfaceView_Sister) findViewById(R.id.surfaceViewSister1)).pointUnit = 35;
				} else if (cursorFriL.getInt(0)>=60){
					((SurfaceView_Sister) findViewById(R.id.surfaceViewSister1)).pointUnit = 30;
				} else if (cursorFriL.getInt(0)>=30){
					((SurfaceView_Sister) findViewById(R.id.surfaceViewSister1)).pointUnit = 25;
				} else if (cursorFriL.getInt(0)>=10){
					((SurfaceView_Sister) findViewById(R.id.surfaceViewSister1)).pointUnit = 20;
				} else {
					((SurfaceView_Sister) findViewById(R.id.surfaceViewSister1)).pointUnit = 15;
				}				
			}
		    cursorFriL.close();
			// The animations are set before the child changes, so this switch slides in from the
			// right while back presses use the opposite direction.
			moveFlipper.setInAnimation(this, R.anim.slide_in_right);
	    	moveFlipper.setOutAnimation(this, R.anim.slide_out_left);
	    	moveFlipper.setDisplayedChild(3); 
	    	
	    	// onBackPressed hides this view again when it leaves child 3.
	    	findViewById(R.id.surfaceViewSister1).setVisibility(View.VISIBLE);
	    	
			// Replaces any earlier handler. A Handler built without a Looper binds to the current
			// UI thread, so handleMessage can touch views. The message content is ignored, and
			// every message redraws the text, swipe frame and sprite.
			handler = new Handler(){
				public void handleMessage(Message msg) {
					System.out.println("pat thread");
					// For example, headPoint 735 is shown as 73.5%.
					headPointText.setText("滿足度:" + ((double) headPoint/10) + "%");
					
					switch (swipeImgId) {
						case 0:
							swipeImg.setImageResource(R.drawable.swipe_0);
							break;
						case 1:
							swipeImg.setImageResource(R.drawable.swipe_1);
							break;
						case 2:
							swipeImg.setImageResource(R.drawable.swipe_0);
							break;
						case 3:
							swipeImg.setImageResource(R.drawable.swipe_2);
							break;
					}
					
					// The dialogVF check makes the flip to the second child of both flippers
					// happen once; later messages at 1000 find child 1 already shown and do not
					// repeat the animation.
					if (headPoint==1000){
						if (dialogVF.getDisplayedChild()==0){
							patHeadImg.setImageResource(R.drawable.sister_03_l);
			    			dialogVF.setInAnimation(LabActivity.this, R.anim.slide_in_bottom);
			    	    	dialogVF.setOutAnimation(LabActivity.this, R.anim.slide_out_top);
			    	    	msgVF.setInAnimation(LabActivity.this, R.anim.slide_in_bottom);
			    	    	msgVF.setOutAnimation(LabActivity.this, R.anim.slide_out_top);
		    	    	dialogVF.setDisplayedChild(1);
		    	    	msgVF.setDisplayedChild(1);
						}
					}
					
					// Any value other than 1000 goes back to choosing the sprite by pressInArea.
					if (headPoint!=1000){
						if (pressInArea) {
							patHeadImg.setImageResource(R.drawable.sister_04_l);
						} else {
							patHeadImg.setImageResource(R.drawable.sister_02_l);
						}
					}
				}
			};
			
			
			break;
			
			
		case R.id.upgradebt:
			moveFlipper.setInAnimation(this, R.anim.slide_in_right);
	    	moveFlipper.setOutAnimation(this, R.anim.slide_out_left);
	    	moveFlipper.setDisplayedChild(4);
	    	
	    	// Turns stored levels of 0 into 1 before reading them. This way the first upgrade
	    	// costs 300 and does not fall through to the 0-cost branch.
	    	dbLab.execSQL("update OTHER_ATTRIBUTE set value=1 where value=0 and id in (12,13,14)");
	    	Cursor cursorUpgrade = dbLab.rawQuery("select * from OTHER_ATTRIBUTE where id in (12,13,14)", null);
	    	// Rows may come back in any order; each row is matched to a field by its id in column
	    	// 0.
	    	cursorUpgrade.moveToFirst();
	    	if (cursorUpgrade.getCount()!=0){
	    		for (int i=0; i<cursorUpgrade.getCount(); i++){
	    			if (cursorUpgrade.getInt(0)==12){
		    			robotHead = cursorUpgrade.getInt(1);
		    		} else if (cursorUpgrade.getInt(0)==13){
		    			robotHand = cursorUpgrade.getInt(1);
		    		} else if (cursorUpgrade.getInt(0)==14){
		    			robotBody = cursorUpgrade.getInt(1);
		    		}
	    			cursorUpgrade.moveToNext();
	    		}	    		
	    	}
	    	cursorUpgrade.close();
			break;
			
		case R.id.patfriendbt:
	    	moveFlipper.setInAnimation(this, R.anim.slide_in_right);
	    	moveFlipper.setOutAnimation(this, R.anim.slide_out_left);
	    	moveFlipper.setDisplayedChild(5);
	    	
	    	findViewById(R.id.surfaceViewFriend1).setVisibility(View.VISIBLE);
	    	
			// Same body as the sister handler, driving the same shared text, swipe and sprite
			// views.
			handler = new Handler(){
				public void handleMessage(Message msg) {
					System.out.println("pat thread");
					headPointText.setText("滿足度:" + ((double) headPoint/10) + "%");
					
					switch (swipeImgId) {
						case 0:
							swipeImg.setImageResource(R.drawable.swipe_0);
							break;
						case 1:
							swipeImg.setImageResource(R.drawable.swipe_1);
							break;
						case 2:
							swipeImg.setImageResource(R.drawable.swipe_0);
							break;
						case 3:
							swipeImg.setImageResource(R.drawable.swipe_2);
							break;
					}
					
					if (headPoint==1000){
						if (dialogVF.getDisplayedChild()==0){
							patHeadImg.setImageResource(R.drawable.sister_03_l);
			    			dialogVF.setInAnimation(LabActivity.this, R.anim.slide_in_bottom);
			    	    	dialogVF.setOutAnimation(LabActivity.this, R.anim.slide_out_top);
			    	    	msgVF.setInAnimation(LabActivity.this, R.anim.slide_in_bottom);
			    	    	msgVF.setOutAnimation(LabActivity.this, R.anim.slide_out_top);
		    	    	dialogVF.setDisplayedChild(1);
		    	    	msgVF.setDisplayedChild(1);
						}
					}
					
					if (headPoint!=1000){
						if (pressInArea) {
							patHeadImg.setImageResource(R.drawable.sister_04_l);
						} else {
							patHeadImg.setImageResource(R.drawable.sister_02_l);
						}
					}
				}
			};
			
			
			break;
			
		case R.id.uphandbt:
			ad.setTitle("機體升級");
			// Cost goes by the current level: from 1 it costs 300, from 2 it costs 800. Other
			// levels cost 0, and level 3 never reaches a purchase because of the cap check.
			if (robotHand==1) {
				tmpMetal = 300;
			} else if (robotHand==2) {
				tmpMetal = 800;
			} else {
				tmpMetal = 0;
			}
			
			// Only exact equality with the cap blocks the upgrade.
			if (robotHand==maxUpgrade){
				ad.setMessage("等級已達上限(MAX：" + maxUpgrade + ")");
    			ad.setButton(AlertDialog.BUTTON_NEGATIVE, "確定", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();  											
    				}
    			});
			}else {
				ad.setMessage("武裝等級：" + robotHand + "->" + (robotHand+1) + "\n　　　　　(MAX：" + maxUpgrade + ")\n需求特殊金屬：" + tmpMetal + "\n　　　　　(持有：" + metalCount + ")");
				// Example: at hand level 2 with 500 metal, the text shows 2->3, cost 800, held
				// 500. Since 500 < 800, the only button closes the dialog.
				if (metalCount < tmpMetal){
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, "材料不足", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();  											
	    				}
	    			});
				}else{
					// A final copy, because the anonymous listener can only capture a final local.
					final int tmpMetal1 = tmpMetal;
					
	    			// The confirm label sits in the negative button slot and the decline label in
	    			// the positive one.
	    			ad.setButton(AlertDialog.BUTTON_NEGATIVE, "是", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					SQLiteDatabase dbLab = DbUtil.getDb("idlebrave", LabActivity.this);	    						
	    					// Raises hand row 13 and takes the cost from metal row 13. The fields
	    					// are updated too, so the next dialog shows the new level and stock
	    					// without reloading.
	    					dbLab.execSQL("update OTHER_ATTRIBUTE set value=(value+1) where id=13");
	    					dbLab.execSQL("update MINERAL_STATUS set amount=(amount-" + tmpMetal1 + ") where id=13");
	    					robotHand+=1;
	    					metalCount-=tmpMetal1;
	    					dbLab.close();
	    					dialog.dismiss();  							
	    				}
	    			});
	    			ad.setButton(AlertDialog.BUTTON_POSITIVE, "否", new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    				}
	    			});
	     		}
			}
			ad.show();			
			break;
			
		case R.id.upheadbt:
			ad.setTitle("機體升級");
			// Same cost rule as the hand, applied to the head level.
			if (robotHead==1) {
				tmpMetal = 300;
			} else if (robotHead==2) {
				tmpMetal = 800;
			} else {
				tmpMetal = 0;
			}
			
			if (robotHead==maxUpgrade){
				ad.setMessage("等級已達上限(MAX：" + maxUpgrade + ")");
    			ad.setButton(AlertDialog.BUTTON_NEGATIVE, "確定", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();  											
    				}
    			});
			}else {
				ad.setMessage("頭部等級：" + robotHead + "->" + (robotHead+1) + "\n　　　　　(MAX：" + maxUpgrade + ")\n需求特殊金屬：" + tmpMetal + "\n　　　　　(持有：" + metalCount + ")");
				if (metalCount < tmpMetal){
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, "材料不足", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();  											
	    				}
	    			});
				}else{
					final int tmpMetal1 = tmpMetal;
					
	    			ad.setButton(AlertDialog.BUTTON_NEGATIVE, "是", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					SQLiteDatabase dbLab = DbUtil.getDb("idlebrave", LabActivity.this);	    						
	    					// Head level lives in OTHER_ATTRIBUTE row 12, and its cost comes from
	    					// the same metal row 13.
	    					dbLab.execSQL("update OTHER_ATTRIBUTE set value=(value+1) where id=12");
	    					dbLab.execSQL("update MINERAL_STATUS set amount=(amount-" + tmpMetal1 + ") where id=13");
	    					robotHead+=1;
	    					metalCount-=tmpMetal1;
	    					dbLab.close();
	    					dialog.dismiss();  							
	    				}
	    			});
	    			ad.setButton(AlertDialog.BUTTON_POSITIVE, "否", new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    				}
	    			});
	     		}
			}
			ad.show();			
			break;
			
		case R.id.upbodybt:
			ad.setTitle("機體升級");
			// Same cost rule as the hand, applied to the body level.
			if (robotBody==1) {
				tmpMetal = 300;
			} else if (robotBody==2) {
				tmpMetal = 800;
			} else {
				tmpMetal = 0;
			}
			
			if (robotBody==maxUpgrade){
				ad.setMessage("等級已達上限(MAX：" + maxUpgrade + ")");
    			ad.setButton(AlertDialog.BUTTON_NEGATIVE, "確定", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();  											
    				}
    			});
			}else {
				ad.setMessage("軀體等級：" + robotBody + "->" + (robotBody+1) + "\n　　　　　(MAX：" + maxUpgrade + ")\n需求特殊金屬：" + tmpMetal + "\n　　　　　(持有：" + metalCount + ")");
				if (metalCount < tmpMetal){
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, "材料不足", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();  											
	    				}
	    			});
				}else{
					final int tmpMetal1 = tmpMetal;
					
	    			ad.setButton(AlertDialog.BUTTON_NEGATIVE, "是", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					SQLiteDatabase dbLab = DbUtil.getDb("idlebrave", LabActivity.this);	    						
	    					// Body level lives in OTHER_ATTRIBUTE row 14, and its cost comes from
	    					// the same metal row 13.
	    					dbLab.execSQL("update OTHER_ATTRIBUTE set value=(value+1) where id=14");
	    					dbLab.execSQL("update MINERAL_STATUS set amount=(amount-" + tmpMetal1 + ") where id=13");
	    					robotBody+=1;
	    					metalCount-=tmpMetal1;
	    					dbLab.close();
	    					dialog.dismiss();  							
	    				}
	    			});
	    			ad.setButton(AlertDialog.BUTTON_POSITIVE, "否", new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    				}
	    			});
	     		}
			}
			ad.show();			
			break;
				
		case R.id.sisterbt:
	    	moveFlipper.setInAnimation(this, R.anim.slide_in_right);
	    	moveFlipper.setOutAnimation(this, R.anim.slide_out_left);
	    	// Returns to the start page with the forward slide animation.
	    	moveFlipper.setDisplayedChild(0);
			break;

		default:
			break;
		}
		
		// Reached after every case, so the shared connection is closed whichever button was
		// clicked.
		dbLab.close();	
	}

	@Override
	public void run() {
		
	}

	
	@Override
	public void onBackPressed(){
		if (moveFlipper.getDisplayedChild()==3){
			findViewById(R.id.surfaceViewSister1).setVisibility(View.INVISIBLE);
			moveFlipper.setInAnimation(this, android.R.anim.slide_in_left);
			moveFlipper.setOutAnimation(this, android.R.anim.slide_out_right);
			moveFlipper.setDisplayedChild(0);
		}
		
		// Chained to the check above, so leaving child 3 stops at child 0 and the same press does
		// not go on into the child-0 branch. From child 0 it moves to child 2 when friendHere,
		// otherwise it stops both threads and finishes.
		else if (moveFlipper.getDisplayedChild()==5){
			// Hides the friend view and clears its touched flag, which the line below does after
			// switching pages.
			findViewById(R.id.surfaceViewFriend1).setVisibility(View.INVISIBLE);
	    	moveFlipper.setInAnimation(this, android.R.anim.slide_in_left);
			moveFlipper.setOutAnimation(this, android.R.anim.slide_out_right);
			moveFlipper.setDisplayedChild(2);
			((SurfaceView_Friend) findViewById(R.id.surfaceViewFriend1)).touched = false;
		} else if (moveFlipper.getDisplayedChild()==0){
			// When the friend is absent, both surface views' threads are told to stop before the
			// activity is left.
			if (friendHere){
				moveFlipper.setInAnimation(this, android.R.anim.slide_in_left);
		    	moveFlipper.setOutAnimation(this, android.R.anim.slide_out_right);
		    	moveFlipper.setDisplayedChild(2);
			} else {
    			((SurfaceView_Sister) findViewById(R.id.surfaceViewSister1)).thread.setRunning(false);
    			((SurfaceView_Friend) findViewById(R.id.surfaceViewFriend1)).thread.setRunning(false);
		    	super.onBackPressed();
			}
		} else if (moveFlipper.getDisplayedChild()==2){
			((SurfaceView_Sister) findViewById(R.id.surfaceViewSister1)).thread.setRunning(false);
			((SurfaceView_Friend) findViewById(R.id.surfaceViewFriend1)).thread.setRunning(false);
	    	// Leaving from child 2 stops both surface threads the same way as leaving from child
	    	// 0.
	    	super.onBackPressed();
		} else if (moveFlipper.getDisplayedChild()==4){
			moveFlipper.setInAnimation(this, android.R.anim.slide_in_left);
	    	moveFlipper.setOutAnimation(this, android.R.anim.slide_out_right);
	    	moveFlipper.setDisplayedChild(2);
		} else {
			// Any other page falls back to the default back behaviour.
			super.onBackPressed();
		}
		
		return;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	// No activity-level touch handling; every event goes to the default implementation.
    	return super.onTouchEvent(event);
	}
	
	/**
	 * Returns the completion value of the first MAP_STATUS row for the map id, or 0 when there is
	 * none. The id is joined into the SQL text as an int. The callers shown treat 30 or more as
	 * reached.
	 */
	public double getStageProgress(int mapId){
		double mapProgress;
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
	    Cursor cursor = db.rawQuery("select complete from MAP_STATUS where mapid=" +  mapId, null);
	    if (cursor.getCount()!=0){
	    	cursor.moveToFirst();
	    	
	    	mapProgress = cursor.getDouble(0);
	    	System.out.println(mapId + ":" + mapProgress);
	    } else {
	    	mapProgress = 0;
	    }
	    cursor.close();
	    db.close();
	    return mapProgress;
	}
	
}
