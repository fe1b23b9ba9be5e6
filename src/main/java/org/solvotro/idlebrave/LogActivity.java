/*
 * Log menu screen: three buttons each start a different log screen, the adventure log, the monster
 * count list or the rare item descriptions, using request code 1. Each click plays the paper sound
 * when the stored sound setting is on. onDestroy releases both players.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class LogActivity extends Activity implements View.OnClickListener {
	
	ImageView logbookImg;
	Button adventureLogBt;
	Button lifeLogBt;
	Button rareItemLogBt;
	MediaPlayer buttonMp;
	MediaPlayer paperMp;
	
	/**
	 * Loaded from CommonUtil at the end of onCreate and not re-read afterwards.
	 */
	boolean sndOn = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		
		// 設定全螢幕背景
		UIUtil.setViewBounds(this,R.id.background_desk,0.0,0.0,1.0,1.0);
		
		logbookImg = (ImageView) findViewById(R.id.logbookimg);
		adventureLogBt = (Button) findViewById(R.id.adventurelogbt);
		lifeLogBt = (Button) findViewById(R.id.lifelogbt);
		rareItemLogBt = (Button) findViewById(R.id.rareitemlogbt);
		
		adventureLogBt.setOnClickListener(this);
		lifeLogBt.setOnClickListener(this);
		rareItemLogBt.setOnClickListener(this);
		
		UIUtil.setViewSize_Linear(this, R.id.logbookimg, 1.0, 0.5);
		
		// buttonMp is only created and released in this class, while paperMp is recreated on each
		// click.
		buttonMp = MediaPlayer.create(this, R.raw.pressbt);
		paperMp = MediaPlayer.create(this, R.raw.paper);
		
		// All three buttons get the same size pair, so they stay uniform.
		UIUtil.setViewSize_Linear(this, R.id.adventurelogbt, 0.5, 0.08);
		UIUtil.setViewSize_Linear(this, R.id.lifelogbt, 0.5, 0.08);
		UIUtil.setViewSize_Linear(this, R.id.rareitemlogbt, 0.5, 0.08);
		
		sndOn = CommonUtil.sndOnOff(this);
	}
	
	@Override
	protected void onDestroy() {
		if (buttonMp != null) {
			buttonMp.release();
			buttonMp = null;
		}
		if (paperMp != null) {
			paperMp.release();
			paperMp = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		//停止\釋放我們的音源
		if(paperMp!=null){
			// The previous player is released before a new one is made. A rapid second click then
			// restarts the sound instead of stacking players. The field is not nulled here, so
			// onDestroy may call release again on a player that was released while sound was off.
			paperMp.release();
		}
		
		if(sndOn){
			paperMp = MediaPlayer.create(this, R.raw.paper);
			paperMp.start();
		}
		
		// The three ids are checked in separate ifs, and any other view starts nothing.
		if (view.getId() == R.id.adventurelogbt) {
			Intent intent = new Intent(this, AdventureLogActivity.class);
			startActivityForResult(intent, 1);
		}
		
		if (view.getId() == R.id.lifelogbt) {
			Intent intent = new Intent(this, MonsterCountActivity.class);
			startActivityForResult(intent, 1);
		}
		
		if (view.getId() == R.id.rareitemlogbt) {
			Intent intent = new Intent(this, RareDescriptionActivity.class);
			startActivityForResult(intent, 1);
		}

	}
}
