/*
 * Shows a dialog-sized screen where the player picks a chapter, then a main stage, then a sub
 * stage, and starts a team expedition on it. onCreate counts how many chapters are unlocked by
 * comparing each chapter's prerequisite stage in the asset database against progress rows in the
 * save database. It then builds one button per unlocked chapter. loadMainStage fills the first
 * flipper page with main stages, loadSubStage fills and slides to the second page, and
 * onBackPressed slides back. These methods share currChapter, currStage, dayNight and the single
 * paperMp sound player. Confirming writes the chosen stage and start time into OTHER_ATTRIBUTE_2
 * and closes the screen.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.DecimalFormat;

public class SelectStageActivity_team extends Activity implements View.OnClickListener{
	LinearLayout mainStageLayout,selectBtLL,chBtLL;
	private ViewFlipper stageFlipper;
	TextView currChText;
	EditText storyText;
	ImageButton dayNightBt;
	Button prevChBt,nextChBt,confirmStageBt;
	MediaPlayer paperMp;
	ImageView natureIcon;
	/**
	 * totalChapter ends up as the number of unlocked chapters. currStage stays 0 until a sub stage
	 * is picked, and the confirm branch relies on that. Only 1 and 2 are tested for dayNight.
	 */
	int currChapter,currStage,totalChapter=1,dayNight=2;
	String currStageName;
	boolean sndOn=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_selectstage_team);

		// Keeps the full screen width but only 65% of the height, so on a 1920 px tall display the
		// window is 1248 px high.
		getWindow().setLayout(getResources().getDisplayMetrics().widthPixels,(int)(getResources().getDisplayMetrics().heightPixels*0.65));

		mainStageLayout=(LinearLayout)findViewById(R.id.mainstagell);
		selectBtLL=(LinearLayout)findViewById(R.id.selectbtll);
		stageFlipper = (ViewFlipper)findViewById(R.id.stageflipper);

		currChText=(TextView)findViewById(R.id.currchtext);
		storyText=(EditText)findViewById(R.id.storytext);
		confirmStageBt=(Button)findViewById(R.id.confirmstagebt);
		confirmStageBt.setVisibility(View.INVISIBLE);
		confirmStageBt.setOnClickListener(this);
		prevChBt=(Button)findViewById(R.id.prevchbt);
		nextChBt=(Button)findViewById(R.id.nextchbt);
		dayNightBt=(ImageButton)findViewById(R.id.daynightbt);
		prevChBt.setOnClickListener(this);
		nextChBt.setOnClickListener(this);
		dayNightBt.setOnClickListener(this);

		chBtLL=(LinearLayout)findViewById(R.id.chbtll);
		natureIcon=(ImageView)findViewById(R.id.natureicon);
		UIUtil.setViewBounds(this, R.id.selectbtll, 0, 0, 0.9, 0.12);

		UIUtil.setViewSize_Linear(this, R.id.confirmstagebt, 0.4, 0.1);
		UIUtil.setViewSize_Linear(this, R.id.daynightbt, 0.2, 0.1);
		UIUtil.setViewSize_Linear(this, R.id.storytextrl, 0.9, 0.45);
		UIUtil.setViewSize_Linear(this, R.id.natureicon, 0.12, 0.0675);
		UIUtil.setViewSize_Linear(this, R.id.prevchbt, 0.16, 0.09);
		UIUtil.setViewSize_Linear(this, R.id.nextchbt, 0.16, 0.09);

		UIUtil.setViewBounds(this, R.id.background_entrance,0.0, 0.0, 1.0, 1.0);

		SQLiteDatabase db=DbUtil.getDbAsset("idlebrave_asset", this),
					   dbSave=DbUtil.getDbAsset("idlebrave",this);
		// Walks the chapters in id order and treats the 1-based position as the chapter number
		// used later by the buttons and by loadMainStage. For example, with prevstage values 0, 12
		// and 20, where stage 12 is at 45% and stage 20 has no row, totalChapter becomes 1, then
		// 2, then stops at 2.
		Cursor cursor = db.rawQuery("select prevstage from CHAPTER order by id",null);
		if(cursor.getCount()!=0){
			cursor.moveToFirst();
			for(int x=0;x<cursor.getCount();x++){
				int prevStageId=cursor.getInt(0);
				if(prevStageId==0){
					//chapter has no prerequisite stage
					totalChapter=x+1;
				}else{
					//stop at the first chapter whose prerequisite stage is below 30%
					Cursor cursorBreak=dbSave.rawQuery("select * from MAP_STATUS where mapid="+prevStageId+" and complete>=30 ", null);
					// No qualifying progress row means this chapter and every later one stay
					// locked, so the loop breaks.
					if(cursorBreak.getCount()==0){
						totalChapter=x;
						cursorBreak.close();
						break;
					}else{
						totalChapter=x+1;
					}
					cursorBreak.close();
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		dbSave.close();
		db.close();
		//-add chapter buttons
		currChapter=totalChapter;
		for(int x=1;x<=totalChapter;x++){
			// Each button captures its own chapter number in btch, because x keeps changing after
			// the loop.
			final int btch=x;
			Button chBt= new Button(this);
			chBt.setText(""+x);
			UIUtil.setViewSize_Linear(this, chBt, 0.12, 0.0675);
			chBt.setBackgroundResource(R.drawable.imgbuttonstyle3);
			chBt.setPadding(0, 0, 0, 0);
			chBt.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					currChapter=btch;
					loadMainStage(btch);
				}
			});
			chBtLL.addView(chBt);
		}
		final HorizontalScrollView sv=(HorizontalScrollView)findViewById(R.id.chbtscroll);
		currStage=0;
		sndOn=CommonUtil.sndOnOff(this);
		try{
			currChapter=this.getIntent().getExtras().getInt("chapter");
		}catch(Exception e){}
		loadMainStage(currChapter);
		// Posted so the scroll runs after layout, which leaves the newest chapter button in view.
		sv.post(new Runnable() {
		    @Override
		    public void run() {
		          sv.fullScroll(View.FOCUS_RIGHT);
		    }
		});

	}

	public void loadMainStage(int chapter){
		// Releases the previous click sound first, so at most one player is held at a time.
		if(paperMp!=null){
			paperMp.release();
		}
		if(sndOn){
			paperMp=MediaPlayer.create(this,R.raw.paper);
			paperMp.start();
		}
		// Clears the previous chapter's buttons before the new ones are added.
		mainStageLayout.removeAllViews();

		SQLiteDatabase dbAsset=DbUtil.getDbAsset("idlebrave_asset", this);
		String sql="select * from STAGE_MAIN where chapter="+chapter+" order by id";
		Cursor cursor=dbAsset.rawQuery(sql,null);
		if(cursor.getCount()!=0){
			cursor.moveToFirst();
		}
		for(int x=0;x<cursor.getCount();x++){
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			Button bt=new Button(this);
			// The STAGE_MAIN row id becomes the view id, so findViewById(id_) below returns this
			// same button. Column 1 holds the name and column 3 the prerequisite stage id.
			bt.setId(cursor.getInt(0));
			final int id_=bt.getId();
			bt.setText(cursor.getString(1));
			bt.setBackgroundResource(R.drawable.imgbuttonstyle);
			mainStageLayout.addView(bt,params);

			int limitStageId=cursor.getInt(3);
			SQLiteDatabase dbSave=DbUtil.getDb("idlebrave", this);
			Cursor cursorX=dbSave.rawQuery("select * from MAP_STATUS where mapid="+limitStageId+" and complete>=30", null);
			// A prerequisite id of 0 means no lock. Otherwise the button is disabled with a lock
			// label until that stage has a MAP_STATUS row at 30% or more.
			if(limitStageId!=0&&cursorX.getCount()==0){
				bt.setText("前一任務30%時開放");
				bt.setTextColor(Color.WHITE);
				bt.setEnabled(false);
				bt.setBackgroundResource(R.drawable.button_pressed);
			}
			cursorX.close();
			dbSave.close();

			Button xbt=(Button)findViewById(id_);
			xbt.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// Opening a main stage also hides the chapter strip; onBackPressed shows it
					// again.
					loadSubStage(id_);
					findViewById(R.id.chbtscroll).setVisibility(View.INVISIBLE);
				}
			});

			cursor.moveToNext();
			// Sizing is done by id after addView, since the lookup needs the button attached to
			// the layout.
			UIUtil.setViewSize_Linear(this, id_, 0.625, 0.09);
		}
		currChText.setText("第"+chapter+"章");
		loadChapterStory(chapter);
		cursor.close();
		dbAsset.close();

	}
	/**
	 * Builds one button per STAGE_SUB row of the given main stage and slides the flipper to the
	 * sub-stage page.
	 */
	public void loadSubStage(int mainStageId){
		findViewById(R.id.daynightbt).setVisibility(View.GONE);

		if(paperMp!=null){
			paperMp.release();
		}
		if(sndOn){
			paperMp=MediaPlayer.create(this,R.raw.paper);
			paperMp.start();
		}

		storyText.setText("(選擇子關卡)");
		LinearLayout subStageLayout=(LinearLayout)findViewById(R.id.substagell);
		subStageLayout.removeAllViews();

		SQLiteDatabase dbAsset=DbUtil.getDbAsset("idlebrave_asset", this);
		String sql="select * from STAGE_SUB where mainid="+mainStageId+" order by id";
		Cursor cursor=dbAsset.rawQuery(sql,null);
		if(cursor.getCount()!=0){
			cursor.moveToFirst();
		}
		for(int x=0;x<cursor.getCount();x++){
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			Button bt=new Button(this);
			bt.setId(cursor.getInt(0));
			final int id_=bt.getId();
			// Column 2 holds the sub stage name and column 10 its prerequisite stage id.
			bt.setText(cursor.getString(2));
			bt.setBackgroundResource(R.drawable.imgbuttonstyle);
			subStageLayout.addView(bt,params);


			int limitStageId=cursor.getInt(10);
			SQLiteDatabase dbSave=DbUtil.getDb("idlebrave", this);
			// In mode 1 the lock uses the prerequisite at 30%. Unlocked buttons show their own
			// progress through "#.##", so 45.678 displays as "(45.68%)" and 30 as "(30%)".
			if(dayNight==1){
				Cursor cursorX=dbSave.rawQuery("select * from MAP_STATUS where mapid="+limitStageId+" and complete>=30", null);
				if(limitStageId!=0&&cursorX.getCount()==0){
					bt.setText("前一任務30%時開放");
					bt.setTextColor(Color.WHITE);
					bt.setEnabled(false);
					bt.setBackgroundResource(R.drawable.button_pressed);
				}else{
					Cursor cursorXX=dbSave.rawQuery("select complete from MAP_STATUS where mapid="+id_, null);
					if(cursorXX.getCount()!=0){
						cursorXX.moveToFirst();
						bt.setText(bt.getText().toString()+"("+new DecimalFormat("#.##").format(cursorXX.getDouble(0))+"%)");
					}else{//not exist
						bt.setText(bt.getText().toString()+"(0%)");
					}
					cursorXX.close();
				}
				cursorX.close();
			}else if(dayNight==2){
				Cursor cursorX=dbSave.rawQuery("select * from MAP_STATUS where mapid="+id_+" and complete==100", null);
				if(limitStageId!=0&&cursorX.getCount()==0){
					bt.setText("玩家進度100%時開放");
					bt.setTextColor(Color.WHITE);
					bt.setEnabled(false);
					bt.setBackgroundResource(R.drawable.button_pressed);
				}else{
					Cursor cursorXX=dbSave.rawQuery("select complete from MAP_STATUS where mapid="+id_, null);
					if(cursorXX.getCount()!=0){
						cursorXX.moveToFirst();
						bt.setText(bt.getText().toString());
					}else{
						bt.setText(bt.getText().toString());
					}
					cursorXX.close();
				}
				cursorX.close();
			}
			dbSave.close();



			final Button btn1=(Button)findViewById(id_);
			btn1.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					if(paperMp!=null){
						paperMp.release();
					}
					if(sndOn){
						paperMp=MediaPlayer.create(SelectStageActivity_team.this,R.raw.paper);
						paperMp.start();
					}
					// Picking a sub stage stores its id and label, which the confirm button needs,
					// and shows its story.
					currStage=id_;
					currStageName=((Button)v).getText().toString();
					loadStageStory(id_);
					confirmStageBt.setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.selectedtext)).setText(btn1.getText().toString());
				}
			});

			cursor.moveToNext();
			UIUtil.setViewSize_Linear(this, id_, 0.75, 0.09);
		}
		cursor.close();
		dbAsset.close();

		// Slides to the next flipper child and hides the chapter navigation row while sub stages
		// are shown.
		stageFlipper.setInAnimation(this,R.anim.slide_in_right);
		stageFlipper.setOutAnimation(this,R.anim.slide_out_left);
		stageFlipper.showNext();
		selectBtLL.setVisibility(View.INVISIBLE);

	}
	@Override
	public void onBackPressed(){
		// Child 0 is the main-stage page. From any later page, back returns one page instead of
		// closing the screen.
		if(stageFlipper.getDisplayedChild()!=0){
			if(paperMp!=null){
				paperMp.release();
			}
			if(sndOn){
				paperMp=MediaPlayer.create(this,R.raw.paper);
				paperMp.start();
			}
			LinearLayout ll=(LinearLayout)this.findViewById(R.id.substagell);
			ll.removeAllViews();
			stageFlipper.setInAnimation(this,android.R.anim.slide_in_left);
			stageFlipper.setOutAnimation(this,android.R.anim.slide_out_right);
			stageFlipper.setDisplayedChild(stageFlipper.getDisplayedChild()-1);
			((TextView)findViewById(R.id.selectedtext)).setText("");
			confirmStageBt.setVisibility(View.INVISIBLE);
			// Clearing currStage keeps the confirm branch from firing with a stage from the page
			// just left.
			currStage=0;
			loadChapterStory(currChapter);
			selectBtLL.setVisibility(View.VISIBLE);
			this.findViewById(R.id.chbtscroll).setVisibility(View.VISIBLE);
		}else{
			super.onBackPressed();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// A result of RESULT_OK for request 1 is passed on to this screen's caller and the screen
		// closes.
		if(requestCode==1){
			if(resultCode==RESULT_OK){
				this.setResult(RESULT_OK);
				this.finish();
			}
		}
	}
	@Override
	protected void onDestroy(){
		// Nulling after release keeps later code from releasing the same player twice.
		if(paperMp!=null){
			paperMp.release();
			paperMp=null;
		}
		super.onDestroy();
	}
	/**
	 * Shows the chapter's story text from column 1, with "@#@" turned into line breaks, and hides
	 * the element icon.
	 */
	public void loadChapterStory(int chapterId){
		SQLiteDatabase dbAsset=DbUtil.getDbAsset("idlebrave_asset", this);
		String sql="select * from CHAPTER where id="+chapterId;
		Cursor cursor=dbAsset.rawQuery(sql,null);
		if(cursor.getCount()!=0){
			cursor.moveToFirst();
			storyText.setText(cursor.getString(1).replace("@#@","\n"));
		}
		cursor.close();
		dbAsset.close();
		natureIcon.setVisibility(View.GONE);
		SQLiteDatabase dbSave=DbUtil.getDbAsset("idlebrave", this);
		Cursor cursorS=dbSave.rawQuery("select * from SHOP_STATUS where id=10 and opened=1",null);
		// The day/night button is hidden while SHOP_STATUS row 10 is not opened; nothing here shows it.
		if(cursorS.getCount()==0){
			findViewById(R.id.daynightbt).setVisibility(View.GONE);
		}
		cursorS.close();
		cursor.close();
		dbAsset.close();
		dbSave.close();
	}
	/**
	 * Shows a sub stage's story from column 5, with "@#@" as line breaks and %user% replaced by
	 * the player's name padded with spaces. Column 3 picks the element icon.
	 */
	public void loadStageStory(int stageId){
		SQLiteDatabase dbAsset=DbUtil.getDbAsset("idlebrave_asset", this);
		String sql="select * from STAGE_SUB where id="+stageId;
		Cursor cursor=dbAsset.rawQuery(sql,null);
		if(cursor.getCount()!=0){
			cursor.moveToFirst();
			SQLiteDatabase db=DbUtil.getDb("idlebrave", this);
			Cursor cursorUser=db.rawQuery("select name from ATTRIBUTE",null);
			cursorUser.moveToFirst();

			storyText.setText(cursor.getString(5)
					.replace("@#@","\n")
					.replace("%user%"," "+cursorUser.getString(0)+" "));
			cursorUser.close();
			db.close();
			natureIcon.setVisibility(View.VISIBLE);
			// Values 1 to 5 select an icon and 0 hides it. Any other value leaves the icon visible
			// with its previous image.
			switch(cursor.getInt(3)){
				case 1:natureIcon.setImageResource(R.drawable.nature_fire);break;
				case 2:natureIcon.setImageResource(R.drawable.nature_water);break;
				case 3:natureIcon.setImageResource(R.drawable.nature_wind);break;
				case 4:natureIcon.setImageResource(R.drawable.nature_light);break;
				case 5:natureIcon.setImageResource(R.drawable.nature_dark);break;
				case 0:natureIcon.setVisibility(View.GONE);break;
			}
		}
		cursor.close();
		dbAsset.close();
	}
	@Override
	public void onClick(View v) {
		// The dialog opens only once a sub stage has been chosen.
		if(v.getId()==R.id.confirmstagebt&&currStage!=0){
			System.out.println("currStage="+currStage);
			AlertDialog.Builder builder = new AlertDialog.Builder(SelectStageActivity_team.this);
	        AlertDialog aDialog = builder.create();
	        aDialog.setTitle("派遣小隊探險機制(暫)");
	        aDialog.setMessage(
	        		"●探險一次三小時, 不失敗\n"+
			        "●目前探險完畢時暫不通知\n"+
			        "●完畢後必定抓到該關卡寵物\n"+
			        "●每位隊員可獲得完整經驗值\n"+
			        "●玩家獲得經驗為：\n　[關卡經驗值x0.2x隊員數]");
	        aDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	//start quest
	    			SQLiteDatabase db=DbUtil.getDb("idlebrave", SelectStageActivity_team.this);
	    	    	// Row 15 is set to 1, row 16 gets the stage id and row 17 gets the start time
	    	    	// in epoch milliseconds. The screen then closes without setting a result.
	    	    	db.execSQL("update OTHER_ATTRIBUTE_2 set value=1 where id=15");
	    	    	db.execSQL("update OTHER_ATTRIBUTE_2 set value="+currStage+" where id=16");
	    	    	db.execSQL("update OTHER_ATTRIBUTE_2 set value="+System.currentTimeMillis()+" where id=17");
	    	    	db.close();

	            	dialog.dismiss();
					SelectStageActivity_team.this.finish();
	            }
	        });
	        aDialog.show();
		}
    	if(v.getId()==R.id.prevchbt){
    		// Chapter stepping is clamped to the range 1 to totalChapter; clicks past either end
    		// do nothing.
    		if(currChapter>1){
    			currChapter--;
    			loadMainStage(currChapter);
    		}
    	}
    	if(v.getId()==R.id.nextchbt){
    		if(currChapter<totalChapter){
    			currChapter++;
    			loadMainStage(currChapter);
    		}
    	}
	}
}
