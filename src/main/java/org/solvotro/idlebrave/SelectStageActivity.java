/*
 * Lets the player pick a chapter, then a main stage, then a sub-stage, and passes the choice to
 * PrepareActivity. onCreate works out how many chapters are unlocked from the asset CHAPTER table
 * and the player's MAP_STATUS progress, then builds one numbered button per unlocked chapter.
 * loadMainStage fills the first flipper page with that chapter's main stages, and loadSubStage
 * slides to the second page with sub-stages or, for ids 67–69, a description only. Back returns to
 * the first page. The shared fields currChapter, currStage and dayNight carry the selection
 * between these calls and into the confirm click.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.DecimalFormat;

/**
 * Every fixed button routes through onClick below. Dynamically built stage and chapter buttons get
 * their own anonymous listeners.
 */
public class SelectStageActivity extends Activity implements OnClickListener{

	private ViewFlipper stageFlipper;
	LinearLayout mainStageLayout, selectBtLL, chBtLL;	
	EditText storyText;
	ImageButton dayNightBt;
	TextView currChText;
	Button prevChBt, nextChBt, confirmStageBt;
	ImageView natureIcon;
	
	/**
	 * currStage 0 means no sub-stage is selected, and confirm ignores clicks while it is 0.
	 * totalChapter is the count of unlocked chapters and the upper bound for the next-chapter
	 * button. dayNight is 1 or 2 and flips on the day/night button.
	 */
	int currStage, currChapter, totalChapter=1, dayNight=1;
	String currStageName;
    
