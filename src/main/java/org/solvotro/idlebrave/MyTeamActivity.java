/*
 * Runs the squad screen of the game: up to three helper slots, stored as rows 1–3 of MY_TEAM,
 * which the player unlocks with coins, fills with a job at a level derived from the main
 * character, names, dismisses or uploads to a server. loadMember is the single redraw routine. It
 * reads MY_TEAM and the mining (ids 9–14) and exploration (ids 15–17) rows of OTHER_ATTRIBUTE_2,
 * toggles views, and caches the current stage, phase and pending experience in fields. onClick
 * handles every button, writes to the database and then calls loadMember so the change shows at
 * once. Ending an exploration turns the cached experience into levels through the two updateLv
 * overloads and calculateNeedExp, and may grant a pet through checkPet. Uploads run in
 * TrainingDataPoster on a worker thread and report back through a Handler created on the main
 * thread.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the one click listener for every button on the screen and for the four buttons
 * in the member picker dialog, so onClick tells them apart only by view id.
 */
public class MyTeamActivity extends Activity implements View.OnClickListener{
	
	//先計算 我方隊員三人 開放與否 顯示哪一人	
	int charaCoin;
	/**
	 * charaCoin, charaLv and charaJob are read once in onCreate and loadMember never refreshes
	 * them. charaCoin decides which slot-opening buttons unlock. charaLv and charaJob decide the
	 * level offered for each helper job, and charaJob also feeds calculateNeedExp in the character
	 * level-up.
	 */
	int charaLv;
	int charaJob;
	/**
	 * Slot number (1–3) that the member picker is filling. The set buttons assign it before
	 * showing the picker. The OK callbacks behind ok1bt–ok4bt read it only when pressed, to pick
	 * the MY_TEAM row they update.
	 */
	int setting = 0;
	//我方隊員數
	int memberNum = 0;
	Button open1Bt ,open2Bt ,open3Bt,set1Bt,set2Bt,set3Bt ;
	Button name1Bt,remove1Bt,kill1Bt;
	Button name2Bt,remove2Bt,kill2Bt;
	Button name3Bt,remove3Bt,kill3Bt;
	Button ruin1Bt,ruin2Bt;
	Button miningStatusBt;
	Button battleStatusBt;
	/**
	 * View and dialog of the most recent member picker. Each set button builds them anew, and a
	 * confirm callback dismisses selectDialog after the new member is written.
	 */
	View subView;
	AlertDialog selectDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView adds content, otherwise
		// Android throws, so this order must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		this.setContentView(R.layout.activity_myteam);		
		