    /**
     * Only one paper sound player is kept. Each play releases the previous one first so players do
     * not pile up, and onDestroy frees the last one.
     */
    MediaPlayer paperMp;
    boolean sndOn = true;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_selectstage);
        
        mainStageLayout = (LinearLayout)findViewById(R.id.mainstagell);
        
        selectBtLL = (LinearLayout)findViewById(R.id.selectbtll);
        stageFlipper = (ViewFlipper)findViewById(R.id.stageflipper);
        currChText = (TextView)findViewById(R.id.currchtext);
        storyText = (EditText)findViewById(R.id.storytext);
        confirmStageBt = (Button)findViewById(R.id.confirmstagebt);
        confirmStageBt.setVisibility(View.INVISIBLE);
        confirmStageBt.setOnClickListener(this);
        
        prevChBt = (Button)findViewById(R.id.prevchbt);
        nextChBt = (Button)findViewById(R.id.nextchbt);
        dayNightBt = (ImageButton)findViewById(R.id.daynightbt);
        prevChBt.setOnClickListener(this);
        nextChBt.setOnClickListener(this);
        dayNightBt.setOnClickListener(this);
        
        chBtLL = (LinearLayout)findViewById(R.id.chbtll);
        natureIcon = (ImageView)findViewById(R.id.natureicon);
        
        UIUtil.setViewBounds(this, R.id.selectbtll, 0, 0.85, 1, 0.08);
        UIUtil.setViewBounds(this, R.id.confirmstagebt, 0.3, 0.85, 0.4, 0.1);
        UIUtil.setViewBounds(this, R.id.daynightbt, 0.8, 0.84, 0.2, 0.1);
        UIUtil.setViewSize_Linear(this, R.id.storytextrl, 0.90, 0.45);
        UIUtil.setViewSize_Linear(this, R.id.natureicon, 0.12, 0.0675);
        
        UIUtil.setViewSize_Linear(this, R.id.prevchbt, 0.16, 0.09);
        UIUtil.setViewSize_Linear(this, R.id.nextchbt, 0.16, 0.09);
        
        UIUtil.setViewBounds(this, R.id.background_entrance, 0, 0, 1, 1);
        
        UIUtil.setViewBounds(this, R.id.tagrl, 0, 0.88, 1, 0.12);
        
        // The asset database holds static stage definitions, while "idlebrave" holds the player's
        // progress (MAP_STATUS).
        SQLiteDatabase db = DbUtil.getDbAsset("idlebrave_asset", this);
        SQLiteDatabase uDb = DbUtil.getDbAsset("idlebrave", this);
        
        //right away we check for cleared stage
        
        Cursor mapSelectCursor = db.rawQuery("select prevstage from CHAPTER order by id", null);
        		
        // Rows are walked in id order, and each row's prevstage is the map that must reach 30%
        // before that chapter opens. For example, with prevstage values 0, 12, 25, where map 12 is
        // at 40% and map 25 has no row, the loop gives totals 1, then 2, then stops at 2. If the
        // first row's map is incomplete, totalChapter becomes 0 and no chapter buttons are built.
        if (mapSelectCursor.getCount()!=0) {
        	mapSelectCursor.moveToFirst();
            for (int i = 0; i < mapSelectCursor.getCount(); i++) {
            	int currCheck = mapSelectCursor.getInt(0);
            	
            	// A prevstage of 0 means the chapter has no prerequisite and is always unlocked.
            	if(currCheck==0){
            		totalChapter=i+1;
            	} else {
            		Cursor checkCursor= uDb.rawQuery("select * from MAP_STATUS where mapid="+currCheck+" and complete>=30 ", null);
                	if(checkCursor.getCount()==0){
                		// The first locked chapter ends the scan, so later chapters stay locked
                		// even if their own prerequisites are met.
                		totalChapter=i;
                		checkCursor.close();
                		break;
                	} else totalChapter=i+1;
                	checkCursor.close();
            	}
            	mapSelectCursor.moveToNext();
            }
        }
        mapSelectCursor.close();
        db.close();
        uDb.close();
        // By default the newest unlocked chapter is shown, unless the intent extras override it
        // below.
        currChapter = totalChapter;
        
        for (int i = 1; i <= totalChapter; i++) {
        	final int btch = i;
        	
            Button btn = new Button(this);
            
            // Buttons are numbered 1 to totalChapter. Each click stores its chapter in currChapter
            // so the prev/next buttons step from there.
            btn.setText(""+i);
            UIUtil.setViewSize_Linear(this, btn, 0.12, 0.0675);
            btn.setBackgroundResource(R.drawable.imgbuttonstyle3);
            btn.setPadding(0, 0, 0, 0);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	currChapter = btch;
                	loadMainStage(btch);
                	}
                });
            
            chBtLL.addView(btn);
        }
        final HorizontalScrollView sv = (HorizontalScrollView)findViewById(R.id.chbtscroll);

        currStage=0;
        
        sndOn = CommonUtil.sndOnOff(this);
        
        // With no extras, getExtras returns null and the exception is swallowed, leaving
        // currChapter at totalChapter. With extras but no "chapter" key, getInt returns 0.
        try{
        	Bundle extras = getIntent().getExtras();
        	currChapter = extras.getInt("chapter");
        } catch (Exception e) {
        	
        }

        loadMainStage(currChapter);
        
        // Posting defers the scroll until the buttons have been laid out, so the strip ends on the
        // highest chapters.
        sv.post(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(View.FOCUS_RIGHT);
            }
        });
      
	}
	
	/**
	 * Rebuilds the main-stage list for chapter ch, plays the paper sound, and refreshes the
	 * chapter label and chapter story.
	 */
	public void loadMainStage(int ch) {
		findViewById(R.id.tagrl).setVisibility(View.GONE);
		if (paperMp!=null) paperMp.release();
		if(sndOn) {
	  		paperMp = MediaPlayer.create(this, R.raw.paper);
	        paperMp.start();
	  	}
		mainStageLayout.removeAllViews();
        
        SQLiteDatabase stageDb = DbUtil.getDbAsset("idlebrave_asset", this);
        
        {
	        Cursor mainStageCursor = stageDb.rawQuery("select * from STAGE_MAIN where chapter="+ch+" order by id", null);
	        if (mainStageCursor.getCount()!=0) {
	        	mainStageCursor.moveToFirst();
	        }
	        
	        for (int i = 0; i < mainStageCursor.getCount(); i++) {
	        	
	        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	            final Button btn = new Button(this);
	            // The button takes the stage row's id, so findViewById(id_) below and the
	            // sub-stage query both use the database id.
	            btn.setId(mainStageCursor.getInt(0));
	            final int id_ = btn.getId();
	            btn.setText(mainStageCursor.getString(1));
	            btn.setBackgroundResource(R.drawable.imgbuttonstyle);
	            mainStageLayout.addView(btn, lp);
	            // Column 3 is the prerequisite map. A nonzero prerequisite without a MAP_STATUS
	            // row at complete>=30 turns the button into a disabled, relabeled lock.
	            int cmpStage = mainStageCursor.getInt(3);
	            
	            SQLiteDatabase uDb = DbUtil.getDb("idlebrave", this);
	            
	            Cursor checkCursor= uDb.rawQuery("select * from MAP_STATUS where mapid="+cmpStage+" and complete>=30", null);
	        	if(cmpStage!=0 && checkCursor.getCount()==0){							
					btn.setText("前一任務30%時開放");
					btn.setTextColor(Color.WHITE);
					btn.setEnabled(false);
					btn.setBackgroundResource(R.drawable.button_pressed);
				} 
	        	checkCursor.close();
	        	uDb.close();
	            
	            final Button fb = (Button)findViewById(id_);
	            fb.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	loadSubStage(id_);
	                	// The chapter strip is hidden while on the sub-stage page, and
	                	// onBackPressed makes it visible again.
	                	findViewById(R.id.chbtscroll).setVisibility(View.INVISIBLE);
	                    }
	                });
	            mainStageCursor.moveToNext();
	            // Each button is sized by its id after it is already in the layout.
	            UIUtil.setViewSize_Linear(this, id_, 0.625, 0.09);
	        }
	        
	        currChText.setText("第"+ch+"章");
	        loadChapterStory(ch);
	        
	        mainStageCursor.close();
	        
        }
        
        stageDb.close();
	
	}
	
	/**
	 * Main stages 67, 68 and 69 take the else branch, which shows only the description of
	 * sub-stage id mainStage followed by "01" (67 gives 6701) with no selectable buttons. All
	 * other main stages list their sub-stages.
	 */
	public void loadSubStage(int mainStage) {
		findViewById(R.id.tagrl).setVisibility(View.GONE);
		
		if(mainStage!=67 && mainStage!=68 && mainStage!=69){
			findViewById(R.id.daynightbt).setVisibility(View.GONE);
			if (paperMp!=null) paperMp.release();
			if(sndOn) {
		  		paperMp = MediaPlayer.create(this, R.raw.paper);
		        paperMp.start();
		  	}
			storyText.setText("(選擇子關卡)");
			LinearLayout subStageLayout = (LinearLayout)findViewById(R.id.substagell);
			subStageLayout.removeAllViews();
			
			SQLiteDatabase stageDb = DbUtil.getDbAsset("idlebrave_asset", this);
			Cursor subStageCursor = stageDb.rawQuery("select * from STAGE_SUB where mainid="+mainStage+" order by id", null);
			
			if (subStageCursor.getCount()!=0) {
				subStageCursor.moveToFirst();
			}
			
			for (int i = 0; i < subStageCursor.getCount(); i++) {
	        	
	        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	            final Button btn = new Button(this);
	            btn.setId(subStageCursor.getInt(0));
	            final int id_ = btn.getId();
	            btn.setText(subStageCursor.getString(2));
	            btn.setBackgroundResource(R.drawable.imgbuttonstyle);
	            
	            subStageLayout.addView(btn, lp);
	            // Column 10 is the sub-stage's prerequisite map id.
	            int cmpStage = subStageCursor.getInt(10);
	            
	            SQLiteDatabase uDb = DbUtil.getDb("idlebrave", this);
	            
	            // In day mode, unlocked stages get their completion appended. DecimalFormat "#.##"
	            // turns 33.333 into "(33.33%)" and 100.0 into "(100%)". Missing progress shows
	            // "(0%)".
	            if (dayNight==1) {
	            	Cursor checkCursor= uDb.rawQuery("select * from MAP_STATUS where mapid="+cmpStage+" and complete>=30", null);
		            if(cmpStage!=0 && checkCursor.getCount()==0){							
						btn.setText("前一任務30%時開放");
						btn.setTextColor(Color.WHITE);
						btn.setEnabled(false);
						btn.setBackgroundResource(R.drawable.button_pressed);
					} else {
						Cursor cmpCursor=uDb.rawQuery("select complete from MAP_STATUS where mapid="+id_, null);
						if (cmpCursor.getCount()!=0) {
							cmpCursor.moveToFirst();
							btn.setText(btn.getText().toString()+"("+new DecimalFormat("#.##").format(cmpCursor.getDouble(0))+"%)");
						} else btn.setText(btn.getText().toString()+"(0%)");
							cmpCursor.close();
		            }
	            	checkCursor.close();
	            } else if (dayNight==2) {
	            	// Night mode checks this stage's own id for complete==100, not the
	            	// prerequisite. The lock still applies only when cmpStage is nonzero, and
	            	// unlocked labels stay unchanged.
	            	Cursor checkCursor= uDb.rawQuery("select * from MAP_STATUS where mapid="+id_+" and complete==100", null);
		            if(cmpStage!=0 && checkCursor.getCount()==0){							
						btn.setText("日間任務100%時開放");
						btn.setTextColor(Color.WHITE);
						btn.setEnabled(false);
						btn.setBackgroundResource(R.drawable.button_pressed);
					} else {
						Cursor cmpCursor=uDb.rawQuery("select complete from MAP_STATUS where mapid="+id_, null);
						if (cmpCursor.getCount()!=0) {
							cmpCursor.moveToFirst();
							btn.setText(btn.getText().toString());
						} else btn.setText(btn.getText().toString());
							cmpCursor.close();
					}
	            	checkCursor.close();
	            }
	            uDb.close();

	            
	            final Button fb = (Button)findViewById(id_);
	            fb.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	if (paperMp!=null) paperMp.release();
	                	if(sndOn) {
	                  		paperMp = MediaPlayer.create(SelectStageActivity.this, R.raw.paper);
	                        paperMp.start();
	                  	}
	                	// Selecting stores the id and the visible label, which in day mode
	                	// includes the percentage, for the confirm click to send.
	                	currStage=id_;
	                	currStageName=((Button)v).getText().toString();
	                	loadStageStory(id_);
	                	confirmStageBt.setVisibility(View.VISIBLE);
	                    }
	                });
	            subStageCursor.moveToNext();
	            UIUtil.setViewSize_Linear(this, id_, 0.8, 0.09);
	        }
			
			
			subStageCursor.close();
			stageDb.close();

	        // The flipper moves forward to the sub-stage page, and the chapter navigation row is
	        // hidden until back is pressed.
	        stageFlipper.setInAnimation(this, R.anim.slide_in_right);
	        stageFlipper.setOutAnimation(this, R.anim.slide_out_left);
	        stageFlipper.showNext();
	        selectBtLL.setVisibility(View.INVISIBLE);
	        
		} else {

	        // The story box grows to near full height for the description-only page. onBackPressed
	        // restores the 0.90 x 0.45 size.
	        UIUtil.setViewSize_Linear(this, R.id.storytextrl, 0.92, 0.85);
			findViewById(R.id.daynightbt).setVisibility(View.GONE);
			if (paperMp!=null) paperMp.release();
			if(sndOn) {
		  		paperMp = MediaPlayer.create(this, R.raw.paper);
		        paperMp.start();
		  	}
			
			String stageDescription="";
			
			
			SQLiteDatabase stageDb = DbUtil.getDbAsset("idlebrave_asset", this);
			Cursor subStageCursor = stageDb.rawQuery("select * from STAGE_SUB where id="+mainStage+"01"+" order by id", null);
			if (subStageCursor.getCount()!=0) {
				subStageCursor.moveToFirst();
				stageDescription = subStageCursor.getString(5);
			}
			subStageCursor.close();
			
			// "@#@" marks line breaks in stored text here and in the story loaders.
			storyText.setText(stageDescription.replace("@#@", "\n"));
			findViewById(R.id.storytextrl).setBackgroundResource(R.drawable.background_letter_2);
			
			LinearLayout subStageLayout = (LinearLayout)findViewById(R.id.substagell);
			subStageLayout.removeAllViews();
			stageDb.close();
			

	        stageFlipper.setInAnimation(this, R.anim.slide_in_right);
	        stageFlipper.setOutAnimation(this, R.anim.slide_out_left);
	        stageFlipper.showNext();
	        selectBtLL.setVisibility(View.INVISIBLE);
	        
	        // Only main stage 69 shows the tag layout. Every other path in this class hides it
	        // again.
	        if(mainStage==69){
	        	findViewById(R.id.tagrl).setVisibility(View.VISIBLE);
	        	
	        }
	        
		}
		
		
	}
	
	/**
	 * Child 0 of the flipper is the main-stage page. From any later page, back steps one page left
	 * and resets the selection and story, and from page 0 it leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		findViewById(R.id.tagrl).setVisibility(View.GONE);
		
		if (stageFlipper.getDisplayedChild()!=0) {
			if (paperMp!=null) paperMp.release();
			if(sndOn) {
		  		paperMp = MediaPlayer.create(this, R.raw.paper);
		        paperMp.start();
		  	}
			LinearLayout subStageLayout = (LinearLayout)findViewById(R.id.substagell);
			subStageLayout.removeAllViews();
			stageFlipper.setInAnimation(this, android.R.anim.slide_in_left);
			stageFlipper.setOutAnimation(this, android.R.anim.slide_out_right);
			stageFlipper.setDisplayedChild(stageFlipper.getDisplayedChild()-1);
			confirmStageBt.setVisibility(View.INVISIBLE);
			// Clearing currStage keeps the confirm click from sending a sub-stage that is no
			// longer on screen.
			currStage=0;
			loadChapterStory(currChapter);
			selectBtLL.setVisibility(View.VISIBLE);
			findViewById(R.id.chbtscroll).setVisibility(View.VISIBLE);
			UIUtil.setViewSize_Linear(this, R.id.storytextrl, 0.90, 0.45);
			findViewById(R.id.storytextrl).setBackgroundResource(R.drawable.background_letter);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Request code 1 is the PrepareActivity launch. When it reports OK, this activity passes OK to
	 * its own caller and closes. Other results leave it open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==1 && resultCode==RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		
		// The dayNight value goes along so the next screen knows which mode was selected.
		if(v.getId()==R.id.confirmstagebt && currStage!=0){
			Intent intent = new Intent(this, PrepareActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putInt("stage", currStage);
			bundle.putString("stageName", currStageName);
			bundle.putInt("dayNight", dayNight);
			intent.putExtras(bundle);
			
			startActivityForResult(intent, 1);
		}
		
		// The prev and next buttons keep currChapter within 1 to totalChapter, and out-of-range
		// clicks do nothing.
		if(v.getId()==R.id.prevchbt && currChapter>1){
			currChapter--;
			loadMainStage(currChapter);
		}
		
		if(v.getId()==R.id.nextchbt && currChapter<totalChapter){
			currChapter++;
			loadMainStage(currChapter);
		}
		
		// Toggling swaps the button, background and chapter-label colour. Lists already on screen
		// keep their old lock state until they are rebuilt.
		if (v.getId()==R.id.daynightbt) {
			if (dayNight==1) {
				dayNight=2;
				((ImageButton) findViewById(R.id.daynightbt)).setImageResource(R.drawable.day_night2);
				((ImageView) findViewById(R.id.background_entrance)).setImageResource(R.drawable.background_entrance2);
				((TextView) findViewById(R.id.currchtext)).setTextColor(Color.WHITE);
			} else if (dayNight==2) {
				dayNight=1;
				((ImageButton) findViewById(R.id.daynightbt)).setImageResource(R.drawable.day_night1);
				((ImageView) findViewById(R.id.background_entrance)).setImageResource(R.drawable.background_entrance);
				((TextView) findViewById(R.id.currchtext)).setTextColor(Color.BLACK);
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		if (paperMp!=null) {
			paperMp.release();
			paperMp = null;
		}
		super.onDestroy();
	}

	/**
	 * Shows chapter column 1 as the story text and hides the element icon shown for a selected
	 * sub-stage. The day/night button is visible only when SHOP_STATUS row 10 is opened.
	 */
	public void loadChapterStory(int chapter) {
		SQLiteDatabase stageDb = DbUtil.getDbAsset("idlebrave_asset", this);
		Cursor storyCursor = stageDb.rawQuery("select * from CHAPTER where id="+chapter, null);
		
		if (storyCursor.getCount()!=0) {
			storyCursor.moveToFirst();
			
			storyText.setText(storyCursor.getString(1).replace("@#@", "\n"));
			
		}
		
		storyCursor.close();
		stageDb.close();
		natureIcon.setVisibility(View.GONE);
		
		SQLiteDatabase attrDb = DbUtil.getDbAsset("idlebrave", this);
		Cursor attrCursor = attrDb.rawQuery("select * from SHOP_STATUS where id=10 and opened=1", null);
		
		if (attrCursor.getCount()==0) {
			findViewById(R.id.daynightbt).setVisibility(View.GONE);
		} else {
			findViewById(R.id.daynightbt).setVisibility(View.VISIBLE);
		}
		attrCursor.close();
		storyCursor.close();
		stageDb.close();
		attrDb.close();
		
	}
	
	/**
	 * Shows sub-stage column 5 as the story. "%user%" is replaced by the first ATTRIBUTE name
	 * padded with spaces, and column 3 picks the element icon.
	 */
	public void loadStageStory(int stage) {
		SQLiteDatabase stageDb = DbUtil.getDbAsset("idlebrave_asset", this);
		Cursor storyCursor = stageDb.rawQuery("select * from STAGE_SUB where id="+stage, null);
		
		if (storyCursor.getCount()!=0) {
			storyCursor.moveToFirst();
			String extra="";
			SQLiteDatabase pDb = DbUtil.getDb("idlebrave", this);
			Cursor pCursor = pDb.rawQuery("select name from ATTRIBUTE", null);
			// Assumes ATTRIBUTE has at least one row, because getString is read without checking
			// the move.
			pCursor.moveToFirst();
			extra=pCursor.getString(0);
			pCursor.close();
			pDb.close();
			
			storyText.setText(storyCursor.getString(5).replace("@#@", "\n").replace("%user%", " "+extra+" "));
			natureIcon.setVisibility(View.VISIBLE);
			// Value 0 hides the icon and values 1 to 5 pick an element image. Any other value
			// leaves the icon visible with whatever image it last had.
			switch (storyCursor.getInt(3)) {
			case 0:
				natureIcon.setVisibility(View.GONE);
				break;
			case 1:
				
				natureIcon.setImageResource(R.drawable.nature_fire);
				break;
			case 2:
				
				natureIcon.setImageResource(R.drawable.nature_water);
				break;
			case 3:
				
				natureIcon.setImageResource(R.drawable.nature_wind);
				break;
			case 4:
				
				natureIcon.setImageResource(R.drawable.nature_light);
				break;
			case 5:
				
				natureIcon.setImageResource(R.drawable.nature_dark);
				break;
			default:
				break;
			}
		}
		
		
		
		storyCursor.close();
		stageDb.close();
	}
}