		// Each view id is passed to UIUtil with a pair of sizing factors. The open and set buttons
		// share one pair, the six member and open rows share another, and the small per-member
		// buttons a third. Edit the pairs together to keep the rows aligned.
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.open1bt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.open2bt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.open3bt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.set1bt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.set2bt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.set3bt, 0.4, 0.07);		
		
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.member1ll, 0.85, 0.16);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.member2ll, 0.85, 0.16);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.member3ll, 0.85, 0.16);
		
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.open1ll, 0.85, 0.16);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.open2ll, 0.85, 0.16);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.open3ll, 0.85, 0.16);
		
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.name1bt, 0.16, 0.06);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.remove1bt, 0.16, 0.06);	
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.kill1bt, 0.16, 0.06);	
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.name2bt, 0.16, 0.06);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.remove2bt, 0.16, 0.06);	
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.kill2bt, 0.16, 0.06);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.name3bt, 0.16, 0.06);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.remove3bt, 0.16, 0.06);	
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.kill3bt, 0.16, 0.06);
		
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.miningbt, 0.3, 0.07);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.battlebt, 0.3, 0.07);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.miningstatusbt, 0.35, 0.07);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.battlestatusbt, 0.35, 0.07);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.ruin1bt, 0.3, 0.07);
		UIUtil.setViewSize_Linear(MyTeamActivity.this, R.id.ruin2bt, 0.3, 0.07);
		
		UIUtil.setViewBounds(MyTeamActivity.this, R.id.subruinll, 0.25, 0.45, 0.32, 0.16);
		UIUtil.setViewBounds(MyTeamActivity.this, R.id.miningstatusll, 0.0, 0.25, 1.0, -1.0);
		UIUtil.setViewBounds(MyTeamActivity.this, R.id.battlestatusll, 0.0, 0.15, 1.0, -1.0);
		
		
		
		// Every button found here registers this activity as its listener, so a new button also
		// needs a matching id branch in onClick.
		open1Bt = (Button) this.findViewById(R.id.open1bt);
		open1Bt.setOnClickListener(this);
		open2Bt = (Button) this.findViewById(R.id.open2bt);
		open2Bt.setOnClickListener(this);
		open3Bt = (Button) this.findViewById(R.id.open3bt);
		open3Bt.setOnClickListener(this);
		set1Bt = (Button) this.findViewById(R.id.set1bt);
		set1Bt.setOnClickListener(this);
		set2Bt = (Button) this.findViewById(R.id.set2bt);
		set2Bt.setOnClickListener(this);
		set3Bt = (Button) this.findViewById(R.id.set3bt);
		set3Bt.setOnClickListener(this);		
		
		miningBt = (Button) this.findViewById(R.id.miningbt);
		miningBt.setOnClickListener(this);		
		battleBt = (Button) this.findViewById(R.id.battlebt);
		battleBt.setOnClickListener(this);
		ruin1Bt = (Button) this.findViewById(R.id.ruin1bt);
		ruin1Bt.setOnClickListener(this);
		ruin2Bt = (Button) this.findViewById(R.id.ruin2bt);
		ruin2Bt.setOnClickListener(this);
		
		name1Bt = (Button) this.findViewById(R.id.name1bt);
		name2Bt = (Button) this.findViewById(R.id.name2bt);
		name3Bt = (Button) this.findViewById(R.id.name3bt);
		name1Bt.setOnClickListener(this);
		name2Bt.setOnClickListener(this);
		name3Bt.setOnClickListener(this);
		
		remove1Bt = (Button) this.findViewById(R.id.remove1bt);
		remove2Bt = (Button) this.findViewById(R.id.remove2bt);
		remove3Bt = (Button) this.findViewById(R.id.remove3bt);
		remove1Bt.setOnClickListener(this);
		remove2Bt.setOnClickListener(this);
		remove3Bt.setOnClickListener(this);
		
		kill1Bt = (Button) this.findViewById(R.id.kill1bt);
		kill2Bt = (Button) this.findViewById(R.id.kill2bt);
		kill3Bt = (Button) this.findViewById(R.id.kill3bt);
		kill1Bt.setOnClickListener(this);
		kill2Bt.setOnClickListener(this);
		kill3Bt.setOnClickListener(this);
		
		miningStatusBt = (Button) this.findViewById(R.id.miningstatusbt);
		miningStatusBt.setOnClickListener(this);
		battleStatusBt = (Button) this.findViewById(R.id.battlestatusbt);
		battleStatusBt.setOnClickListener(this);		
		
		// These reads must happen before loadMember, which compares charaCoin with the slot
		// thresholds.
		charaCoin = CommonUtil.getCharaCoin(MyTeamActivity.this);
		charaLv = CommonUtil.getCharaLevel(MyTeamActivity.this);
		charaJob = CommonUtil.getCharaJob(MyTeamActivity.this);
			// All three open buttons start disabled. loadMember enables each one, and restyles it,
			// only once charaCoin reaches its slot's threshold of 8, 10 or 12 coins.
			open1Bt.setEnabled(false);
			open2Bt.setEnabled(false);
			open3Bt.setEnabled(false);
		
		TextView coinText = (TextView) this.findViewById(R.id.TextView09);
		// For 7 coins the label reads "x7)".
		coinText.setText("x"+charaCoin+")");

		// loadMember comes last because it needs every button field above and the cached character
		// values.
		loadMember();
	}
	
	/**
	 * Resizes the activity window once it is attached: centred, full display width and three
	 * quarters of the display height. A 1920-pixel-tall display gives a 1440-pixel window. The
	 * decor view carries WindowManager layout params only after it is attached, which is why the
	 * cast and updateViewLayout happen in this callback.
	 */
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		View rootview = this.getWindow().getDecorView();
		android.view.WindowManager.LayoutParams speakwindwpara = (android.view.WindowManager.LayoutParams) rootview
				.getLayoutParams();
		speakwindwpara.gravity = android.view.Gravity.CENTER;
		speakwindwpara.width = (int) (getResources().getDisplayMetrics().widthPixels * 1);
		speakwindwpara.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.75);
		this.getWindowManager().updateViewLayout(rootview, speakwindwpara);	
	}	
	Button battleBt;
	Button miningBt;
	/**
	 * Rebuilds the whole screen from the database and may be called again at any time. onClick,
	 * dialog callbacks, the upload Handler and onActivityResult all call it after a change. Slots
	 * are handled in the order 3, 2, 1. Each pass first unlocks that slot's open button if coins
	 * allow, then reads the slot row. Columns are used by index: 0 id, 1 opened flag, 2 name, 3
	 * job (0 means empty), 4 level, 17 shown as the upgrade EXP. The mining and exploration passes
	 * come last, so their hiding of controls overrides the slot passes.
	 */
	public void loadMember() {
				
		// memberNum restarts at zero because each slot pass below adds one per filled slot. The
		// exploration pass then uses the fresh count to size the character's experience share.
		memberNum = 0;
		
			System.out.println("load member");
		// Slot 3 needs 12 coins, the highest threshold. Meeting it hides the coin hint (coinll),
		// and any lower amount shows the hint again.
		if(charaCoin >= 12){
			
			this.findViewById(R.id.coinll).setVisibility(LinearLayout.GONE);			
			open3Bt.setEnabled(true);
			open3Bt.setText("點擊開放");			
			open3Bt.setTextColor(Color.BLACK);			
			open3Bt.setBackgroundResource(R.drawable.imgbuttonstyle);
			
		}else{
			this.findViewById(R.id.coinll).setVisibility(LinearLayout.VISIBLE);
		}
		
		
		SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this);  		
		// Slot 3 row. The code then checks the id column again before trusting the row.
		Cursor teamCursor = db.rawQuery("select * from MY_TEAM where id="+(3)+" order by id",null);
		// Set to 1 by whichever slot pass finds a member; all three passes set it. After the
		// passes it alone decides whether the action row buttonll is shown.
		int team3Visible = 0;
		if(teamCursor.getCount() != 0){
			teamCursor.moveToFirst();
			if(teamCursor.getInt(0) == 3){
				System.out.println("teamCursor.getInt(1)="+teamCursor.getInt(1));
					
					// opened=1: the slot is unlocked, so the open panel gives way to the member
					// panel. The job column then tells a filled slot from an empty one.
					if(teamCursor.getInt(1) == 1){
						System.out.println("open3ll gone");
						this.findViewById(R.id.open3ll).setVisibility(LinearLayout.GONE);									
						this.findViewById(R.id.member3ll).setVisibility(LinearLayout.VISIBLE);
						// A non-zero job means a member is present. The picture, data row and
						// action row replace the placeholder text, and the set button is hidden.
						if(teamCursor.getInt(3) != 0){
							memberNum++;
							this.findViewById(R.id.member3img).setVisibility(ImageView.VISIBLE);
							this.findViewById(R.id.member3text).setVisibility(TextView.GONE);
							this.findViewById(R.id.data3ll).setVisibility(LinearLayout.VISIBLE);
							this.findViewById(R.id.button3ll).setVisibility(LinearLayout.VISIBLE);
							set3Bt.setVisibility(Button.GONE);
							String tempName = teamCursor.getString(2);
							// A non-empty name hides the name button, so a member can be named
							// only once. kill and a successful upload write an empty name back,
							// which makes the button return for the next member.
							if(!(tempName.equals(""))){
								this.findViewById(R.id.name3bt).setVisibility(LinearLayout.GONE);
							}else{
								this.findViewById(R.id.name3bt).setVisibility(LinearLayout.VISIBLE);
							}
							this.findViewById(R.id.remove3bt).setVisibility(LinearLayout.VISIBLE);						
							
							// tempJob is the job that is displayed. At level 80 or more a base job
							// 1–4 is promoted in the database to 11–14 and tempJob follows, so the
							// switch below already draws the promoted title. Jobs above 10 match
							// no case and keep their value.
							int tempJob = teamCursor.getInt(3);
							
							//80級以上轉職
							if(teamCursor.getInt(4) >= 80){
								switch(tempJob){
									case 1:
										// SQLite table names are case-insensitive, so My_TEAM
										// updates the same row as MY_TEAM.
										db.execSQL("update My_TEAM set job="+11+" where id=3");
										tempJob = 11;
										break;
									case 2:
										db.execSQL("update My_TEAM set job="+12+" where id=3");
										tempJob = 12;
										break;
									case 3:
										db.execSQL("update My_TEAM set job="+13+" where id=3");
										tempJob = 13;
										break;
									case 4:
										db.execSQL("update My_TEAM set job="+14+" where id=3");
										tempJob = 14;
										break;
								}
							}
							
							// Each promoted job reuses its base job's picture (11 with 1, 12 with
							// 2, 13 with 3, 14 with 4), and only the title text differs. A job
							// value outside these eight leaves the picture and texts as the layout
							// or the previous call left them.
							switch(tempJob){
								case 1://劍士
								{									
									((ImageView)this.findViewById(R.id.member3img)).setImageResource(R.drawable.helper_warrior1);
									((TextView)this.findViewById(R.id.job3text)).setText("劍士  "+tempName);
									((TextView)this.findViewById(R.id.lv3text)).setText("LV "+teamCursor.getInt(4));
								}
								break;
								case 2://獵人
								{
									((ImageView)this.findViewById(R.id.member3img)).setImageResource(R.drawable.helper_hunter1);
									((TextView)this.findViewById(R.id.job3text)).setText("獵人  "+tempName);
									((TextView)this.findViewById(R.id.lv3text)).setText("LV "+teamCursor.getInt(4));

								}
								break;
								case 3://法師
								{
									((ImageView)this.findViewById(R.id.member3img)).setImageResource(R.drawable.helper_wizard1);
									((TextView)this.findViewById(R.id.job3text)).setText("法師  "+tempName);
									((TextView)this.findViewById(R.id.lv3text)).setText("LV "+teamCursor.getInt(4));

								}
								break;
								case 4://祭司
								{
									((ImageView)this.findViewById(R.id.member3img)).setImageResource(R.drawable.helper_priest1);
									((TextView)this.findViewById(R.id.job3text)).setText("祭司  "+tempName);
									((TextView)this.findViewById(R.id.lv3text)).setText("LV "+teamCursor.getInt(4));
								}
								break;
								case 11://聖騎士
								{
									((ImageView)this.findViewById(R.id.member3img)).setImageResource(R.drawable.helper_warrior1);
									((TextView)this.findViewById(R.id.job3text)).setText("聖騎士  "+tempName);
									((TextView)this.findViewById(R.id.lv3text)).setText("LV "+teamCursor.getInt(4));
								}
								break;
								
								case 12://刺客
								{
									((ImageView)this.findViewById(R.id.member3img)).setImageResource(R.drawable.helper_hunter1);
									((TextView)this.findViewById(R.id.job3text)).setText("刺客  "+tempName);
									((TextView)this.findViewById(R.id.lv3text)).setText("LV "+teamCursor.getInt(4));

								}
								break;
								case 13://死靈法師
								{
									((ImageView)this.findViewById(R.id.member3img)).setImageResource(R.drawable.helper_wizard1);
									((TextView)this.findViewById(R.id.job3text)).setText("死靈法師  "+tempName);
									((TextView)this.findViewById(R.id.lv3text)).setText("LV "+teamCursor.getInt(4));

								}
								break;
								case 14://賢者
								{
									((ImageView)this.findViewById(R.id.member3img)).setImageResource(R.drawable.helper_priest1);
									((TextView)this.findViewById(R.id.job3text)).setText("賢者  "+tempName);
									((TextView)this.findViewById(R.id.lv3text)).setText("LV "+teamCursor.getInt(4));
								}
								break;
							}	
							
							((TextView)this.findViewById(R.id.exp3text)).setText("   升級EXP："+teamCursor.getInt(17));
							// Any filled slot makes the action row appear.
							team3Visible = 1;
						}else{
							// Open but empty: show the placeholder and the set button, hide the
							// data and action rows.
							this.findViewById(R.id.member3text).setVisibility(TextView.VISIBLE);
							this.findViewById(R.id.member3img).setVisibility(ImageView.GONE);
							this.findViewById(R.id.data3ll).setVisibility(LinearLayout.GONE);
							this.findViewById(R.id.button3ll).setVisibility(LinearLayout.GONE);
							set3Bt.setVisibility(Button.VISIBLE);						
						}
						
					}else{
						// opened is not 1, so the slot is still locked and only the open panel is
						// shown.
						System.out.println("open3ll visible");
						this.findViewById(R.id.open3ll).setVisibility(LinearLayout.VISIBLE);						
						this.findViewById(R.id.member3ll).setVisibility(LinearLayout.GONE);
						
					}					
			}
		}
		// The cursor is closed before the variable is reused for the next slot's query.
		teamCursor.close();
		
		// Slot 2 unlocks at 10 coins. Unlike slot 3, the coin hint is not changed here.
		if(charaCoin >= 10){
			open2Bt.setEnabled(true);
			open2Bt.setText("點擊開放");
			open2Bt.setTextColor(Color.BLACK);
			open2Bt.setBackgroundResource(R.drawable.imgbuttonstyle);
		}
		
		// Slot 2 pass. It mirrors the slot-3 pass with the slot-2 views and a row id of 2 in every
		// update.
		teamCursor = db.rawQuery("select * from MY_TEAM where id=2 order by id",null);
		if(teamCursor.getCount() != 0){
			teamCursor.moveToFirst();
			
			for(int i = 0;i<teamCursor.getCount();i++){
				if(teamCursor.getInt(0) == 2){
					if(teamCursor.getInt(1) == 1){
						this.findViewById(R.id.open2ll).setVisibility(LinearLayout.GONE);					
						this.findViewById(R.id.member2ll).setVisibility(LinearLayout.VISIBLE);
						if(teamCursor.getInt(3) != 0){
							memberNum++;
							this.findViewById(R.id.member2img).setVisibility(ImageView.VISIBLE);
							this.findViewById(R.id.member2text).setVisibility(TextView.GONE);
							this.findViewById(R.id.data2ll).setVisibility(LinearLayout.VISIBLE);
							this.findViewById(R.id.button2ll).setVisibility(LinearLayout.VISIBLE);
							set2Bt.setVisibility(Button.GONE);
							String tempName = teamCursor.getString(2);
							if(!(tempName.equals(""))){						
								this.findViewById(R.id.name2bt).setVisibility(LinearLayout.GONE);	
							}else{
								this.findViewById(R.id.name2bt).setVisibility(LinearLayout.VISIBLE);
							}
							this.findViewById(R.id.remove2bt).setVisibility(LinearLayout.VISIBLE);	
							int tempJob = teamCursor.getInt(3);
							
							// Same promotion at level 80 as for slot 3, written to row 2.
							if(teamCursor.getInt(4) >= 80){
								switch(tempJob){
									case 1:
										db.execSQL("update My_TEAM set job="+11+" where id=2");
										tempJob = 11;
										break;
									case 2:
										db.execSQL("update My_TEAM set job="+12+" where id=2");
										tempJob = 12;
										break;
									case 3:
										db.execSQL("update My_TEAM set job="+13+" where id=2");
										tempJob = 13;
										break;
									case 4:
										db.execSQL("update My_TEAM set job="+14+" where id=2");
										tempJob = 14;
										break;
								}
							}
							
							switch(tempJob){
								case 1://劍士
								{									
									((ImageView)this.findViewById(R.id.member2img)).setImageResource(R.drawable.helper_warrior1);
									((TextView)this.findViewById(R.id.job2text)).setText("劍士  "+tempName);
									((TextView)this.findViewById(R.id.lv2text)).setText("LV "+teamCursor.getInt(4));
								}
								break;
								case 2://獵人
								{
									((ImageView)this.findViewById(R.id.member2img)).setImageResource(R.drawable.helper_hunter1);
									((TextView)this.findViewById(R.id.job2text)).setText("獵人  "+tempName);
									((TextView)this.findViewById(R.id.lv2text)).setText("LV "+teamCursor.getInt(4));

								}
								break;
								case 3://法師
								{
									((ImageView)this.findViewById(R.id.member2img)).setImageResource(R.drawable.helper_wizard1);
									((TextView)this.findViewById(R.id.job2text)).setText("法師  "+tempName);
									((TextView)this.findViewById(R.id.lv2text)).setText("LV "+teamCursor.getInt(4));

								}
								break;
								case 4://祭司
								{
									((ImageView)this.findViewById(R.id.member2img)).setImageResource(R.drawable.helper_priest1);
									((TextView)this.findViewById(R.id.job2text)).setText("祭司  "+tempName);
									((TextView)this.findViewById(R.id.lv2text)).setText("LV "+teamCursor.getInt(4));
								}
								break;
								case 11://聖騎士
								{
									((ImageView)this.findViewById(R.id.member2img)).setImageResource(R.drawable.helper_warrior1);
									((TextView)this.findViewById(R.id.job2text)).setText("聖騎士  "+tempName);
									((TextView)this.findViewById(R.id.lv2text)).setText("LV "+teamCursor.getInt(4));
								}
								break;
								
								case 12://刺客
								{
									((ImageView)this.findViewById(R.id.member2img)).setImageResource(R.drawable.helper_hunter1);
									((TextView)this.findViewById(R.id.job2text)).setText("刺客  "+tempName);
									((TextView)this.findViewById(R.id.lv2text)).setText("LV "+teamCursor.getInt(4));

								}
								break;
								case 13://死靈法師
								{
									((ImageView)this.findViewById(R.id.member2img)).setImageResource(R.drawable.helper_wizard1);
									((TextView)this.findViewById(R.id.job2text)).setText("死靈法師  "+tempName);
									((TextView)this.findViewById(R.id.lv2text)).setText("LV "+teamCursor.getInt(4));

								}
								break;
								case 14://賢者
								{
									((ImageView)this.findViewById(R.id.member2img)).setImageResource(R.drawable.helper_priest1);
									((TextView)this.findViewById(R.id.job2text)).setText("賢者  "+tempName);
									((TextView)this.findViewById(R.id.lv2text)).setText("LV "+teamCursor.getInt(4));
								}
								break;
							}	
							((TextView)this.findViewById(R.id.exp2text)).setText("   升級EXP："+teamCursor.getInt(17));
							// Slot 2 also turns on the action row when it holds a member.
							team3Visible = 1;
						}else{
							this.findViewById(R.id.member2text).setVisibility(TextView.VISIBLE);
							this.findViewById(R.id.member2img).setVisibility(ImageView.GONE);
							this.findViewById(R.id.data2ll).setVisibility(LinearLayout.GONE);
							this.findViewById(R.id.button2ll).setVisibility(LinearLayout.GONE);
							set2Bt.setVisibility(Button.VISIBLE);						
						}
						
					}else{
						this.findViewById(R.id.open2ll).setVisibility(LinearLayout.VISIBLE);					
						this.findViewById(R.id.member2ll).setVisibility(LinearLayout.GONE);

					}
				}
			}
		}
		// Closed before the cursor variable is reused for slot 1.
		teamCursor.close();
		
		// Slot 1 unlocks at 8 coins, the lowest threshold.
		if(charaCoin >= 8){
			open1Bt.setEnabled(true);
			open1Bt.setText("點擊開放");	
			open1Bt.setTextColor(Color.BLACK);
			open1Bt.setBackgroundResource(R.drawable.imgbuttonstyle);
		}
		
		// Slot 1 pass. It mirrors the other two with the slot-1 views and row id 1.
		teamCursor = db.rawQuery("select * from MY_TEAM where id=1 order by id",null);
		if(teamCursor.getCount() != 0){
			teamCursor.moveToFirst();
			
			for(int i = 0;i<teamCursor.getCount();i++){
				if(teamCursor.getInt(0) == 1){
					if(teamCursor.getInt(1) == 1){
						this.findViewById(R.id.open1ll).setVisibility(LinearLayout.GONE);					
						this.findViewById(R.id.member1ll).setVisibility(LinearLayout.VISIBLE);
						if(teamCursor.getInt(3) != 0){
							memberNum++;
							this.findViewById(R.id.member1img).setVisibility(ImageView.VISIBLE);
							this.findViewById(R.id.member1text).setVisibility(TextView.GONE);
							this.findViewById(R.id.data1ll).setVisibility(LinearLayout.VISIBLE);
							this.findViewById(R.id.button1ll).setVisibility(LinearLayout.VISIBLE);
							set1Bt.setVisibility(Button.GONE);
							String tempName = teamCursor.getString(2);
							if(!(tempName.equals(""))){						
								this.findViewById(R.id.name1bt).setVisibility(LinearLayout.GONE);	
							}else{
								this.findViewById(R.id.name1bt).setVisibility(LinearLayout.VISIBLE);
							}
							this.findViewById(R.id.remove1bt).setVisibility(LinearLayout.VISIBLE);							
							
							int tempJob = teamCursor.getInt(3);
							
							// Same promotion at level 80 as for the other slots, written to row 1.
							if(teamCursor.getInt(4) >= 80){
								switch(tempJob){
									case 1:
										db.execSQL("update My_TEAM set job="+11+" where id=1");
										tempJob = 11;
										break;
									case 2:
										db.execSQL("update My_TEAM set job="+12+" where id=1");
										tempJob = 12;
										break;
									case 3:
										db.execSQL("update My_TEAM set job="+13+" where id=1");
										tempJob = 13;
										break;
									case 4:
										db.execSQL("update My_TEAM set job="+14+" where id=1");
										tempJob = 14;
										break;
								}
							}
							
							switch(tempJob){
								case 1://劍士
								{									
									((ImageView)this.findViewById(R.id.member1img)).setImageResource(R.drawable.helper_warrior1);
									((TextView)this.findViewById(R.id.job1text)).setText("劍士  "+tempName);
									((TextView)this.findViewById(R.id.lv1text)).setText("LV "+teamCursor.getInt(4));
								}
								break;
								case 2://獵人
								{
									((ImageView)this.findViewById(R.id.member1img)).setImageResource(R.drawable.helper_hunter1);
									((TextView)this.findViewById(R.id.job1text)).setText("獵人  "+tempName);
									((TextView)this.findViewById(R.id.lv1text)).setText("LV "+teamCursor.getInt(4));

								}
								break;
								case 3://法師
								{
									((ImageView)this.findViewById(R.id.member1img)).setImageResource(R.drawable.helper_wizard1);
									((TextView)this.findViewById(R.id.job1text)).setText("法師  "+tempName);
									((TextView)this.findViewById(R.id.lv1text)).setText("LV "+teamCursor.getInt(4));

								}
								break;
								case 4://祭司
								{
									((ImageView)this.findViewById(R.id.member1img)).setImageResource(R.drawable.helper_priest1);
									((TextView)this.findViewById(R.id.job1text)).setText("祭司  "+tempName);
									((TextView)this.findViewById(R.id.lv1text)).setText("LV "+teamCursor.getInt(4));
								}
								break;
								case 11://聖騎士
								{
									((ImageView)this.findViewById(R.id.member1img)).setImageResource(R.drawable.helper_warrior1);
									((TextView)this.findViewById(R.id.job1text)).setText("聖騎士  "+tempName);
									((TextView)this.findViewById(R.id.lv1text)).setText("LV "+teamCursor.getInt(4));
								}
								break;
								
								case 12://刺客
								{
									((ImageView)this.findViewById(R.id.member1img)).setImageResource(R.drawable.helper_hunter1);
									((TextView)this.findViewById(R.id.job1text)).setText("刺客  "+tempName);
									((TextView)this.findViewById(R.id.lv1text)).setText("LV "+teamCursor.getInt(4));

								}
								break;
								case 13://死靈法師
								{
									((ImageView)this.findViewById(R.id.member1img)).setImageResource(R.drawable.helper_wizard1);
									((TextView)this.findViewById(R.id.job1text)).setText("死靈法師  "+tempName);
									((TextView)this.findViewById(R.id.lv1text)).setText("LV "+teamCursor.getInt(4));

								}
								break;
								case 14://賢者
								{
									((ImageView)this.findViewById(R.id.member1img)).setImageResource(R.drawable.helper_priest1);
									((TextView)this.findViewById(R.id.job1text)).setText("賢者  "+tempName);
									((TextView)this.findViewById(R.id.lv1text)).setText("LV "+teamCursor.getInt(4));
								}
								break;
							}		
							
							((TextView)this.findViewById(R.id.exp1text)).setText("   升級EXP："+teamCursor.getInt(17));
							// Slot 1 also turns on the action row when it holds a member.
							team3Visible = 1;
						}else{
							this.findViewById(R.id.member1text).setVisibility(TextView.VISIBLE);
							this.findViewById(R.id.member1img).setVisibility(ImageView.GONE);
							this.findViewById(R.id.data1ll).setVisibility(LinearLayout.GONE);
							this.findViewById(R.id.button1ll).setVisibility(LinearLayout.GONE);
							set1Bt.setVisibility(Button.VISIBLE);						
						}
						
					}else{
						this.findViewById(R.id.open1ll).setVisibility(LinearLayout.VISIBLE);					
						this.findViewById(R.id.member1ll).setVisibility(LinearLayout.GONE);

					}
				}
			}
		}
		teamCursor.close();
		
		// Shown only if some slot holds a member. The mining and exploration passes below may hide
		// it again.
		if(team3Visible == 1){
			this.findViewById(R.id.buttonll).setVisibility(LinearLayout.VISIBLE);
		}else{
			this.findViewById(R.id.buttonll).setVisibility(LinearLayout.GONE);
		}
		
		
		
		//id=9 採礦中的遺跡 (0:未採礦)
		teamCursor = db.rawQuery("select * from OTHER_ATTRIBUTE_2 where id in (9,10,11,12,13,14) order by id",null);		
		// Mining pass over rows 9–14, which come back in id order. Only row 9 matters here. A
		// non-zero value hides the open panels, coin hint, action row, name buttons and set
		// buttons, and shows the mining status panel, so slots cannot be opened, filled or named
		// while a ruin is mined. A value of 0 hides the status panel.
		if(teamCursor.getCount() != 0){
			teamCursor.moveToFirst();
			for(int i = 0;i<teamCursor.getCount();i++){
				if(teamCursor.getInt(0) == 9){
					if( teamCursor.getInt(1) != 0){
						
						this.findViewById(R.id.open1ll).setVisibility(LinearLayout.GONE);					
						this.findViewById(R.id.open2ll).setVisibility(LinearLayout.GONE);
						System.out.println("open3ll gone");
						this.findViewById(R.id.open3ll).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.coinll).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.buttonll).setVisibility(LinearLayout.GONE);
						
						this.findViewById(R.id.miningstatusll).setVisibility(LinearLayout.VISIBLE);
						
						this.findViewById(R.id.name1bt).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.name2bt).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.name3bt).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.set1bt).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.set2bt).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.set3bt).setVisibility(LinearLayout.GONE);
					}else{
						
						this.findViewById(R.id.miningstatusll).setVisibility(LinearLayout.GONE);
					}
				}				
			}
		}		
		teamCursor.close();		
		
		//id=15 探險中 id=16 關卡 id=17 開始時間
		teamCursor = db.rawQuery("select * from OTHER_ATTRIBUTE_2 where id in (15,16,17) order by id",null);		
		// Exploration pass over rows 15–17, in id order. Row 15 is the active flag and toggles the
		// same controls as mining, but shows the battle status panel. Row 16 is the stage id and
		// row 17 the start time. phase and expPerPhase are only combined after the loop, so the
		// row order does not change the totals.
		if(teamCursor.getCount() != 0){
			
			teamCursor.moveToFirst();
			int expPerPhase = 0;
			// Reset so that a missing row 17 leaves phase at 0, which makes both experience totals
			// 0.
			phase = 0;
			for(int i = 0;i<teamCursor.getCount();i++){
				if(teamCursor.getInt(0) == 15){
					if( teamCursor.getInt(1) != 0){
						
						this.findViewById(R.id.open1ll).setVisibility(LinearLayout.GONE);					
						this.findViewById(R.id.open2ll).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.open3ll).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.coinll).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.buttonll).setVisibility(LinearLayout.GONE);
						
						this.findViewById(R.id.battlestatusll).setVisibility(LinearLayout.VISIBLE);
						
						this.findViewById(R.id.name1bt).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.name2bt).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.name3bt).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.set1bt).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.set2bt).setVisibility(LinearLayout.GONE);
						this.findViewById(R.id.set3bt).setVisibility(LinearLayout.GONE);
					}else{
						
						this.findViewById(R.id.battlestatusll).setVisibility(LinearLayout.GONE);
					}
				}else if(teamCursor.getInt(0) == 16){
					System.out.println(teamCursor.getInt(1));
					// Kept in a field for checkPet, which looks up the pet odds and monsters of
					// this same stage.
					mapNow = teamCursor.getInt(1);
					// Stage data lives in the separate asset database. Column 2 is shown as the
					// stage name, and column 8 is the experience each member earns per phase. If
					// the stage is missing, expPerPhase stays 0.
					SQLiteDatabase dbAsset2 = DbUtil.getDbAsset("idlebrave_asset", MyTeamActivity.this);
					Cursor assetCursor = dbAsset2.rawQuery("select * from STAGE_SUB where id="+teamCursor.getInt(1),null);
					System.out.println("select * from STAGE_SUB where id="+teamCursor.getInt(1));
					System.out.println(assetCursor.getCount());
					if(assetCursor.getCount() != 0){
						assetCursor.moveToFirst();
						System.out.println("assetCursor.getString(2)="+assetCursor.getString(2));
						
						((TextView)this.findViewById(R.id.stagetext)).setText(assetCursor.getString(2));
						expPerPhase = assetCursor.getInt(8);
						
					}
					assetCursor.close();
					dbAsset2.close();
				}else if(teamCursor.getInt(0) == 17){
					long thisTime = teamCursor.getLong(1);
					long timeNow = System.currentTimeMillis();
					long timeDiff = timeNow - thisTime;
					// Integer division counts only whole phases. For example, 47 minutes after the
					// start is 2,820,000 ms / 300,000 = 9 phases. In debug mode a phase lasts 30
					// seconds instead.
					phase = (int) (timeDiff/((CommonUtil.debugMode)?30000:300000));//遊戲內時間五分鐘一個大階段.
					// The cap of 36 means an exploration stops paying after 36 phases (three hours
					// outside debug mode). Reaching it also switches the status text to the
					// finished message.
					if(phase > 36){
						phase = 36;
						((TextView)this.findViewById(R.id.TextView10)).setText("探險完畢！");
					}else{
						((TextView)this.findViewById(R.id.TextView10)).setText("探險中...");
					}
					((TextView)this.findViewById(R.id.progresstext)).setText("("+phase+"/36)");	
				}
				// Advances to the next of the up to three rows. All three branches above rely on
				// reading the current row only.
				teamCursor.moveToNext();
			}
			((TextView)this.findViewById(R.id.memberexptext)).setText(""+(phase*expPerPhase));
			((TextView)this.findViewById(R.id.charaexptext)).setText(""+(int)(phase*expPerPhase*0.2*memberNum));
			
			// memberExpNow and charaExpNow hold what ending the exploration now would pay. Each
			// member gets phase×expPerPhase, and the character gets a fifth of that for each
			// filled slot. With 10 phases, 100 per phase and 3 members, each member gets 1000 and
			// the character (int)(1000×0.2×3) = 600.
			memberExpNow = phase*expPerPhase;
			charaExpNow = (int)(phase*expPerPhase*0.2*memberNum);
		}
		
		teamCursor.close();		
		// The ruin picker is collapsed on every redraw, so it opens only from a fresh click on the
		// mining button.
		db.close();
		this.findViewById(R.id.subruinll).setVisibility(LinearLayout.GONE);
		
	}
	/**
	 * Written by loadMember's exploration pass and read by the battle-status OK handler and
	 * checkPet. They describe the moment of the last loadMember call, which is why that handler
	 * reloads before using them.
	 */
	int phase = 0;
	int mapNow = 0;
	int memberExpNow = 0;
	int charaExpNow = 0;
	@Override
	public void onClick(View btv) {
		// Only the opened flag changes here. The button can be pressed only after loadMember
		// enabled it for enough coins.
		if(btv.getId() == R.id.open1bt){	
			
			SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 		
			db.execSQL("update MY_TEAM set opened=1 where id=1");
			System.out.println("update MY_TEAM set opened=1 where id=1");
			db.close();
			AlertDialog dialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			dialog.setMessage("小隊成員1 欄位已開放");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}	
			});
			dialog.show();
			// The dialog does not block, so the screen is redrawn at once behind it.
			loadMember();
		}
		
		if(btv.getId() == R.id.open2bt){	
			
			SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 		
			db.execSQL("update MY_TEAM set opened=1 where id=2");			
			db.close();
			AlertDialog dialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			dialog.setMessage("小隊成員2 欄位已開放");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}	
			});
			dialog.show();
			loadMember();
		}
		
		if(btv.getId() == R.id.open3bt){	
			
			SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 		
			db.execSQL("update MY_TEAM set opened=1 where id=3");	
			db.close();
			AlertDialog dialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			dialog.setMessage("小隊成員3 欄位已開放");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}	
			});
			dialog.show();
			loadMember();
		}
		
		// Builds a fresh picker on every click and stores the slot in setting. ok1bt–ok4bt are
		// shared by all three slots and learn the target row only through that field.
		if(btv.getId() == R.id.set1bt){			
			
			setting = 1;
			subView = LayoutInflater.from(MyTeamActivity.this).inflate(R.layout.layout_selectmember, null);	
			
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.toprl), 0.9, 0.45);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.bottomrl), 0.9, 0.45);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.ok1bt), 0.17, 0.06);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.ok2bt), 0.17, 0.06);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.ok3bt), 0.17, 0.06);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.ok4bt), 0.17, 0.06);
			
			UIUtil.setViewBounds(MyTeamActivity.this, subView.findViewById(R.id.value1text), 0.1, 0.1, 0.3,0.06);
			UIUtil.setViewBounds(MyTeamActivity.this, subView.findViewById(R.id.value4text), 0.58, 0.1, 0.3,0.06);
			UIUtil.setViewBounds(MyTeamActivity.this, subView.findViewById(R.id.value2text), 0.08, 0.33, 0.3,0.06);
			UIUtil.setViewBounds(MyTeamActivity.this, subView.findViewById(R.id.value3text), 0.55, 0.33, 0.3,0.06);
			
			selectDialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			selectDialog.setView(subView);
			TextView value1Text = (TextView) subView.findViewById(R.id.value1text);
			TextView value2Text = (TextView) subView.findViewById(R.id.value2text);
			TextView value3Text = (TextView) subView.findViewById(R.id.value3text);
			TextView value4Text = (TextView) subView.findViewById(R.id.value4text);
			TextView lv1Text = (TextView) subView.findViewById(R.id.lv1text);
			TextView lv2Text = (TextView) subView.findViewById(R.id.lv2text);
			TextView lv3Text = (TextView) subView.findViewById(R.id.lv3text);
			TextView lv4Text = (TextView) subView.findViewById(R.id.lv4text);
			
			// The offered level is the main character's level times a share that depends on the
			// character's job family: 80% for the same job, then 60%, 40% and 20% for the others.
			// For charaLv 50 and job 1 or 11 the picker offers warrior 40, hunter 30, wizard 10
			// and priest 20, truncated by the int cast. value1–value4 are warrior, hunter, wizard
			// and priest, matching ok1bt–ok4bt. A charaJob outside 1–4 and 11–14 matches no branch
			// and leaves the layout's texts.
			if(charaJob == 1 || charaJob == 11){
				lv1Text.setText("等級:"+(int)(charaLv*0.8));
				lv2Text.setText("等級:"+(int)(charaLv*0.6));
				lv3Text.setText("等級:"+(int)(charaLv*0.2));
				lv4Text.setText("等級:"+(int)(charaLv*0.4));
				value1Text.setText("劍士:80%");
				value2Text.setText("獵人:60%");
				value3Text.setText("法師:20%");
				value4Text.setText("祭司:40%");
			}
			if(charaJob == 2 || charaJob == 12){
				lv1Text.setText("等級:"+(int)(charaLv*0.6));
				lv2Text.setText("等級:"+(int)(charaLv*0.8));
				lv3Text.setText("等級:"+(int)(charaLv*0.4));
				lv4Text.setText("等級:"+(int)(charaLv*0.2));
				value1Text.setText("劍士:60%");
				value2Text.setText("獵人:80%");
				value3Text.setText("法師:40%");
				value4Text.setText("祭司:20%");
			}
			if(charaJob == 3 || charaJob == 13){
				lv1Text.setText("等級:"+(int)(charaLv*0.2));
				lv2Text.setText("等級:"+(int)(charaLv*0.4));
				lv3Text.setText("等級:"+(int)(charaLv*0.8));
				lv4Text.setText("等級:"+(int)(charaLv*0.6));
				value1Text.setText("劍士:20%");
				value2Text.setText("獵人:40%");
				value3Text.setText("法師:80%");
				value4Text.setText("祭司:60%");
			}
			if(charaJob == 4 || charaJob == 14){
				lv1Text.setText("等級:"+(int)(charaLv*0.4));
				lv2Text.setText("等級:"+(int)(charaLv*0.2));
				lv3Text.setText("等級:"+(int)(charaLv*0.6));
				lv4Text.setText("等級:"+(int)(charaLv*0.8));
				value1Text.setText("劍士:40%");
				value2Text.setText("獵人:20%");
				value3Text.setText("法師:60%");
				value4Text.setText("祭司:80%");
			}
		
			Button ok1Bt = (Button) subView.findViewById(R.id.ok1bt);
			Button ok2Bt = (Button) subView.findViewById(R.id.ok2bt);
			Button ok3Bt = (Button) subView.findViewById(R.id.ok3bt);
			Button ok4Bt = (Button) subView.findViewById(R.id.ok4bt);
			// The picker's buttons route back to this same onClick, where the ok branches below
			// handle them.
			ok1Bt.setOnClickListener(this);
			ok2Bt.setOnClickListener(this);
			ok3Bt.setOnClickListener(this);
			ok4Bt.setOnClickListener(this);
			selectDialog.show();
			// setLayout is called after show(), once the dialog's window exists, so that the
			// picker spans the full display.
			selectDialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels,(int) getResources().getDisplayMetrics().heightPixels);
		}
		
		// Same picker as set1bt, aimed at slot 2.
		if(btv.getId() == R.id.set2bt){			
			
			setting = 2;
			subView = LayoutInflater.from(MyTeamActivity.this).inflate(R.layout.layout_selectmember, null);	
			
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.toprl), 0.9, 0.45);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.bottomrl), 0.9, 0.45);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.ok1bt), 0.17, 0.06);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.ok2bt), 0.17, 0.06);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.ok3bt), 0.17, 0.06);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.ok4bt), 0.17, 0.06);
			
			UIUtil.setViewBounds(MyTeamActivity.this, subView.findViewById(R.id.value1text), 0.1, 0.1, 0.3,0.06);
			UIUtil.setViewBounds(MyTeamActivity.this, subView.findViewById(R.id.value4text), 0.58, 0.1, 0.3,0.06);
			UIUtil.setViewBounds(MyTeamActivity.this, subView.findViewById(R.id.value2text), 0.08, 0.33, 0.3,0.06);
			UIUtil.setViewBounds(MyTeamActivity.this, subView.findViewById(R.id.value3text), 0.55, 0.33, 0.3,0.06);			
			
			
			selectDialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			selectDialog.setView(subView);
			TextView value1Text = (TextView) subView.findViewById(R.id.value1text);
			TextView value2Text = (TextView) subView.findViewById(R.id.value2text);
			TextView value3Text = (TextView) subView.findViewById(R.id.value3text);
			TextView value4Text = (TextView) subView.findViewById(R.id.value4text);
			TextView lv1Text = (TextView) subView.findViewById(R.id.lv1text);
			TextView lv2Text = (TextView) subView.findViewById(R.id.lv2text);
			TextView lv3Text = (TextView) subView.findViewById(R.id.lv3text);
			TextView lv4Text = (TextView) subView.findViewById(R.id.lv4text);
			
			if(charaJob == 1 || charaJob == 11){
				lv1Text.setText("等級:"+(int)(charaLv*0.8));
				lv2Text.setText("等級:"+(int)(charaLv*0.6));
				lv3Text.setText("等級:"+(int)(charaLv*0.2));
				lv4Text.setText("等級:"+(int)(charaLv*0.4));
				value1Text.setText("劍士:80%");
				value2Text.setText("獵人:60%");
				value3Text.setText("法師:20%");
				value4Text.setText("祭司:40%");
			}
			if(charaJob == 2 || charaJob == 12){
				lv1Text.setText("等級:"+(int)(charaLv*0.6));
				lv2Text.setText("等級:"+(int)(charaLv*0.8));
				lv3Text.setText("等級:"+(int)(charaLv*0.4));
				lv4Text.setText("等級:"+(int)(charaLv*0.2));
				value1Text.setText("劍士:60%");
				value2Text.setText("獵人:80%");
				value3Text.setText("法師:40%");
				value4Text.setText("祭司:20%");
			}
			if(charaJob == 3 || charaJob == 13){
				lv1Text.setText("等級:"+(int)(charaLv*0.2));
				lv2Text.setText("等級:"+(int)(charaLv*0.4));
				lv3Text.setText("等級:"+(int)(charaLv*0.8));
				lv4Text.setText("等級:"+(int)(charaLv*0.6));
				value1Text.setText("劍士:20%");
				value2Text.setText("獵人:40%");
				value3Text.setText("法師:80%");
				value4Text.setText("祭司:60%");
			}
			if(charaJob == 4 || charaJob == 14){
				lv1Text.setText("等級:"+(int)(charaLv*0.4));
				lv2Text.setText("等級:"+(int)(charaLv*0.2));
				lv3Text.setText("等級:"+(int)(charaLv*0.6));
				lv4Text.setText("等級:"+(int)(charaLv*0.8));
				value1Text.setText("劍士:40%");
				value2Text.setText("獵人:20%");
				value3Text.setText("法師:60%");
				value4Text.setText("祭司:80%");
			}
		
			
			Button ok1Bt = (Button) subView.findViewById(R.id.ok1bt);
			Button ok2Bt = (Button) subView.findViewById(R.id.ok2bt);
			Button ok3Bt = (Button) subView.findViewById(R.id.ok3bt);
			Button ok4Bt = (Button) subView.findViewById(R.id.ok4bt);
			ok1Bt.setOnClickListener(this);
			ok2Bt.setOnClickListener(this);
			ok3Bt.setOnClickListener(this);
			ok4Bt.setOnClickListener(this);
			selectDialog.show();
			selectDialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels,(int) getResources().getDisplayMetrics().heightPixels);
		}
		
		// Same picker as set1bt, aimed at slot 3.
		if(btv.getId() == R.id.set3bt){			
			
			setting = 3;
			subView = LayoutInflater.from(MyTeamActivity.this).inflate(R.layout.layout_selectmember, null);	
				
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.toprl), 0.9, 0.45);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.bottomrl), 0.9, 0.45);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.ok1bt), 0.17, 0.06);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.ok2bt), 0.17, 0.06);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.ok3bt), 0.17, 0.06);
			UIUtil.setViewSize_Linear(MyTeamActivity.this, subView.findViewById(R.id.ok4bt), 0.17, 0.06);
			
			UIUtil.setViewBounds(MyTeamActivity.this, subView.findViewById(R.id.value1text), 0.1, 0.1, 0.3,0.06);
			UIUtil.setViewBounds(MyTeamActivity.this, subView.findViewById(R.id.value4text), 0.58, 0.1, 0.3,0.06);
			UIUtil.setViewBounds(MyTeamActivity.this, subView.findViewById(R.id.value2text), 0.08, 0.33, 0.3,0.06);
			UIUtil.setViewBounds(MyTeamActivity.this, subView.findViewById(R.id.value3text), 0.55, 0.33, 0.3,0.06);		
			
			selectDialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			selectDialog.setView(subView);
			TextView value1Text = (TextView) subView.findViewById(R.id.value1text);
			TextView value2Text = (TextView) subView.findViewById(R.id.value2text);
			TextView value3Text = (TextView) subView.findViewById(R.id.value3text);
			TextView value4Text = (TextView) subView.findViewById(R.id.value4text);
			TextView lv1Text = (TextView) subView.findViewById(R.id.lv1text);
			TextView lv2Text = (TextView) subView.findViewById(R.id.lv2text);
			TextView lv3Text = (TextView) subView.findViewById(R.id.lv3text);
			TextView lv4Text = (TextView) subView.findViewById(R.id.lv4text);			
			
			if(charaJob == 1 || charaJob == 11){
				lv1Text.setText("等級:"+(int)(charaLv*0.8));
				lv2Text.setText("等級:"+(int)(charaLv*0.6));
				lv3Text.setText("等級:"+(int)(charaLv*0.2));
				lv4Text.setText("等級:"+(int)(charaLv*0.4));
				value1Text.setText("劍士:80%");
				value2Text.setText("獵人:60%");
				value3Text.setText("法師:20%");
				value4Text.setText("祭司:40%");
			}
			if(charaJob == 2 || charaJob == 12){
				lv1Text.setText("等級:"+(int)(charaLv*0.6));
				lv2Text.setText("等級:"+(int)(charaLv*0.8));
				lv3Text.setText("等級:"+(int)(charaLv*0.4));
				lv4Text.setText("等級:"+(int)(charaLv*0.2));
				value1Text.setText("劍士:60%");
				value2Text.setText("獵人:80%");
				value3Text.setText("法師:40%");
				value4Text.setText("祭司:20%");
			}
			if(charaJob == 3 || charaJob == 13){
				lv1Text.setText("等級:"+(int)(charaLv*0.2));
				lv2Text.setText("等級:"+(int)(charaLv*0.4));
				lv3Text.setText("等級:"+(int)(charaLv*0.8));
				lv4Text.setText("等級:"+(int)(charaLv*0.6));
				value1Text.setText("劍士:20%");
				value2Text.setText("獵人:40%");
				value3Text.setText("法師:80%");
				value4Text.setText("祭司:60%");
			}
			if(charaJob == 4 || charaJob == 14){
				lv1Text.setText("等級:"+(int)(charaLv*0.4));
				lv2Text.setText("等級:"+(int)(charaLv*0.2));
				lv3Text.setText("等級:"+(int)(charaLv*0.6));
				lv4Text.setText("等級:"+(int)(charaLv*0.8));
				value1Text.setText("劍士:40%");
				value2Text.setText("獵人:20%");
				value3Text.setText("法師:60%");
				value4Text.setText("祭司:80%");
			}
			
			Button ok1Bt = (Button) subView.findViewById(R.id.ok1bt);
			Button ok2Bt = (Button) subView.findViewById(R.id.ok2bt);
			Button ok3Bt = (Button) subView.findViewById(R.id.ok3bt);
			Button ok4Bt = (Button) subView.findViewById(R.id.ok4bt);
			ok1Bt.setOnClickListener(this);
			ok2Bt.setOnClickListener(this);
			ok3Bt.setOnClickListener(this);
			ok4Bt.setOnClickListener(this);
			selectDialog.show();
			selectDialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels,(int) getResources().getDisplayMetrics().heightPixels);
		}
		
		// Recomputes the warrior level with the multipliers the picker displayed, so the
		// confirmation shows the same number. A charaJob outside the listed values gives level 0.
		if(btv.getId() == R.id.ok1bt){		
			int tempLv = 0;
			if(charaJob == 1 || charaJob == 11){
				tempLv = (int)(charaLv*0.8);
			}
			if(charaJob == 2 || charaJob == 12){
				tempLv = (int)(charaLv*0.6);
			}
			if(charaJob == 3 || charaJob == 13){
				tempLv = (int)(charaLv*0.2);
			}
			if(charaJob == 4 || charaJob == 14){
				tempLv = (int)(charaLv*0.4);
			}
			AlertDialog dialog = new AlertDialog.Builder(MyTeamActivity.this).create();
					dialog.setMessage("確定將小隊成員"+setting+" \n設定為 LV"+(tempLv)+"劍士?");
					// The anonymous listener can only capture final locals, hence the copy.
					final int tempLv_tmp = tempLv;
					dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 
							System.out.println("update MY_TEAM set job="+1+",lv="+tempLv_tmp+",needexp="+calculateNeedExp(tempLv_tmp+1, 1)+" where id="+setting);
							// needexp starts at calculateNeedExp(level+1, job), the full cost of
							// the next level, so a new level-0 member needs calculateNeedExp(1) =
							// 100. The base job is passed, so a level-99 helper gets a need of 0.
							// The row is the one held in setting when OK is pressed.
							db.execSQL("update MY_TEAM set job="+1+",lv="+tempLv_tmp+",needexp="+calculateNeedExp(tempLv_tmp+1, 1)+" where id="+setting);//1:劍士
							db.close();	
							// The screen is redrawn before both the picker and the confirmation
							// are dismissed.
							loadMember();
							selectDialog.dismiss();
							arg0.dismiss();
						}	
					});
					dialog.show();
		}
		
		// Hunter variant of ok1bt: same flow, with job 2 and the hunter share of the level.
		if(btv.getId() == R.id.ok2bt){
			int tempLv = 0;
			if(charaJob == 1 || charaJob == 11){
				tempLv = (int)(charaLv*0.6);
			}
			if(charaJob == 2 || charaJob == 12){
				tempLv = (int)(charaLv*0.8);
			}
			if(charaJob == 3 || charaJob == 13){
				tempLv = (int)(charaLv*0.4);
			}
			if(charaJob == 4 || charaJob == 14){
				tempLv = (int)(charaLv*0.2);
			}
			AlertDialog dialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			dialog.setMessage("確定將小隊成員"+setting+" \n設定為 LV"+tempLv+"獵人?");
			final int tempLv_tmp = tempLv;
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 
				System.out.println("update MY_TEAM set job="+2+",lv="+tempLv_tmp+",needexp="+calculateNeedExp(tempLv_tmp+1, 2)+" where id="+setting);
				db.execSQL("update MY_TEAM set job="+2+",lv="+tempLv_tmp+",needexp="+calculateNeedExp(tempLv_tmp+1, 2)+" where id="+setting);//2:獵人
			db.close();	
			loadMember();
			selectDialog.dismiss();
			arg0.dismiss();
			}	
			});
			dialog.show();
		}
		
		// Wizard variant: job 3 and the wizard share of the level.
		if(btv.getId() == R.id.ok3bt){
			int tempLv = 0;
			if(charaJob == 1 || charaJob == 11){
				tempLv = (int)(charaLv*0.2);
			}
			if(charaJob == 2 || charaJob == 12){
				tempLv = (int)(charaLv*0.4);
			}
			if(charaJob == 3 || charaJob == 13){
				tempLv = (int)(charaLv*0.8);
			}
			if(charaJob == 4 || charaJob == 14){
				tempLv = (int)(charaLv*0.6);
			}
			AlertDialog dialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			dialog.setMessage("確定將小隊成員"+setting+" \n設定為 LV"+tempLv+"法師?");
			final int tempLv_tmp = tempLv;
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 
				System.out.println("update MY_TEAM set job="+3+",lv="+tempLv_tmp+",needexp="+calculateNeedExp(tempLv_tmp+1, 3)+" where id="+setting);
				db.execSQL("update MY_TEAM set job="+3+",lv="+tempLv_tmp+",needexp="+calculateNeedExp(tempLv_tmp+1, 3)+" where id="+setting);//3:法師
				db.close();	
				loadMember();
				selectDialog.dismiss();
				arg0.dismiss();
			}	
			});
			dialog.show();
		}
		
		// Priest variant: job 4 and the priest share of the level.
		if(btv.getId() == R.id.ok4bt){			
			int tempLv = 0;
			if(charaJob == 1 || charaJob == 11){ 
				tempLv = (int)(charaLv*0.4);
			}
			if(charaJob == 2 || charaJob == 12){
				tempLv = (int)(charaLv*0.2);
			}
			if(charaJob == 3 || charaJob == 13){
				tempLv = (int)(charaLv*0.6);
			}
			if(charaJob == 4 || charaJob == 14){
				tempLv = (int)(charaLv*0.8);
			}
			AlertDialog dialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			dialog.setMessage("確定將小隊成員"+setting+" \n設定為 LV"+tempLv+"祭司?");
			final int tempLv_tmp = tempLv;
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 
				System.out.println("update MY_TEAM set job="+4+",lv="+tempLv_tmp+",needexp="+calculateNeedExp(tempLv_tmp+1, 4)+" where id="+setting);
				db.execSQL("update MY_TEAM set job="+4+",lv="+tempLv_tmp+",needexp="+calculateNeedExp(tempLv_tmp+1, 4)+" where id="+setting);//4:祭司
				db.close();	
				loadMember();
				selectDialog.dismiss();
				arg0.dismiss();
			}	
			});
			dialog.show();
		}
		// Toggles the ruin picker. loadMember always resets it to hidden.
		if(btv.getId() == R.id.miningbt){
			
			if(this.findViewById(R.id.subruinll).getVisibility() == LinearLayout.GONE){
				this.findViewById(R.id.subruinll).setVisibility(LinearLayout.VISIBLE);
			}else{
				this.findViewById(R.id.subruinll).setVisibility(LinearLayout.GONE);
			}	
			
		}
		
		if(btv.getId() == R.id.battlebt){
			// Request code 1. onActivityResult reloads whatever the result, which picks up an
			// exploration the stage screen may have started.
			startActivityForResult(new Intent(MyTeamActivity.this, SelectStageActivity_team.class), 1);
			
		}
		
		// Starts mining ruin 1: row 9 becomes 1 and row 11 the start time in milliseconds. Rows 10
		// and 12–14 are not touched here; ending mining zeroes them.
		if(btv.getId() == R.id.ruin1bt){
			
			AlertDialog dialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			dialog.setMessage("前往遺跡一採礦?");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				long timeNow = System.currentTimeMillis();
				SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this);  
				
				db.execSQL("update OTHER_ATTRIBUTE_2 set value=1 where id=9");
				db.execSQL("update OTHER_ATTRIBUTE_2 set value="+timeNow+" where id=11");
				db.close();
				loadMember();
                arg0.dismiss();
            }
            });
            dialog.show();
		}
		
		// Same as ruin1bt with location 2.
		if(btv.getId() == R.id.ruin2bt){
			
			AlertDialog dialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			dialog.setMessage("前往遺跡二採礦?");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				long timeNow = System.currentTimeMillis();
				SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this);  
				
				db.execSQL("update OTHER_ATTRIBUTE_2 set value=2 where id=9");
				db.execSQL("update OTHER_ATTRIBUTE_2 set value="+timeNow+" where id=11");
				db.close();
				loadMember();
                arg0.dismiss();
            }
            });
            dialog.show();
		}
		
		// Brings the mining counts up to date, stores them, and shows them with a button that ends
		// mining.
		if(btv.getId() == R.id.miningstatusbt){
			
			SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 	
			Cursor teamCursor = db.rawQuery("select* from OTHER_ATTRIBUTE_2 where id in(9,10,11,12,13,14) order by id",null);		
			int location = 0;
			int step = 0;
			long timeStart = 0;
			long ironCnt=0;
			long herbCnt=0;
			long woodCnt=0;
			if(teamCursor.getCount() != 0){
				teamCursor.moveToFirst();
				// Each row is sorted into a local by its id, so the order of the rows does not
				// matter.
				for(int i = 0;i<teamCursor.getCount();i++){
					if(teamCursor.getInt(0) == 9){
						location = teamCursor.getInt(1);
					}else if(teamCursor.getInt(0) == 10){
						step = teamCursor.getInt(1);
					}else if(teamCursor.getInt(0) == 11){
						timeStart = teamCursor.getLong(1);
					}else if(teamCursor.getInt(0) == 12){						
						ironCnt = teamCursor.getLong(1);
					}else if(teamCursor.getInt(0) == 13){						
						herbCnt = teamCursor.getLong(1);
					}else if(teamCursor.getInt(0) == 14){						
						woodCnt = teamCursor.getLong(1);
					}
					teamCursor.moveToNext();
				}
			}
			teamCursor.close();
			// The team mines one of each material per five-minute phase since the start (id 11),
			// 36 phases at most as when exploring. Id 10 holds the phases already counted.
			int minedStep = (int) Math.min(36, (System.currentTimeMillis() - timeStart) / ((CommonUtil.debugMode)?30000:300000));
			// Only phases not yet counted are added, and row 10 moves to minedStep, so opening the
			// record twice within one phase adds nothing. For example, mining started 47 minutes
			// ago with 4 phases stored gives minedStep 9: each count rises by 5 and row 10 becomes
			// 9. With no mining (location 0) the start time is 0 and the capped step is skipped.
			if(location != 0 && minedStep > step){
				ironCnt += minedStep - step;
				herbCnt += minedStep - step;
				woodCnt += minedStep - step;
				// Values go in as bound arguments rather than spliced into the SQL text.
				db.execSQL("update OTHER_ATTRIBUTE_2 set value=? where id=10", new Object[]{minedStep});
				db.execSQL("update OTHER_ATTRIBUTE_2 set value=? where id=12", new Object[]{ironCnt});
				db.execSQL("update OTHER_ATTRIBUTE_2 set value=? where id=13", new Object[]{herbCnt});
				db.execSQL("update OTHER_ATTRIBUTE_2 set value=? where id=14", new Object[]{woodCnt});
			}
			db.close();
			
			// Copies for the end-mining callback, which can only capture final locals. The counts
			// are frozen at the moment the dialog opens.
			final long _teamIronCnt = ironCnt;
			final long _teamHerbCnt = herbCnt;
			final long _teamWoodCnt = woodCnt;
			final int _teamLocation = location;
			
			AlertDialog dialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			dialog.setTitle("開採紀錄");
			
			View subView = LayoutInflater.from(MyTeamActivity.this).inflate(R.layout.layout_miningrecord, null);
			// Ruin 1 and ruin 2 label the same three materials with different grades. Any other
			// location keeps the layout's labels.
			if(location == 1){
				((TextView)subView.findViewById(R.id.name1text)).setText("鋼材-普通");
				((TextView)subView.findViewById(R.id.name2text)).setText("食材-普通");
				((TextView)subView.findViewById(R.id.name3text)).setText("建材-普通");				
			}else if(location == 2){
				((TextView)subView.findViewById(R.id.name1text)).setText("鋼材-中級");
				((TextView)subView.findViewById(R.id.name2text)).setText("食材-中級");
				((TextView)subView.findViewById(R.id.name3text)).setText("建材-中級");					
			}
			((TextView)subView.findViewById(R.id.count1text)).setText(""+(ironCnt));
			((TextView)subView.findViewById(R.id.count2text)).setText(""+(herbCnt));
			((TextView)subView.findViewById(R.id.count3text)).setText(""+(woodCnt));
			dialog.setView(subView);
			// Credits the counts to MINERAL_STATUS rows 1–3 for ruin 1 or rows 4–6 for ruin 2. It
			// then zeroes rows 9–14, which ends mining and makes loadMember hide the status panel.
			// Location 0 credits nothing but still clears the rows.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"結束開採", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface arg0, int arg1) {	
	        	SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this);
				
				if(_teamLocation == 1){
					db.execSQL("update MINERAL_STATUS set amount=(amount+"+_teamIronCnt+") where id=1");
					db.execSQL("update MINERAL_STATUS set amount=(amount+"+_teamHerbCnt+") where id=2");
					db.execSQL("update MINERAL_STATUS set amount=(amount+"+_teamWoodCnt+") where id=3");
				}else if(_teamLocation == 2){
					db.execSQL("update MINERAL_STATUS set amount=(amount+"+_teamIronCnt+") where id=4");
					db.execSQL("update MINERAL_STATUS set amount=(amount+"+_teamHerbCnt+") where id=5");
					db.execSQL("update MINERAL_STATUS set amount=(amount+"+_teamWoodCnt+") where id=6");
				}			
				db.execSQL("update OTHER_ATTRIBUTE_2 set value=0 where id in (9,10,11,12,13,14)");
				db.close();
				loadMember();
	        	arg0.dismiss();
	        }	
			});
			dialog.show();
			
		}
		// Asks for confirmation, then pays the exploration's experience, may roll a pet, and
		// clears the exploration rows.
		if(btv.getId() == R.id.battlestatusbt){
			
			SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 	
			Cursor teamCursor = db.rawQuery("select* from OTHER_ATTRIBUTE_2 where id in(15,16,17) order by id",null);	
			
			if(teamCursor.getCount() != 0){
				teamCursor.moveToFirst();
				for(int i = 0;i<teamCursor.getCount();i++){
					teamCursor.moveToNext();
				}
				
			}
			teamCursor.close();
			db.close();
		
			AlertDialog dialog = new AlertDialog.Builder(MyTeamActivity.this).create();
			dialog.setTitle("確定結束探險?");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 	
				// Reloads first so that memberExpNow, charaExpNow, phase and mapNow reflect the
				// current time rather than the last redraw.
				loadMember();
				// Every slot receives the full member share; updateLv(int,int) skips empty slots.
				// The character gets charaExpNow through the one-argument overload. Their messages
				// are appended in this order.
				String resultMsg = updateLv(memberExpNow,1);
				resultMsg+=updateLv(memberExpNow,2);
				resultMsg+=updateLv(memberExpNow,3);
				resultMsg+=updateLv(charaExpNow);
				
				// A pet roll happens only when the exploration ran all 36 phases.
				if(phase == 36){
					resultMsg+=checkPet();
				}
				// The summary appears only if a level-up or a capture produced text.
				if(!(resultMsg.equals(""))){
					AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
					builder.setMessage(resultMsg);		
			    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
							
			    		}
			    	});
			    	builder.show();
			    }
				// Clearing rows 15–17 ends the exploration. The final reload then hides the status
				// panel and shows the new levels.
				db.execSQL("update OTHER_ATTRIBUTE_2 set value=0 where id in (15,16,17)");
				db.close();	
				loadMember();
				arg0.dismiss();
			}	
			});
			dialog.show();
		}
		// Asks for a slot-1 name once. loadMember hides this button as soon as a non-empty name is
		// stored.
		if(btv.getId() == R.id.name1bt){
			AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this);
			builder.setMessage("(決定後便不可修改)");

			final EditText input = new EditText(MyTeamActivity.this);			
			//移除輸入中的換行
			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Walks from the end backwards, so removing a newline does not shift
					// characters still to be checked. Editing s here fires the watcher again, and
					// that second pass finds no newline and changes nothing.
					for (int stepBack = s.length(); stepBack > 0; stepBack--) {
					    CharSequence currentTextRange = s.subSequence(stepBack - 1, stepBack);	    
					        if (currentTextRange.toString().equals("\n")) {      
					            s.replace(stepBack - 1, stepBack, "");
					        }
					    }
					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
			});
			
			builder.setView(input);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// Whitespace-only input is ignored. Otherwise the text is stored as typed,
					// untrimmed, through a bound argument.
					if(!(input.getText().toString().trim().equals(""))){
						SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 		
						db.execSQL("update MY_TEAM set name=? where id="+(1), new Object[]{input.getText().toString()});
					    db.close();	
					    loadMember();
					}					
				}	
			});
			builder.show();
		}
		// Uploads the slot-1 member to the server. The slot is freed only when the reply says
		// success.
		if(btv.getId() == R.id.remove1bt){
			AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
			builder.setMessage("確定結訓並加入國家戰力?");		
	    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			// Created inside this main-thread callback, so the Handler is bound to the
	    			// main looper and handleMessage may touch views.
	    			final Handler myHandler = new Handler(){
			    		@Override
			    		public void handleMessage(Message msg) {
			    			super.handleMessage(msg);
			    			System.out.println("-----------------------------------------");		    			
			    			Bundle bundle = msg.getData();
			    			String jsonOutput = bundle.getString("jsonOutput");
			    			System.out.println(jsonOutput);
			    			System.out.println("-----------------------------------------");	

			    			String out = "";
			    			try{
			    				// The reply is a JSON array, and the result of its last element
			    				// wins. Apart from success, country and a time prefix, any result
			    				// shows no message. A parse failure is only printed, and the
			    				// screen is still reloaded.
			    				JSONArray jsonArray = new JSONArray(jsonOutput);								
			    		    	for(int i=0;i<jsonArray.length();i++){
			    		    		JSONObject obj = jsonArray.getJSONObject(i);
			    		    		out = obj.getString("result");
				    		    	System.out.println("out="+out);
			    		    	}
			    		    		
			    		    	// Resets row 1 to an open, empty slot (opened 1, empty name, job
			    		    	// and every stat 0). This is the same state kill1bt leaves.
			    		    	if(out.equals("success")){
			    		    						    			
			    		    		SQLiteDatabase db = DbUtil.getDb("idlebrave",MyTeamActivity.this);			    		    		
				    				db.execSQL("delete from MY_TEAM where id=1");
				    				db.execSQL("insert into MY_TEAM(id,opened,name,job,lv,hp,mp,atk,def,fire,water,wind,light,dark,weapon,armor,accessory,needexp,avatar) values (1,1,'',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)");
				    				db.close();
				    				AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
				    				builder.setMessage("上傳完成\n可至世界地圖確認");		
				    		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
				    		    		@Override
				    		    		public void onClick(DialogInterface dialog, int which) {
			    							
				    		    		}
				    		    	});
				    		    	builder.show();
			    		    	}else if(out.equals("country")){
			    		    		AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
				    				builder.setMessage("請先決定所屬國家");		
				    		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
				    		    		@Override
				    		    		public void onClick(DialogInterface dialog, int which) {
			    							
				    		    		}
				    		    	});
				    		    	builder.show();
			    		    	}else if(out.startsWith("time")){
			    		    		AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
				    				builder.setMessage("每24小時僅能上傳一次");		
				    		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
				    		    		@Override
				    		    		public void onClick(DialogInterface dialog, int which) {
			    							
				    		    		}
				    		    	});
				    		    	builder.show();
			    		    	}
			    			    
			    		    }catch (JSONException e) {
		    					e.printStackTrace();
		    				}
			    			loadMember();
			    		}
			    	};
	    			
	    			
	    			// The poster reads the member from the database in its constructor, on this
	    			// thread, before the worker thread starts. Only the HTTP exchange runs in the
	    			// background.
	    			TrainingDataPoster poster = new TrainingDataPoster(1,myHandler);
					Thread thread = new Thread(poster);
					thread.start();
	    		}
	    	});
	    	builder.show();			
		}
		// Deletes and reinserts row 1 instead of updating it, which resets every listed column in
		// one step. opened stays 1, so the slot remains unlocked.
		if(btv.getId() == R.id.kill1bt){
			AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this);
			builder.setMessage("確定開除隊員?");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 
					db.execSQL("delete from MY_TEAM where id=1");
					db.execSQL("insert into MY_TEAM(id,opened,name,job,lv,hp,mp,atk,def,fire,water,wind,light,dark,weapon,armor,accessory,needexp,avatar) values (1,1,'',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)");
					db.close();
					loadMember();
				}	
			});
			builder.show();
		}
		// Same naming flow as name1bt, for slot 2.
		if(btv.getId() == R.id.name2bt){
			AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this);
			builder.setMessage("(決定後便不可修改)");
			final EditText input = new EditText(MyTeamActivity.this);
			builder.setView(input);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					if(!(input.getText().toString().trim().equals(""))){
						SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 		
						db.execSQL("update MY_TEAM set name=? where id="+(2), new Object[]{input.getText().toString()});
					    db.close();
					    loadMember();
					}
					
				}	
			});
			builder.show();
		}
		// Same upload flow as remove1bt, for slot 2.
		if(btv.getId() == R.id.remove2bt){
			AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
			builder.setMessage("確定結訓?");		
	    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			final Handler myHandler = new Handler(){
			    		@Override
			    		public void handleMessage(Message msg) {
			    			super.handleMessage(msg);
			    			System.out.println("-----------------------------------------");		    			
			    			Bundle bundle = msg.getData();
			    			String jsonOutput = bundle.getString("jsonOutput");
			    			System.out.println(jsonOutput);
			    			System.out.println("-----------------------------------------");	

			    			String out = "";
			    			try{
			    				JSONArray jsonArray = new JSONArray(jsonOutput);								
			    		    	for(int i=0;i<jsonArray.length();i++){
			    		    		JSONObject obj = jsonArray.getJSONObject(i);
			    		    		out = obj.getString("result");
			    		    	}
			    		    	if(out.equals("success")){			    		    						    			
			    		    		SQLiteDatabase db = DbUtil.getDb("idlebrave",MyTeamActivity.this);			    		    		
				    				db.execSQL("delete from MY_TEAM where id=2");
				    				db.execSQL("insert into MY_TEAM(id,opened,name,job,lv,hp,mp,atk,def,fire,water,wind,light,dark,weapon,armor,accessory,needexp,avatar) values (2,1,'',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)");
				    				db.close();
				    				AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
				    				builder.setMessage("上傳完成\n可至世界地圖確認");		
				    		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
				    		    		@Override
				    		    		public void onClick(DialogInterface dialog, int which) {
			    							
				    		    		}
				    		    	});
				    		    	builder.show();
			    		    	}else if(out.equals("country")){
			    		    		AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
				    				builder.setMessage("請先決定所屬國家");		
				    		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
				    		    		@Override
				    		    		public void onClick(DialogInterface dialog, int which) {
			    							
				    		    		}
				    		    	});
				    		    	builder.show();
			    		    	}else if(out.startsWith("time")){
			    		    		AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
				    				builder.setMessage("每24小時僅能上傳一次");		
				    		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
				    		    		@Override
				    		    		public void onClick(DialogInterface dialog, int which) {
			    							
				    		    		}
				    		    	});
				    		    	builder.show();
			    		    	}
			    		    }catch (JSONException e) {
		    					e.printStackTrace();
		    				}
			    			loadMember();
			    		}
			    	};
	    			
	    			
	    			TrainingDataPoster poster = new TrainingDataPoster(2,myHandler);
					Thread thread = new Thread(poster);
					thread.start();
	    		}
	    	});
	    	builder.show();
		}
		// Same reset as kill1bt, for row 2.
		if(btv.getId() == R.id.kill2bt){
			AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this);
			builder.setMessage("確定開除隊員?");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 
					db.execSQL("delete from MY_TEAM where id=2");
					db.execSQL("insert into MY_TEAM(id,opened,name,job,lv,hp,mp,atk,def,fire,water,wind,light,dark,weapon,armor,accessory,needexp,avatar) values (2,1,'',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)");
					db.close();
					loadMember();
				}	
			});
			builder.show();
		}
		
		// Same naming flow as name1bt, for slot 3.
		if(btv.getId() == R.id.name3bt){
			AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this);
			builder.setMessage("(決定後便不可修改)");
			final EditText input = new EditText(MyTeamActivity.this);
			builder.setView(input);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					if(!(input.getText().toString().trim().equals(""))){
						SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 		
						db.execSQL("update MY_TEAM set name=? where id="+(3), new Object[]{input.getText().toString()});
					    db.close();	
					    loadMember();
					}
					
				}	
			});
			builder.show();
		}
		// Same upload flow as remove1bt, for slot 3.
		if(btv.getId() == R.id.remove3bt){
			AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
			builder.setMessage("確定結訓?");		
	    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			final Handler myHandler = new Handler(){
			    		@Override
			    		public void handleMessage(Message msg) {
			    			super.handleMessage(msg);
			    			System.out.println("-----------------------------------------");		    			
			    			Bundle bundle = msg.getData();
			    			String jsonOutput = bundle.getString("jsonOutput");
			    			System.out.println(jsonOutput);
			    			System.out.println("-----------------------------------------");	

			    			String out = "";
			    			try{
			    				JSONArray jsonArray = new JSONArray(jsonOutput);								
			    		    	for(int i=0;i<jsonArray.length();i++){
			    		    		JSONObject obj = jsonArray.getJSONObject(i);
			    		    		out = obj.getString("result");
			    		    	}
			    		    	
			    		    	if(out.equals("success")){			    		    						    			
			    		    		SQLiteDatabase db = DbUtil.getDb("idlebrave",MyTeamActivity.this);			    		    		
				    				db.execSQL("delete from MY_TEAM where id=3");
				    				db.execSQL("insert into MY_TEAM(id,opened,name,job,lv,hp,mp,atk,def,fire,water,wind,light,dark,weapon,armor,accessory,needexp,avatar) values (3,1,'',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)");
				    				db.close();
				    				AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
				    				builder.setMessage("上傳完成\n可至世界地圖確認");		
				    		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
				    		    		@Override
				    		    		public void onClick(DialogInterface dialog, int which) {
			    							
				    		    		}
				    		    	});
				    		    	builder.show();
			    		    	}else if(out.equals("country")){
			    		    		AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
				    				builder.setMessage("請先決定所屬國家");		
				    		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
				    		    		@Override
				    		    		public void onClick(DialogInterface dialog, int which) {
			    							
				    		    		}
				    		    	});
				    		    	builder.show();
			    		    	}else if(out.startsWith("time")){
			    		    		AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this); 
				    				builder.setMessage("每24小時僅能上傳一次");		
				    		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
				    		    		@Override
				    		    		public void onClick(DialogInterface dialog, int which) {
			    							
				    		    		}
				    		    	});
				    		    	builder.show();
			    		    	}
			    		    }catch (JSONException e) {
		    					e.printStackTrace();
		    				}
			    			loadMember();
			    		}
			    	};
	    			
	    			
	    			TrainingDataPoster poster = new TrainingDataPoster(3,myHandler);
					Thread thread = new Thread(poster);
					thread.start();
	    		}
	    	});
	    	builder.show();
		}
		// Same reset as kill1bt, for row 3.
		if(btv.getId() == R.id.kill3bt){
			AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this);
			builder.setMessage("確定開除隊員?");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 
					db.execSQL("delete from MY_TEAM where id=3");
					db.execSQL("insert into MY_TEAM(id,opened,name,job,lv,hp,mp,atk,def,fire,water,wind,light,dark,weapon,armor,accessory,needexp,avatar) values (3,1,'',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)");
					db.close();
					loadMember();
				}	
			});
			builder.show();
		}
	}
	
	
	/**
	 * Carries one member's upload. The constructor takes a snapshot of the data on the calling
	 * thread. run posts it over HTTP and hands the raw reply text to the given Handler under the
	 * key jsonOutput.
	 */
	class TrainingDataPoster implements Runnable{

		Handler handler;
		String trainer;
		String name;
		String job;
		String level;
		String trainerId;
		
		public TrainingDataPoster(int id,Handler handler){
			this.handler = handler;
			SQLiteDatabase db_ = DbUtil.getDb("idlebrave", MyTeamActivity.this); 
			// Joins the main character's name from ATTRIBUTE, the member's name, job and level
			// from MY_TEAM row id, and OTHER_ATTRIBUTE_2 row 2 as the trainer id. Only the first
			// row of the join is read. With no row, every field stays null.
			Cursor c = db_.rawQuery("select A.name,B.name,B.job,B.lv,C.value from ATTRIBUTE A,MY_TEAM B,OTHER_ATTRIBUTE_2 C where B.id="+id+" and C.id=2",null);					
			if(c.getCount() != 0){
				c.moveToFirst();
				trainer = c.getString(0);
				name = c.getString(1);
				job = c.getString(2);
				level = c.getString(3);
				trainerId = c.getString(4);
			}
			c.close();
			db_.close();
		}
		
		@Override
		public void run() {
			// Any failure is printed, then a notice is shown and the screen is reloaded on the UI
			// thread.
			try{				
				//建立http client物件
			    HttpClient httpClient = new DefaultHttpClient();

			    //POST傳遞方法是採用HttpPost
			    HttpPost httpPost;
			    // Debug mode posts to a separate path on the same server address.
			    if(CommonUtil.debugMode){
			    	httpPost = new HttpPost("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/sendtrainingdata.jsp");
					}else{								
						httpPost = new HttpPost("http://"+CommonUtil.SERVERIP+"/idlebrave_web/sendtrainingdata.jsp"); 			
					}
			    
				List<NameValuePair> params = new ArrayList<NameValuePair>();
			    params.add(new BasicNameValuePair("trainer", trainer));
			    params.add(new BasicNameValuePair("name", name));
			    params.add(new BasicNameValuePair("job", job));
			    params.add(new BasicNameValuePair("level", level));
			    params.add(new BasicNameValuePair("trainerId", trainerId));

			    // The fields are form-encoded as UTF-8, so names in any script arrive intact.
			    UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
			    httpPost.setEntity(ent);

			    //取得HTTP回應
			    HttpResponse httpResponse = httpClient.execute(httpPost);	
			    //取得回應內容
			    HttpEntity resEntity = httpResponse.getEntity();

			    // The whole body becomes one string. Parsing happens later in the Handler, on the
			    // main thread.
			    String ret = EntityUtils.toString(resEntity);			 
			    
			    Message message = new Message(); 
        		Bundle bundle = new Bundle(); 
        		bundle.putString("jsonOutput", ret);
        		message.setData(bundle);
        		// sendMessage queues the reply for the main thread's Handler.
        		MyTeamActivity.TrainingDataPoster.this.handler.sendMessage(message);
			}catch(Exception ex){
				ex.printStackTrace();
				MyTeamActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(MyTeamActivity.this);
						builder.setMessage("上傳失敗，請稍後再試");
						builder.setPositiveButton("OK", null);
						builder.show();
						loadMember();
					}
				});
			}


		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
  		// Any return, whatever its request or result code, triggers a full redraw.
  		loadMember();
	}
	
	//角色升級 (隊員經驗值由 updateLv(int,int) 處理)
	public String updateLv(int totalNewExp){		
		// Applies totalNewExp to the ATTRIBUTE row. needexp holds the experience still missing for
		// the next level: the loop pays it level by level, and a leftover smaller than the need is
		// subtracted from it. With 500 experience and needexp 300, one level is gained, 200 is
		// left, the need becomes calculateNeedExp(new level + 1), and the 200 is then taken off
		// it. Promoted jobs (above 10) stop at 150, the others at 99. Returns the message text, or
		// an empty string.
		String resultMsg = "";
		SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 
		Cursor teamCursor = db.rawQuery("select lv,needexp,job from ATTRIBUTE",null);
		if(teamCursor.getCount() != 0){
			teamCursor.moveToFirst();					
			int tempLv = teamCursor.getInt(0);
			int tempNeedExp = teamCursor.getInt(1);
			int tempJob = teamCursor.getInt(2);
			int newLv = 0;
			if(tempJob > 10){				
				while(totalNewExp>0 && (tempLv+newLv < 150)){ //上限150
					if(totalNewExp>= tempNeedExp){
						newLv++;
						totalNewExp-= tempNeedExp;
						// The next cost uses charaJob cached in onCreate, not the job just read,
						// and matters only where calculateNeedExp reaches level 100.
						tempNeedExp = calculateNeedExp((int) (tempLv+newLv+1), charaJob);
					}else{
						tempNeedExp -= totalNewExp;
						totalNewExp = 0;
					}	//剩餘經驗值 低於升級所需經驗值
				}				
			}else{
				while(totalNewExp>0 && (tempLv+newLv < 99)){ //上限99
					if(totalNewExp>= tempNeedExp){
						newLv++;
						totalNewExp-= tempNeedExp;
						tempNeedExp = calculateNeedExp((int) (tempLv+newLv+1), charaJob);
					}else{
						tempNeedExp -= totalNewExp;
						totalNewExp = 0;
					}	//剩餘經驗值 低於升級所需經驗值
				}	
			}			
			
			// The stored need is 0 only when the level read at the start already equalled the cap
			// for the job family. Otherwise the running tempNeedExp is written.
			db.execSQL("update ATTRIBUTE set lv="+(tempLv+newLv)+",needexp="+((tempLv == 150 && charaJob > 10)?0:((tempLv == 99 && charaJob < 10)?0:tempNeedExp)));
			System.out.println("select hpunit,mpunit,atkunit,defunit,fireunit,waterunit,windunit,lightunit,darkunit from JOB where id="+tempJob);

			if(newLv != 0){
				SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", MyTeamActivity.this); 
				Cursor teamCursor2 = dbAsset.rawQuery("select hpunit,mpunit,atkunit,defunit,fireunit,waterunit,windunit,lightunit,darkunit from JOB where id="+tempJob,null);
				if(teamCursor2.getCount() != 0){
					teamCursor2.moveToFirst();					
					int additionTime = 0;
					// Stats grow once per even level crossed. From level 5, gaining 3 levels
					// passes 6, 7 and 8, and (3+1)/2 = 2. From level 4 it passes 5, 6 and 7, and
					// 3/2 = 1.
					if(tempLv % 2 == 1){
						additionTime = (newLv+1)/2;
					}else{
						additionTime = newLv/2;
					}
					System.out.println("add time="+additionTime);
					// Each JOB column is a per-step gain multiplied by the step count, then added
					// onto the current value in one update.
					int hp_ = teamCursor2.getInt(0)*additionTime;
					int mp_ = teamCursor2.getInt(1)*additionTime;
					int atk_ = teamCursor2.getInt(2)*additionTime;
					int def_ = teamCursor2.getInt(3)*additionTime;
					int fire_ = teamCursor2.getInt(4)*additionTime;
					int water_ = teamCursor2.getInt(5)*additionTime;
					int wind_ = teamCursor2.getInt(6)*additionTime;
					int light_ = teamCursor2.getInt(7)*additionTime;
					int dark_ = teamCursor2.getInt(8)*additionTime;					
					System.out.println("update ATTRIBUTE set hp=(hp+"+hp_+"),mp=(mp+"+mp_+"),atk=(atk+"+atk_+"),def=(def+"+def_+"),fire=(fire+"+fire_+"),water=(water+"+water_+"),wind=(wind+"+wind_+"),light=(light+"+light_+"),dark=(dark+"+dark_+")");
					db.execSQL("update ATTRIBUTE set hp=(hp+"+hp_+"),mp=(mp+"+mp_+"),atk=(atk+"+atk_+"),def=(def+"+def_+"),fire=(fire+"+fire_+"),water=(water+"+water_+"),wind=(wind+"+wind_+"),light=(light+"+light_+"),dark=(dark+"+dark_+")");
					
				}
				teamCursor2.close();
				dbAsset.close();
				resultMsg+="\n角色升級了!\n";		
			}
			
			
			//角色等級達10級以上時 依等級解鎖背包欄位
			if(tempLv+newLv >= 10){
				// From level 10 one more backpack id unlocks every 10 levels on top of the first
				// three: level 25 gives ids up to 3 + 25/10 = 5.
				db.execSQL("update BACKPACK set available=1 where id<="+(3+((tempLv+newLv)/10)));
				
			}
		}		
		teamCursor.close();
		db.close();
		return resultMsg;
	}

	/**
	 * Same levelling as the character overload, applied to MY_TEAM row i, with caps of 150 for
	 * jobs above 10 and 99 otherwise. It uses the row's own job for calculateNeedExp and adds no
	 * stats. An empty slot (job 0) is filtered out by the query, so nothing is written and an
	 * empty string comes back.
	 */
	public String updateLv(int totalNewExp,int i){
		String resultMsg = "";
		SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 
		Cursor teamCursor = db.rawQuery("select lv,needexp,job from MY_TEAM where id="+i+" and job!=0",null);
		if(teamCursor.getCount() != 0){
			teamCursor.moveToFirst();					
			int tempLv = teamCursor.getInt(0);
			int tempNeedExp = teamCursor.getInt(1);
			int newLv = 0;
			if(teamCursor.getInt(2) > 10){
				while(totalNewExp>0 && (tempLv+newLv < 150)){ //上限150
					if(totalNewExp>= tempNeedExp){
						newLv++;
						totalNewExp-= tempNeedExp;
						tempNeedExp = calculateNeedExp((int) (tempLv+newLv+1), teamCursor.getInt(2));
					}else{
						tempNeedExp -= totalNewExp;
						totalNewExp = 0;
					}	//剩餘經驗值 低於隊員升級所需經驗值
				}
			}else{
				while(totalNewExp>0 && (tempLv+newLv < 99)){ //上限99
					if(totalNewExp>= tempNeedExp){
						newLv++;
						totalNewExp-= tempNeedExp;
						tempNeedExp = calculateNeedExp((int) (tempLv+newLv+1), teamCursor.getInt(2));
					}else{
						tempNeedExp -= totalNewExp;
						totalNewExp = 0;
					}	//剩餘經驗值 低於隊員升級所需經驗值
				}					
				
			}			
			
			db.execSQL("update MY_TEAM set lv="+(tempLv+newLv)+",needexp="+((tempLv == 150 && teamCursor.getInt(2) > 10)?0:((tempLv == 99 && teamCursor.getInt(2) < 10)?0:tempNeedExp))+" where id="+i);
			if(newLv != 0){				
				resultMsg+="成員"+i+"升級了!\n";		
			}
		}		
		teamCursor.close();
		db.close();
		return resultMsg;
	}
	
	
	/**
	 * Rolls for a pet from the stage in mapNow and returns the capture message, or an empty
	 * string.
	 */
	public String checkPet(){
		String resultMsg = "";		
		SQLiteDatabase db = DbUtil.getDb("idlebrave", MyTeamActivity.this); 
		Cursor teamCursor = db.rawQuery("select * from SHOP_STATUS where id="+11+" and opened=1",null);
		// Row 11 of SHOP_STATUS must be opened. Without it no roll happens at all.
		if(teamCursor.getCount() == 0){
			teamCursor.close();
			db.close();
			return "";
		}else{
			SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", MyTeamActivity.this);
			//計算所出之關卡 寵物出現機率為多少
			System.out.println("select petrate from STAGE_SUB where id="+mapNow);
			Cursor assetCursor = dbAsset.rawQuery("select petrate from STAGE_SUB where id="+mapNow,null);
			if(assetCursor.getCount() != 0){
				assetCursor.moveToFirst();
				//根據該關寵物機率決定是否觸發
				double petRate = assetCursor.getDouble(0);
				
				// Only the sign of petrate is used: any positive value lets the monster roll below
				// happen.
				if(petRate>0){
					System.out.println("select A.monsterid,A.rare,B.name,B.forpet from STAGE_MONSTER A,MONSTER B where A.monsterid=B.id and stageId="+mapNow+" order by rare");
					Cursor assetCursor2 = dbAsset.rawQuery("select A.monsterid,A.rare,B.name,B.forpet from STAGE_MONSTER A,MONSTER B where B.forpet=1 and A.monsterid=B.id and stageId="+mapNow+" order by rare",null);
				
					//根據該關怪物稀有率 決定怪物種類
					if(assetCursor2.getCount() != 0){
						int[] monsterId = new int[assetCursor2.getCount()];
						String[] monsterName = new String[assetCursor2.getCount()];
						int[] monsterRare = new int[assetCursor2.getCount()];
						int[] monsterForPet = new int[assetCursor2.getCount()];
						assetCursor2.moveToFirst();
						for(int i = 0;i<assetCursor2.getCount();i++){
							monsterId[i] = assetCursor2.getInt(0);
							monsterRare[i] = assetCursor2.getInt(1);
							monsterName[i] = assetCursor2.getString(2);
							monsterForPet[i] = assetCursor2.getInt(3);
							System.out.println(monsterId[i]+"  "+monsterRare[i]+"  "+monsterName[i]+"  "+monsterForPet[i]+"  ");
							assetCursor2.moveToNext();
						}
						
						// The rare values, in ascending order, act as cumulative bounds. A random
						// number up to the largest bound picks the first monster whose bound
						// exceeds it. With bounds 30, 80 and 100 a draw of 50 catches the second
						// monster. Every monster here passed the forpet=1 filter.
						double rate = Math.random();
						rate*=monsterRare[assetCursor2.getCount()-1];
						System.out.println("rate=0~"+monsterRare[assetCursor2.getCount()-1]);
						System.out.println("pick="+rate);
						for(int i = 0;i<monsterRare.length;i++){
							if(rate<monsterRare[i] && monsterForPet[i] == 1){
								//抓到這隻
								resultMsg += "捕獲寵物："+monsterName[i];
								Cursor petCursor = db.rawQuery("select * from PET_STATUS where monsterid="+monsterId[i],null);
								if(petCursor.getCount() != 0){
									petCursor.moveToFirst();									
									// A known pet raises extra only while column 1 of its row is
									// below 10. An unknown pet gets a new row with extra 0.
									if(petCursor.getInt(1) < 10){
										db.execSQL("update PET_STATUS set extra=(extra+1) where monsterid="+monsterId[i]);
									}
								}else{
									db.execSQL("insert into PET_STATUS (monsterId,extra,equiped,justfound) values("+monsterId[i]+",0,0,0)");
								}
								petCursor.close();
								// The connection closes as soon as a pet is recorded, which is why
								// the end of the method closes db only if it is still open.
								db.close();
								break;
							}
						}
					}
					assetCursor2.close();
				}
			}
			assetCursor.close();
			dbAsset.close();
			teamCursor.close();
			if(db.isOpen()){
				db.close();
			}
			return resultMsg;
		}
	}
	
	/**
	 * Returns the experience needed to reach level lv. Listed levels have fixed costs. Any other
	 * level is built from the two levels before it, with weights that fall as lv rises: 0.7 and
	 * 1.0 up to level 20, then 0.5 plus 0.7, 0.6, 0.55 and 0.52. Level 3 gives (int)(100×0.7)+100
	 * = 170. Recursion ends only at listed levels, so lv must be at least 1. charaJob only matters
	 * where level 100 is reached, directly or through 101–104.
	 */
	public static int calculateNeedExp(int lv,int charaJob){  
		System.out.println("charaJob="+charaJob);
		int exp = 100;
		
		
		switch(lv){
			case 1:
				{
					exp = 100;
					return exp;
				}
			case 2:
				{
					exp = 100;
					return exp;
				}
			case 5:
			{
				exp = 300;
				return exp;
			}
			case 10:
			{
				exp = 1800;
				return exp;
			}
			case 15:
			{
				exp = 9800;
				return exp;
			}
			case 20:
			{
				exp = 50000;
				return exp;
			}
			case 25:
			{
				exp = 80000;
				return exp;
			}
			case 30:
			{
				exp = 150000;
				return exp;
			}
			case 34:
			{
				exp = 230000;
				return exp;
			}
			case 35:
			{
				exp = 265000;
				return exp;
			}
			case 40:
			{
				exp = 450000;
				return exp;
			}
			case 45:
			{
				exp = 650000;
				return exp;
			}
			case 50:
			{
				exp = 950000;
				return exp;
			}
			case 54:
			{
				exp = 1100000;
				return exp;
			}
			case 55:
			{
				exp = 1200000;
				return exp;
			}
			case 60:
			{
				exp = 1600000;
				return exp;
			}
			case 65:
			{
				exp = 1850000;
				return exp;
			}
			case 70:
			{
				exp = 2300000;
				return exp;
			}
			case 74:
			{
				exp = 2500000;
				return exp;
			}
			case 75:
			{
				exp = 2600000;
				return exp;
			}
			case 80:
			{
				exp = 3000000;
				return exp;
			}
			case 85:
			{
				exp = 3200000;
				return exp;
			}
			case 90:
			{
				exp = 3800000;
				return exp;
			}
			case 94:
			{
				exp = 3900000;
				return exp;
			}
			case 95:
			{
				exp = 4000000;
				return exp;
			}
			case 99:
			{
				exp = 4800000;
				return exp;
			}
			case 100:
			{
				// Base jobs (10 or below) get 0 at level 100, which ends their progress at 99.
				// Promoted jobs continue to 150.
				if(charaJob > 10){
					exp = 5000000;
					System.out.println("return "+exp);
					return exp;
				}else{
					exp = 0;
					return exp;
				}				
			}
			case 105:
			{
				exp = 5600000;
				return exp;
			}
			case 110:
			{
				exp = 6100000;
				return exp;
			}
			case 115:
			{
				exp = 6600000;
				return exp;
			}
			case 120:
			{
				exp = 7200000;
				return exp;
			}
			case 125:
			{
				exp = 7750000;
				return exp;
			}
			case 130:
			{
				exp = 8300000;
				return exp;
			}
			case 135:
			{
				exp = 9000000;
				return exp;
			}
			case 140:
			{
				exp = 9500000;
				return exp;
			}
			case 145:
			{
				exp = 10200000;
				return exp;
			}
			case 150:
			{
				exp = 11000000;
				return exp;
			}
			// Level 151 costs 0, the value reached when a promoted member at 150 asks for its next
			// level.
			case 151:
			{
				exp = 0;
				return exp;
			}
		}
		// The tests run from the highest range down, so each level uses exactly one weight pair:
		// 0.52 above 80, 0.55 above 60, 0.6 above 40 and 0.7 above 20.
		if(lv>80){
			exp = (int) (((double)calculateNeedExp(lv-1,charaJob))*0.5)+(int) (((double)calculateNeedExp(lv-2,charaJob))*0.52);
			return exp;
		}
		if(lv>60){
			exp = (int) (((double)calculateNeedExp(lv-1,charaJob))*0.5)+(int) (((double)calculateNeedExp(lv-2,charaJob))*0.55);
			return exp;
		}
		if(lv>40){
			exp = (int) (((double)calculateNeedExp(lv-1,charaJob))*0.5)+(int) (((double)calculateNeedExp(lv-2,charaJob))*0.6);
			return exp;
		}
		if(lv>20){
			exp = (int) (((double)calculateNeedExp(lv-1,charaJob))*0.5)+(int) (((double)calculateNeedExp(lv-2,charaJob))*0.7);
			return exp;
		}
		// Up to level 20 the previous cost is weighted 0.7 and the one before it counts in full,
		// which makes early levels grow faster than later ones.
		exp = (int) (((double)calculateNeedExp(lv-1,charaJob))*0.7)+calculateNeedExp(lv-2,charaJob);
		return exp;
	}
}
