/*
 * Drives the screen shown before an adventure starts. It loads the character's stats from the game
 * database and adds bonuses from job, equipment, backpack items, skills and pet, and it lets the
 * player set the adventure length between 10 and 480 minutes. Confirm reloads the stats and runs
 * AdventureCalculator on a worker thread. That thread combines stage data, farm animals, helpers,
 * robot values and the sister level into per-phase completion and success rates, then posts them
 * to a Handler that fills the result panel. Start (setAlarm) writes the adventure rows, deducts
 * hire gold, schedules a broadcast to AlarmReceiver and closes the screen. Mutable fields carry
 * state between these steps, so loadAttribute must run before each calculation, and a calculation
 * must finish before start can be pressed.
 */
package org.solvotro.idlebrave;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * 出發畫面
 * 可換裝備、整理背包、設定技能與隊伍，設定探險時間後確定出發
 */
public class PrepareActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Character animation view; its fpainter receives the character bitmap in loadAttribute, and
	 * its thread is stopped on back, on destroy and when an adventure starts.
	 */
	SurfaceView_Main charaMainAnime;
	/**
	 * Shared decode options; with inScaled off, drawables are decoded at their stored pixel size
	 * and are not scaled to the screen density.
	 */
	BitmapFactory.Options options;
	TextView nameValueText, lvValueText, jobValueText, goldValueText, needExpText, hpValueText, mpValueText, atkValueText, defValueText, fireValueText, waterValueText, windValueText, lightValueText, darkValueText;
	TextView stageValueText, setTimeEdit, completeEdit, failEdit, prevCompleteEdit;
	Button confirmPrepareBt, startBt, backpackBt, equipBt, teamBt, skillBt, addTimeBt, minusTimeBt;
	Button addTimeBt60, minusTimeBt60;
	TextView weaponText, armorText, accessoryText;
	TextView hpBonusText, mpBonusText, atkBonusText, defBonusText, fireBonusText, waterBonusText, windBonusText, lightBonusText, darkBonusText;	
	MediaPlayer buttonMp;
	
	/**
	 * charaJob is raw column 1 of ATTRIBUTE. The calculator checks it for jobs 3/13 and 4/14,
	 * while the job2 bonuses switch on the separate OTHER_ATTRIBUTE id 11 value.
	 */
	int charaLevel, charaJob, stage;
	/**
	 * Reset to 0 at the start of each calculation, then raised by the local and online helper
	 * fees; setAlarm subtracts it from gold.
	 */
	int hireGold;	//累計所需僱用費
	int gold;
	/**
	 * Read from the intent: 2 marks a night hunt and 3 a joint mission. It changes the stage
	 * label, where the rates come from, the result layout and the map key written in setAlarm.
	 */
	int dayNight;
	String stageName;
	/**
	 * Set by the calculator before it posts its message, so the Handler and setAlarm see the value
	 * from the latest calculation; false means helper bonuses were left out of successRate.
	 */
	boolean canHire;
	/**
	 * Type string of the equipped weapon, taken from EquipInfo and passed to the skill screen.
	 */
	String weaponType;
	
	/**
	 * Per-phase success rate written to ADVENTURE_MAIN.successrate. It stays null until a
	 * calculation result arrives, and the start button only appears after that.
	 */
	Double successToInsert;	//加入ADVENTURE的成功率
	
	
	//預設屬性
	int baseAtk, baseDef, baseHp, baseMp;
	/**
	 * Base values are raw ATTRIBUTE columns plus job2 bonuses; the calculator uses them for the
	 * attack, defence and element terms.
	 */
	int baseFire, baseWater, baseWind, baseLight, baseDark;
	
	//加成值
	double bonusAtk, bonusDef;
	/**
	 * Equipment totals that calculatePetInfo extends with pet values. bonusAtk and bonusDef are
	 * doubles because the pet and calculator steps add fractional amounts to them.
	 */
	int bonusFire, bonusWater, bonusWind, bonusLight, bonusDark, bonusHp, bonusMp;
	
	//背包道具加成項目
	int itemAtk, itemDef, itemHp, itemMp;
	/**
	 * Summed over available backpack rows by calculateItemInfo. The calculator weights them less
	 * than equipment, for example itemAtk by 0.15.
	 */
	int itemFire, itemWater, itemWind, itemLight, itemDark;
	
	//寵物加成項目
	int petAtk, petDef, petHp, petMp;
	/**
	 * Pet contributions, kept separately from the bonus fields they are also added to.
	 */
	int petFire, petWater, petWind, petLight, petDark;

	//技能加成項目
	int skillAtk, skillDef, skillHp, skillMp;
	/**
	 * Skill totals after each skill value is multiplied by its magnitude; only skills whose
	 * skillStatus entry is 0 contribute.
	 */
	int skillFire, skillWater, skillWind, skillLight, skillDark;
	
	/**
	 * Indexed by row position in the equiped SKILL query ordered by id; a 0 entry means that skill
	 * row is counted.
	 */
	int[] skillStatus;
	
	/**
	 * Filled from OTHER_ATTRIBUTE ids 12 to 14 during the calculation: the nature value times 15,
	 * attack and defence values times 10.
	 */
	int robotNature, robotAtk, robotDef;	//機體強化數值
	
	/**
	 * Intent extras kept so the calculator and setAlarm can read the joint and boss mission values
	 * (completeunit, level, successunit, nature, bossId and so on) after onCreate.
	 */
	Bundle extras;
	
	//轉職額外加成值
	int job2Hp, job2Mp, job2Atk, job2Def, job2Fire, job2Water, job2Wind, job2Light, job2Dark;
	
	/**
	 * Set only when stage is 101 and MAP_STATUS has no rows. The second tutorial dialog in the
	 * result Handler clears it so that dialog appears once.
	 */
	boolean firstTime = false;		//是否為第一次進入此畫面(才會出現教學導引)
	/**
	 * Computed once in onCreate; decides whether the start button is revealed after a calculation.
	 */
	boolean canStart;
	
	/**
	 * Sound setting read at the end of onCreate; onClick plays the button sound only when it is
	 * true.
	 */
	boolean sndOn = true;
	
	/**
	 * Binds views and listeners, sizes the layout, reads the stage from the intent, loads stats,
	 * and decides which optional buttons and tutorial dialogs appear. The result panel and start
	 * button begin hidden, so a calculation must run first.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prepare);
		
		charaMainAnime = (SurfaceView_Main) findViewById(R.id.charamainanime);
		
		// Used when the character bitmap is decoded in loadAttribute.
		options = new BitmapFactory.Options();
		options.inScaled = false;
		
		nameValueText = (TextView) findViewById(R.id.namevaluetext);
		lvValueText = (TextView) findViewById(R.id.lvvaluetext);
		jobValueText = (TextView) findViewById(R.id.jobvaluetext);
		goldValueText = (TextView) findViewById(R.id.goldvaluetext);
		needExpText = (TextView) findViewById(R.id.needexptext);
		
		hpValueText = (TextView) findViewById(R.id.hpvaluetext);
		mpValueText = (TextView) findViewById(R.id.mpvaluetext);
		atkValueText = (TextView) findViewById(R.id.atkvaluetext);
		defValueText = (TextView) findViewById(R.id.defvaluetext);
		fireValueText = (TextView) findViewById(R.id.firevaluetext);
		waterValueText = (TextView) findViewById(R.id.watervaluetext);
		windValueText = (TextView) findViewById(R.id.windvaluetext);
		lightValueText = (TextView) findViewById(R.id.lightvaluetext);
		darkValueText = (TextView) findViewById(R.id.darkvaluetext);
		
		stageValueText = (TextView) findViewById(R.id.stagevaluetext);
		
		// The time, complete and fail fields are display-only; their values change only through
		// the time buttons and the calculation Handler.
		setTimeEdit = (TextView) findViewById(R.id.settimeedit) ;
		setTimeEdit.setFocusable(false);
		prevCompleteEdit = (TextView) findViewById(R.id.prevcompleteedit);
		completeEdit = (TextView) findViewById(R.id.completeedit);
		completeEdit.setFocusable(false);
		failEdit = (TextView) findViewById(R.id.failedit);
		failEdit.setFocusable(false);
		
		confirmPrepareBt = (Button) findViewById(R.id.confirmpreparebt) ;
		confirmPrepareBt.setOnClickListener(this);
		
		startBt = (Button) findViewById(R.id.startbt) ;
		startBt.setOnClickListener(this);
		
		backpackBt = (Button) findViewById(R.id.backpackbt) ;
		backpackBt.setOnClickListener(this);
		
		teamBt = (Button) findViewById(R.id.teambt) ;
		teamBt.setOnClickListener(this);
		
		skillBt = (Button) findViewById(R.id.skillbt) ;
		skillBt.setOnClickListener(this);
		
		hpBonusText = (TextView) findViewById(R.id.hpbonustext);
		mpBonusText = (TextView) findViewById(R.id.mpbonustext);
		atkBonusText = (TextView) findViewById(R.id.atkbonustext);
		defBonusText = (TextView) findViewById(R.id.defbonustext);
		fireBonusText = (TextView) findViewById(R.id.firebonustext);
		waterBonusText = (TextView) findViewById(R.id.waterbonustext);
		windBonusText = (TextView) findViewById(R.id.windbonustext);
		lightBonusText = (TextView) findViewById(R.id.lightbonustext);
		darkBonusText = (TextView) findViewById(R.id.darkbonustext);
		
		equipBt = (Button) findViewById(R.id.equipbt) ;
		equipBt.setOnClickListener(this);
		addTimeBt = (Button) findViewById(R.id.addtimebt) ;
		minusTimeBt = (Button) findViewById(R.id.minustimebt) ;
		addTimeBt.setOnClickListener(this);
		minusTimeBt.setOnClickListener(this);
		addTimeBt60 = (Button) findViewById(R.id.addtimebt60) ;
		minusTimeBt60 = (Button) findViewById(R.id.minustimebt60) ;
		addTimeBt60.setOnClickListener(this);
		minusTimeBt60.setOnClickListener(this);
		
		UIUtil.setViewSize_Linear(this, R.id.addtimebt, 0.17, 0.05);
		UIUtil.setViewSize_Linear(this, R.id.minustimebt, 0.17, 0.05);
		UIUtil.setViewSize_Linear(this, R.id.addtimebt60, 0.17, 0.05);
		UIUtil.setViewSize_Linear(this, R.id.minustimebt60, 0.17, 0.05);

		
		weaponText = (TextView) findViewById(R.id.weapontext);
		armorText = (TextView) findViewById(R.id.armortext);
		accessoryText = (TextView) findViewById(R.id.accessorytext);
		
		// The animation view is sized again further down with other fractions.
		UIUtil.setViewSize_Linear(this, R.id.charamainanime, 0.5, 0.35);
		UIUtil.setViewBounds(this, R.id.background_room, 0.0, 0.0, 1.0, 1.0);		
		
		
		UIUtil.setViewSize_Linear(this, R.id.charamainanime, 0.65, 0.3);

	
		UIUtil.setViewSize_Linear(this, R.id.equiptextll, 0.6, 0.13);
	
		//等比縮放按鈕區
		UIUtil.setViewSize_Linear(this, R.id.backpackbt, 0.17, 0.06);
		UIUtil.setViewSize_Linear(this, R.id.equipbt, 0.17, 0.06);
		UIUtil.setViewSize_Linear(this, R.id.teambt, 0.17, 0.06);
		UIUtil.setViewSize_Linear(this, R.id.skillbt, 0.17, 0.06);
		
		UIUtil.setViewSize_Relative(this, R.id.charadatall, 1.0, 0.1);
		UIUtil.setViewSize_Relative(this, R.id.attrtextll, 0.38, 0.3);
		

		UIUtil.setViewSize_Linear(this, R.id.equiprl, 1.0, 0.17);
		
		UIUtil.setViewSize_Linear(this, R.id.confirmpreparebt, 0.5, 0.08);
		UIUtil.setViewSize_Linear(this, R.id.startbt, 0.5, 0.08);
		
		// Result panel and start button stay hidden until the calculation Handler reveals them.
		findViewById(R.id.outputll).setVisibility(View.GONE);
		findViewById(R.id.startbt).setVisibility(View.GONE);
		
		// Every later branch relies on "stage", "dayNight" and "stageName" being present; a night
		// stage gets the "(夜)" suffix, for example "Forest(夜)".
		extras = getIntent().getExtras();
		stage = extras.getInt("stage");
		dayNight = extras.getInt("dayNight");    	//2為夜晚，3為聯合討伐任務
		stageName = extras.getString("stageName");
		stageName = stageName + (dayNight==2 ? "(夜)" : "");

		/** 聯合討伐任務顯示"(聯合討伐任務)"，遺跡頭目則顯示"(遺跡頭目)"*/
		stageValueText.setText( (dayNight==3 ? "(聯合討伐任務)" : "") + (stage==9902 ? "(遺跡頭目)" : "") + stageName);
		
		// Stats are loaded before the tutorial check and before the confirm button can be pressed,
		// so the bonus fields hold valid values from the start.
		loadAttribute();		//讀取屬性並計算裝備增益
				
		//進入區域101時確認是否曾經進入過地城，若無則跳導引
		if ( stage==101 ) {
		// An empty MAP_STATUS when entering stage 101 marks a first visit and turns on the
		// tutorial dialogs.
		SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave", this);
			Cursor cursorMapStatus = dbAsset.rawQuery("select * from MAP_STATUS", null);
			System.out.println("MAP_STATUS筆數=" + cursorMapStatus.getCount());
			if ( cursorMapStatus.getCount()==0 ) {
				//如果第一次開啟PrepareActivity，則彈出提示視窗
				firstTime = true;
			}
			cursorMapStatus.close();
		dbAsset.close();
		}
		
		//第一次進入時顯示教學提示
		if (firstTime) {
			AlertDialog alertdialog = new AlertDialog.Builder(this).create();
			alertdialog.setMessage("於此畫面整理裝備與背包，並設定探險時間後，點選「確定」按鈕");
			alertdialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
			alertdialog.show();
		}
		
		
		// Initial sound player; onClick releases it and creates a new one on every press.
		buttonMp = MediaPlayer.create(this, R.raw.pressbt);
		
		
		//隱藏名稱職業與金錢欄
		findViewById(R.id.namejobll).setVisibility(View.GONE);
		findViewById(R.id.goldtitlell).setVisibility(View.GONE);
		
		
		// SHOP_STATUS ids 4 and 6 must be opened for the team and skill buttons to show; debug
		// mode shows both anyway.
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		Cursor cursorShopStatus = db.rawQuery("select * from SHOP_STATUS where id=4 and opened=1", null);
		if ( cursorShopStatus.getCount()==0 ) {
			teamBt.setVisibility(View.GONE);
		}
		cursorShopStatus.close();
		Cursor cursorShopStatus2 = db.rawQuery("select * from SHOP_STATUS where id=6 and opened=1", null);
		if ( cursorShopStatus2.getCount()==0 ) {
			skillBt.setVisibility(View.GONE);
		}
		cursorShopStatus2.close();
		// Evaluated with the same connection before it is closed.
		canStart = CommonUtil.canStartAdventure(db);
		if (CommonUtil.debugMode) {
			teamBt.setVisibility(View.VISIBLE);
			skillBt.setVisibility(View.VISIBLE);
		}
		
		db.close();
		
		sndOn = CommonUtil.sndOnOff(this);
	}

	/**
	 * Rebuilds every stat field from the database. It reads the job id, fills the name, level,
	 * job, gold and base stat texts, adds job2 bonuses to the base values, and decodes the
	 * character bitmap. It then resets the equipment, item and skill totals and applies, in this
	 * order, the three equipped items, the backpack items, the skills and the pet. The calculator
	 * adds to bonusAtk and bonusDef, so this method must run before every calculation to start
	 * from clean totals; onClick and onActivityResult both call it.
	 */
	public void loadAttribute() {
		
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		
		Cursor cursorOtherAtt = db.rawQuery("select value from OTHER_ATTRIBUTE where id=11", null);
		
		// With no row for id 11, jobId stays 0 and no case matches, so every job2 bonus stays 0.
		int jobId = 0;		//轉職職業代號
		if ( cursorOtherAtt.getCount()!=0 ) {
			cursorOtherAtt.moveToFirst();
			jobId = cursorOtherAtt.getInt(0);
		}
		cursorOtherAtt.close();		//釋放Cursor資源
		
		Cursor cursorAtt = db.rawQuery("select * from ATTRIBUTE", null);
		
		// Cleared even when ATTRIBUTE is empty; the other item totals are cleared only inside the
		// row branch below.
		itemMp = 0;

		// ATTRIBUTE columns used here: 0 name, 1 job, 2 level, 3 hp, 4 mp, 5 atk, 6 def, 7 to 11
		// fire, water, wind, light, dark, 12 to 14 equipped weapon, armor and accessory ids, 24
		// gold, 25 needed exp, 26 image name.
		if ( cursorAtt.getCount()!=0 ) {
			
			cursorAtt.moveToFirst();
			
			nameValueText.setText(cursorAtt.getString(0));
			lvValueText.setText(String.valueOf(cursorAtt.getInt(2)));
		charaLevel = cursorAtt.getInt(2);
			
			//要先計算各項職業加乘數值
			//job2是轉職額外加成值
			job2Hp = job2Mp = job2Atk = job2Def = job2Fire = job2Water = job2Wind = job2Light = job2Dark = 0;
			
			// Each bonus is truncated to int. For example, job 1 with atk 57 gives job2Atk =
			// (int)17.1 = 17, and job 12 at level 33 gives fire, water and wind = (int)19.8 = 19
			// each.
			switch ( jobId ) {
			case 1: //攻+30%、防+20%
				job2Atk = (int)(cursorAtt.getInt(5)*0.3);
				job2Def = (int)(cursorAtt.getInt(6)*0.2);
				break;
			case 2: //火水風+等級x0.4
				job2Fire = (int)(charaLevel*0.4);
				job2Water = (int)(charaLevel*0.4);
				job2Wind = (int)(charaLevel*0.4);
				break;
			case 3: //MP+50%、攻+20%、暗+等級x0.5
				job2Mp = (int)(cursorAtt.getInt(4)*0.5);
				job2Atk = (int)(cursorAtt.getInt(5)*0.2);
				job2Dark = (int)(charaLevel*0.5);
				break;
			case 4: //HP+50%、防+20%、光+等級x0.5
				job2Hp = (int)(cursorAtt.getInt(3)*0.5);
				job2Def = (int)(cursorAtt.getInt(6)*0.2);
				job2Light = (int)(charaLevel*0.5);
				break;
			
			case 11://攻+37.5%、防+25%
				job2Atk = (int)(cursorAtt.getInt(5)*0.375);
				job2Def = (int)(cursorAtt.getInt(6)*0.25);
				break;
			case 12://火水風+等級x0.6
				job2Fire = (int)(charaLevel*0.6);
				job2Water = (int)(charaLevel*0.6);
				job2Wind = (int)(charaLevel*0.6);
				break;
			case 13://MP+62.5%、攻+25%、暗+等級x0.75
				job2Mp = (int)(cursorAtt.getInt(4)*0.625);
				job2Atk = (int)(cursorAtt.getInt(5)*0.25);
				job2Dark = (int)(charaLevel*0.75);
				break;
			case 14://HP+62.5%、防+25%、光+等級x0.75
				job2Hp = (int)(cursorAtt.getInt(3)*0.625);
				job2Def = (int)(cursorAtt.getInt(6)*0.25);
				job2Light = (int)(charaLevel*0.75);
				break;
			}
			
			jobValueText.setText(translateAttribute("JOB",cursorAtt.getInt(1)));
		charaJob =	cursorAtt.getInt(1);
			// The gold field is also kept for the calculator's check against hireGold.
			goldValueText.setText(String.valueOf(cursorAtt.getInt(24)));
		gold =	cursorAtt.getInt(24);
			needExpText.setText(String.valueOf(cursorAtt.getInt(25)));
			
			hpValueText.setText(String.valueOf(cursorAtt.getInt(3)+job2Hp));
			mpValueText.setText(String.valueOf(cursorAtt.getInt(4)+job2Mp));
			atkValueText.setText(String.valueOf(cursorAtt.getInt(5)+job2Atk));
			defValueText.setText(String.valueOf(cursorAtt.getInt(6)+job2Def));

			// Base values include the job2 bonus, so the displayed values and these fields match.
			baseAtk = cursorAtt.getInt(5)+job2Atk;
			baseDef = cursorAtt.getInt(6)+job2Def;
			baseFire = cursorAtt.getInt(7)+job2Fire;
			baseWater = cursorAtt.getInt(8)+job2Water;
			baseWind = cursorAtt.getInt(9)+job2Wind;
			baseLight = cursorAtt.getInt(10)+job2Light;
			baseDark = cursorAtt.getInt(11)+job2Dark;

			baseHp = cursorAtt.getInt(3)+job2Hp;
			baseMp = cursorAtt.getInt(4)+job2Mp;

			fireValueText.setText(String.valueOf(cursorAtt.getInt(7)+job2Fire));
			waterValueText.setText(String.valueOf(cursorAtt.getInt(8)+job2Water));
			windValueText.setText(String.valueOf(cursorAtt.getInt(9)+job2Wind));
			lightValueText.setText(String.valueOf(cursorAtt.getInt(10)+job2Light));
			darkValueText.setText(String.valueOf(cursorAtt.getInt(11)+job2Dark));
			
			weaponText.setText(translateAttribute("EQUIP", cursorAtt.getInt(12)));
			armorText.setText(translateAttribute("EQUIP", cursorAtt.getInt(13)));
			accessoryText.setText(translateAttribute("EQUIP", cursorAtt.getInt(14)));

			//讀取玩家圖象
			//圖片名稱讀取資料庫變數： 26
			
			int charaMainAnimeId = getResources().getIdentifier(cursorAtt.getString(26), "drawable", getPackageName());
			//繪圖資源先設定
			charaMainAnime.fpainter.setBitmap(BitmapFactory.decodeResource(getResources(), charaMainAnimeId, options));

			
			// EquipInfo is built for each of the three slots from the equip id column; the
			// weapon's type is also kept for the skill screen.
			EquipInfo weaponEquipInfo = new EquipInfo(cursorAtt.getInt(12), this);
			weaponType = weaponEquipInfo.type;
			//初始化顯示
			EquipInfo armorEquipInfo = new EquipInfo(cursorAtt.getInt(13), this);
			EquipInfo accessoryEquipInfo = new EquipInfo(cursorAtt.getInt(14), this);
			// The bonus texts must start as "(+0)", because loadEquipInfo parses the current text
			// as its running total.
			hpBonusText.setText("(+0)");	mpBonusText.setText("(+0)");	atkBonusText.setText("(+0)");	defBonusText.setText("(+0)");
			fireBonusText.setText("(+0)");	waterBonusText.setText("(+0)");	windBonusText.setText("(+0)");	lightBonusText.setText("(+0)");	darkBonusText.setText("(+0)");
			// Resets before the equip, item, skill and pet steps below add to them; without this,
			// repeated loads would add the same bonuses again.
			bonusHp = bonusMp = bonusFire = bonusWater = bonusWind = bonusLight = bonusDark = 0;
			bonusAtk = bonusDef = 0;
			 
			itemHp = itemMp = itemFire = itemWater = itemWind = itemLight = itemDark = itemAtk = itemDef = 0;
			
			skillHp = skillMp = skillAtk = skillDef = skillFire = skillWater = skillWind = skillLight = skillDark = 0;

			cursorAtt.close();
			// Order matters: the equipment steps assign the bonus fields from the text totals, and
			// the pet step adds onto those fields afterwards.
			loadEquipInfo(weaponEquipInfo);
			loadEquipInfo(armorEquipInfo);
			loadEquipInfo(accessoryEquipInfo);
			
			//計算出發背包的道具加成
			calculateItemInfo();
			//額外加上技能加成(也算是一種裝備)
			skillStatus = CommonUtil.filterSkill(this);
			// calculateSkillInfo reads skillStatus assigned just above, so the filter must be
			// fetched first. The pet step follows and adds its values into both the pet and bonus
			// fields.
			calculateSkillInfo();
			System.out.println("skillHp="+skillHp);
			System.out.println("skillMp="+skillMp);
			System.out.println("skillAtk="+skillAtk);
			System.out.println("skillDef="+skillDef);
			System.out.println("skillFire="+skillFire);
			System.out.println("skillWater="+skillWater);
			System.out.println("skillWind="+skillWind);
			System.out.println("skillLight="+skillLight);
			System.out.println("skillDark="+skillDark);
			//加上寵物加成
			calculatePetInfo();
			System.out.println("petHp="+petHp);
			System.out.println("petMp="+petMp);
			System.out.println("petAtk="+petAtk);
			System.out.println("petDef="+petDef);
			System.out.println("petFire="+petFire);
			System.out.println("petWater="+petWater);
			System.out.println("petWind="+petWind);
			System.out.println("petLight="+petLight);
			System.out.println("petDark="+petDark);
		}
		cursorAtt.close();

		db.close();
	}
	
	/**
	 * 
	 * @param tableName 哪一個TABLE(如EQUIP/JOB)
	 */
	public String translateAttribute(String tableName, int id) {
		// Looks up the row with the given id in the named table of the asset database and returns
		// its column 1, or "" when no row matches. The table name is concatenated into the SQL, so
		// only fixed names such as "JOB" or "EQUIP" are passed.
		SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset",this);
		Cursor cursorTransTable = dbAsset.rawQuery("select * from " + tableName + " where id=" + id, null);		
		if ( cursorTransTable.getCount()!=0 ) {
			cursorTransTable.moveToFirst();
			String result = cursorTransTable.getString(1);
			cursorTransTable.close();
			dbAsset.close();
			return result;
		}
		cursorTransTable.close();
		dbAsset.close();
		return "";
	}
	
	/**
	 * Adds one item's effects to the equipment totals. For each effect type it parses the bonus
	 * text's current number, adds the effect value, writes it back with a "+" for values of 0 or
	 * more, and stores the sum in the bonus field. Example: text "(+0)", atk effect 5 → "(+5)"; a
	 * second item with atk -8 → -3 → "(-3)". Unknown effect types are ignored.
	 */
	public void loadEquipInfo(EquipInfo  equipInfo) {
		for ( int i=0; i<equipInfo.effectTypeArr.length; i++) {
			
			//攻擊力裝備加乘
			if ( equipInfo.effectTypeArr[i].equals("atk") ) {
				int atkTemp = Integer.parseInt(equipInfo.effectValueArr[i]);
				// Stripping the parentheses and "+" leaves a string Integer.parseInt accepts,
				// including a leading minus such as "-3".
				int atkBonusNumber = Integer.parseInt(atkBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
				atkBonusNumber = atkBonusNumber+ atkTemp;
				//若為負數直接顯示，正數前加上"+"
				String s_atkBonusNumber = "";
				if (atkBonusNumber < 0) {
					s_atkBonusNumber = String.valueOf(atkBonusNumber);
				}
				else {
					s_atkBonusNumber = "+" + (atkBonusNumber);
				}
				atkBonusText.setText("(" + s_atkBonusNumber + ")");
			bonusAtk = atkBonusNumber;
			}
			
			//防禦力裝備加成
			if ( equipInfo.effectTypeArr[i].equals("def") ) {
				int defTemp = Integer.parseInt(equipInfo.effectValueArr[i]);
				int defBonusNumber = Integer.parseInt(defBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
				defBonusNumber = defBonusNumber+ defTemp;
				//若為負數直接顯示，正數前加上"+"
				String s_defBonusNumber = "";
				if (defBonusNumber < 0) {
					s_defBonusNumber = String.valueOf(defBonusNumber);
				}
				else {
					s_defBonusNumber = "+" + (defBonusNumber);
				}
				defBonusText.setText("(" + s_defBonusNumber + ")");
			bonusDef = defBonusNumber;
			}
			
			//火屬性裝備加乘
			if ( equipInfo.effectTypeArr[i].equals("fire") ) {
				int fireTemp = Integer.parseInt(equipInfo.effectValueArr[i]);
				int fireBonusNumber = Integer.parseInt(fireBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
				fireBonusNumber = fireBonusNumber+ fireTemp;
				String s_fireBonusNumber = "";
				if (fireBonusNumber < 0) {
					s_fireBonusNumber = String.valueOf(fireBonusNumber);
				}
				else {
					s_fireBonusNumber = "+" + (fireBonusNumber);
				}
				fireBonusText.setText("(" + s_fireBonusNumber + ")");
				bonusFire = fireBonusNumber;
			}
			
			//水屬性裝備加乘
			if ( equipInfo.effectTypeArr[i].equals("water") ) {
				int waterTemp = Integer.parseInt(equipInfo.effectValueArr[i]);
				int waterBonusNumber = Integer.parseInt(waterBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
				waterBonusNumber = waterBonusNumber+ waterTemp;
				String s_waterBonusNumber = "";
				if (waterBonusNumber < 0) {
					s_waterBonusNumber = String.valueOf(waterBonusNumber);
				}
				else {
					s_waterBonusNumber = "+" + (waterBonusNumber);
				}
				waterBonusText.setText("(" + s_waterBonusNumber + ")");
				bonusWater = waterBonusNumber;
				}
			
			//風屬性裝備加乘
			if ( equipInfo.effectTypeArr[i].equals("wind") ) {
				int windTemp = Integer.parseInt(equipInfo.effectValueArr[i]);
				int windBonusNumber = Integer.parseInt(windBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
				windBonusNumber = windBonusNumber+ windTemp;
				String s_windBonusNumber = "";
				if (windBonusNumber < 0) {
					s_windBonusNumber = String.valueOf(windBonusNumber);
				}
				else {
					s_windBonusNumber = "+" + (windBonusNumber);
				}
				windBonusText.setText("(" + s_windBonusNumber + ")");
bonusWind = windBonusNumber;
			}
			
			//光屬性裝備加乘
			if ( equipInfo.effectTypeArr[i].equals("light") ) {
				int lightTemp = Integer.parseInt(equipInfo.effectValueArr[i]);
				int lightBonusNumber = Integer.parseInt(lightBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
				lightBonusNumber = lightBonusNumber+ lightTemp;
				String s_lightBonusNumber = "";
				if (lightBonusNumber < 0) {
					s_lightBonusNumber = String.valueOf(lightBonusNumber);
				}
				else {
					s_lightBonusNumber = "+" + (lightBonusNumber);
				}
				lightBonusText.setText("(" + s_lightBonusNumber + ")");
bonusLight = lightBonusNumber;
			}
			
			//暗屬性裝備加乘
			if ( equipInfo.effectTypeArr[i].equals("dark") ) {
				int darkTemp = Integer.parseInt(equipInfo.effectValueArr[i]);
				int darkBonusNumber = Integer.parseInt(darkBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
				darkBonusNumber = darkBonusNumber+ darkTemp;
				String s_darkBonusNumber = "";
				if (darkBonusNumber < 0) {
					s_darkBonusNumber = String.valueOf(darkBonusNumber);
				}
				else {
					s_darkBonusNumber = "+" + (darkBonusNumber);
				}
				darkBonusText.setText("(" + s_darkBonusNumber + ")");
bonusDark = darkBonusNumber;
			}

			//HP裝備加乘
			if ( equipInfo.effectTypeArr[i].equals("hp") ) {
				int hpTemp = Integer.parseInt(equipInfo.effectValueArr[i]);
				int hpBonusNumber = Integer.parseInt(hpBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
				hpBonusNumber = hpBonusNumber+ hpTemp;
				String s_hpBonusNumber = "";
				if (hpBonusNumber < 0) {
					s_hpBonusNumber = String.valueOf(hpBonusNumber);
				}
				else {
					s_hpBonusNumber = "+" + (hpBonusNumber);
				}
				hpBonusText.setText("(" + s_hpBonusNumber + ")");
bonusHp = hpBonusNumber;
			}

			//MP裝備加乘
			if ( equipInfo.effectTypeArr[i].equals("mp") ) {
				int mpTemp = Integer.parseInt(equipInfo.effectValueArr[i]);
				int mpBonusNumber = Integer.parseInt(mpBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
				mpBonusNumber = mpBonusNumber+ mpTemp;
				String s_mpBonusNumber = "";
				if (mpBonusNumber < 0) {
					s_mpBonusNumber = String.valueOf(mpBonusNumber);
				}
				else {
					s_mpBonusNumber = "+" + (mpBonusNumber);
				}				
				mpBonusText.setText("(" + s_mpBonusNumber + ")");
bonusMp = mpBonusNumber;
			}

		}
	}
	
	
	/**	準備出發時計算道具欄之加乘值*/
	public void calculateItemInfo() {
		// Adds every effect of each available, non-empty backpack row into the item totals.
		// Effects are matched by type name, and an item may carry several. The totals are not
		// reset here, so loadAttribute clears them before calling.
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset",this);
		Cursor cursorBpItem = db.rawQuery("select * from BACKPACK where available=1 and itemid!=0", null);
		if ( cursorBpItem.getCount() != 0 ) {
			//如果道具欄有東西才做抽取內容
			cursorBpItem.moveToFirst();
			for ( int i=0; i<cursorBpItem.getCount(); i++ ) {
				// Column 1 of BACKPACK holds the item id used to build the ItemInfo.
				int itemId = cursorBpItem.getInt(1);
				ItemInfo itemInfo = new ItemInfo( itemId, this);
				//處理各數值變化。 *注意：道具可能有兩種以上加乘效果！
				for ( int k=0; k<itemInfo.effectTypeArr.length; k++ ) {
					//HP
					if ( itemInfo.effectTypeArr[k].equals("hp") ) {
						int valueTemp = Integer.parseInt(itemInfo.effectValueArr[k]);
						itemHp=itemHp+valueTemp;
					}
					//MP
					else if ( itemInfo.effectTypeArr[k].equals("mp") ) {
						int valueTemp = Integer.parseInt(itemInfo.effectValueArr[k]);
						itemMp=itemMp+valueTemp;
					}
					//火屬性
					else if ( itemInfo.effectTypeArr[k].equals("fire") ) {
						int valueTemp = Integer.parseInt(itemInfo.effectValueArr[k]);
						itemFire=itemFire+valueTemp;
					}
					//水
					else if ( itemInfo.effectTypeArr[k].equals("water") ) {
						int valueTemp = Integer.parseInt(itemInfo.effectValueArr[k]);
						itemWater=itemWater+valueTemp;
					}
					//風
					else if ( itemInfo.effectTypeArr[k].equals("wind") ) {
						int valueTemp = Integer.parseInt(itemInfo.effectValueArr[k]);
						itemWind=itemWind+valueTemp;
					}
					//光
					else if ( itemInfo.effectTypeArr[k].equals("light") ) {
						int valueTemp = Integer.parseInt(itemInfo.effectValueArr[k]);
						itemLight = itemLight+valueTemp;
					}
					//暗
					else if ( itemInfo.effectTypeArr[k].equals("dark") ) {
						int valueTemp = Integer.parseInt(itemInfo.effectValueArr[k]);
						itemDark = itemDark+valueTemp;
					}
					//攻擊力
					else if ( itemInfo.effectTypeArr[k].equals("atk") ) {
						int valueTemp = Integer.parseInt(itemInfo.effectValueArr[k]);
						itemAtk = itemAtk+valueTemp;
					}
					//防禦力
					else if ( itemInfo.effectTypeArr[k].equals("def") ) {
						int valueTemp = Integer.parseInt(itemInfo.effectValueArr[k]);
						itemDef = itemDef+valueTemp;
					}
				}
				// The cursor advances once per row, matching the getCount-bounded loop.
				cursorBpItem.moveToNext();
			}
			
		}
		cursorBpItem.close();
	db.close();
	dbAsset.close();
	}
	
	/**計算寵物加乘值*/
	public void calculatePetInfo() {
		// Applies the equipped pet's effects, scaled by its level, to both the pet fields and the
		// equipment bonus fields. Only the first PET_STATUS row with equiped=1 is read.
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset",this);
		
		//若有出戰寵物，則查詢寵物效果
		Cursor cursorPetEq = db.rawQuery("select * from PET_STATUS where equiped=1 ", null);
		if ( cursorPetEq.getCount() != 0 ) {
			//有出戰寵物才計算
			cursorPetEq.moveToFirst();
			// PET_STATUS column 0 is the pet id and column 1 its level.
			int petId = cursorPetEq.getInt(0);
			int petLv = cursorPetEq.getInt(1);
			PetInfo petInfo = new PetInfo(petId, this);
			
			//處理各數值變化。 *注意：有可能兩種以上加乘效果！
			for ( int k=0; k<petInfo.effectTypeArr.length; k++ ) {
				//HP
				if ( petInfo.effectTypeArr[k].equals("hp") ) {
					//寵物加成＝初始數值x(1+寵物等級/10)
					int valueTemp = Integer.parseInt(petInfo.effectValueArr[k]);
					// The scale is 1 + level/10. For example, value 10 at level 5 adds 10 × 1.5 =
					// 15. The int fields truncate the running sum after each step.
					petHp=(int)( (double)petHp + (double)valueTemp*(1+(double)petLv/10));
					bonusHp = (int)((double)bonusHp + (double)valueTemp*(1+(double)petLv/10));
				}
				//MP
				else if ( petInfo.effectTypeArr[k].equals("mp") ) {
					int valueTemp = Integer.parseInt(petInfo.effectValueArr[k]);
					petMp = (int)((double)petMp+(double)valueTemp*(1+(double)petLv/10));
					bonusMp = (int)((double)bonusMp + (double)valueTemp*(1+(double)petLv/10));
				}
				//火屬性
				else if ( petInfo.effectTypeArr[k].equals("fire") ) {
					int valueTemp = Integer.parseInt(petInfo.effectValueArr[k]);
					petFire = (int)((double)petFire+(double)valueTemp*(1+(double)petLv/10));
					bonusFire = (int)((double)bonusFire + (double)valueTemp*(1+(double)petLv/10));
				}
				//水
				else if ( petInfo.effectTypeArr[k].equals("water") ) {
					int valueTemp = Integer.parseInt(petInfo.effectValueArr[k]);
					petWater = (int)((double)petWater+(double)valueTemp*(1+(double)petLv/10));
					bonusWater = (int)((double)bonusWater + (double)valueTemp*(1+(double)petLv/10));
				}
				//風
				else if ( petInfo.effectTypeArr[k].equals("wind") ) {
					int valueTemp = Integer.parseInt(petInfo.effectValueArr[k]);
					petWind = (int)((double)petWind+(double)valueTemp*(1+(double)petLv/10));
					bonusWind = (int)((double)bonusWind + (double)valueTemp*(1+(double)petLv/10));
				}
				//光
				else if ( petInfo.effectTypeArr[k].equals("light") ) {
					int valueTemp = Integer.parseInt(petInfo.effectValueArr[k]);
					petLight = (int)((double)petLight+(double)valueTemp*(1+(double)petLv/10));
					bonusLight = (int)((double)bonusLight + (double)valueTemp*(1+(double)petLv/10));
				}
				//暗
				else if ( petInfo.effectTypeArr[k].equals("dark") ) {
					int valueTemp = Integer.parseInt(petInfo.effectValueArr[k]);
					petDark = (int)((double)petDark+(double)valueTemp*(1+(double)petLv/10));
					bonusDark = (int)((double)bonusDark + (double)valueTemp*(1+(double)petLv/10));
				}
				
				//攻擊力
				else if ( petInfo.effectTypeArr[k].equals("atk") ) {
					int valueTemp = Integer.parseInt(petInfo.effectValueArr[k]);
					petAtk = (int)((double)petAtk+(double)valueTemp*(1+(double)petLv/10));
					// Attack and defence keep the fractional part because bonusAtk and bonusDef
					// are doubles.
					bonusAtk = bonusAtk+((double)valueTemp*(1+(double)petLv/10));
				}
				//防禦力
				else if ( petInfo.effectTypeArr[k].equals("def") ) {
					int valueTemp = Integer.parseInt(petInfo.effectValueArr[k]);
					petDef = (int)((double)petDef+(double)valueTemp*(1+(double)petLv/10));
					bonusDef = bonusDef+((double)valueTemp*(1+(double)petLv/10));
				}
			}
		}
		
		cursorPetEq.close();

		db.close();
		dbAsset.close();
	}

	
	/**	準備出發時計算技能加乘值*/
	public void calculateSkillInfo() {
		// Adds the effects of equipped skills, scaled by magnitude, into the skill totals. A skill
		// is counted only when its skillStatus entry is 0.
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset",this);
		
		//如果技能為主頁有裝備的SKILL則為有效技能
		Cursor cursorSkillEq = db.rawQuery("select * from SKILL where equiped=1 order by id", null);
		if ( cursorSkillEq.getCount() != 0 ) {
			//有裝備技能才計算
			cursorSkillEq.moveToFirst();
			// Row index i is also the skillStatus index, so skillStatus must follow the same
			// equiped=1, order-by-id row order.
			for ( int i=0; i<cursorSkillEq.getCount(); i++ ) {
				
				//技能倍率變數(1、11、111換算為對應倍率，其餘沿用原值)
				double magnitude = cursorSkillEq.getInt(1);
				
				// Column 1 values 1, 11 and 111 map to magnitudes 1.0, 1.75 and 2.5; any other
				// value is used as the magnitude directly.
				if (cursorSkillEq.getInt(1)==1) {
					magnitude = 1.0;
				}
				else if (cursorSkillEq.getInt(1)==11) {
					magnitude = 1.75;
				}
				else if (cursorSkillEq.getInt(1)==111) {
					magnitude = 2.5;
				}
				
				//只計算有效技能
				if (skillStatus[i]==0) {
					// Column 0 of SKILL is the skill id.
					int skillId = cursorSkillEq.getInt(0);
					
					SkillInfo skillInfo = new SkillInfo(skillId, this);
					//處理各數值變化。 *注意：技能可能有兩種以上加乘效果，數值要乘上倍率
					for ( int k=0; k<skillInfo.effectTypeArr.length; k++ ) {
						//HP
						if ( skillInfo.effectTypeArr[k].equals("hp") ) {
							int valueTemp = Integer.parseInt(skillInfo.effectValueArr[k]);
							// The int cast truncates the running sum. For example, skillHp 0 plus
							// value 10 at magnitude 1.75 gives (int)17.5 = 17.
							skillHp=(int)(skillHp+valueTemp*magnitude);
						}
						//MP
						else if ( skillInfo.effectTypeArr[k].equals("mp") ) {
							int valueTemp = Integer.parseInt(skillInfo.effectValueArr[k]);
							skillMp=(int)(skillMp+valueTemp*magnitude);
						}
						//火屬性
						else if ( skillInfo.effectTypeArr[k].equals("fire") ) {
							int valueTemp = Integer.parseInt(skillInfo.effectValueArr[k]);
							skillFire=(int)(skillFire+valueTemp*magnitude);
						}
						//水
						else if ( skillInfo.effectTypeArr[k].equals("water") ) {
							int valueTemp = Integer.parseInt(skillInfo.effectValueArr[k]);
							skillWater=(int)(skillWater+valueTemp*magnitude);
						}
						//風
						else if ( skillInfo.effectTypeArr[k].equals("wind") ) {
							int valueTemp = Integer.parseInt(skillInfo.effectValueArr[k]);
							skillWind=(int)(skillWind+valueTemp*magnitude);
						}
						//光
						else if ( skillInfo.effectTypeArr[k].equals("light") ) {
							int valueTemp = Integer.parseInt(skillInfo.effectValueArr[k]);
							skillLight=(int)(skillLight+valueTemp*magnitude);
						}
						//暗
						else if ( skillInfo.effectTypeArr[k].equals("dark") ) {
							int valueTemp = Integer.parseInt(skillInfo.effectValueArr[k]);
							skillDark=(int)(skillDark+valueTemp*magnitude);
						}
						//攻擊力
						else if ( skillInfo.effectTypeArr[k].equals("atk") ) {
							int valueTemp = Integer.parseInt(skillInfo.effectValueArr[k]);
							skillAtk=(int)(skillAtk+valueTemp*magnitude);
						}
						//防禦力
						else if ( skillInfo.effectTypeArr[k].equals("def") ) {
							int valueTemp = Integer.parseInt(skillInfo.effectValueArr[k]);
							skillDef=(int)(skillDef+valueTemp*magnitude);
						}
					}
					
				}
				cursorSkillEq.moveToNext();
			}
			
		}
		cursorSkillEq.close();
		db.close();
		dbAsset.close();
	}

	/**
	 * Handles every button on the screen. Each press first replays the click sound. Confirm
	 * reloads stats and starts a calculation; start schedules the adventure; the remaining buttons
	 * change the duration or open a child screen, and those branches hide the result panel so a
	 * new calculation is needed.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void onClick(final View v) {
		// The previous player is released before a new one is created, so presses do not
		// accumulate players; with sound off, the released player is not replaced.
		if (buttonMp != null) 	buttonMp.release();
		if(sndOn) {
			buttonMp = MediaPlayer.create(this, R.raw.pressbt);	buttonMp.start();
		}

		// loadAttribute resets bonusAtk and bonusDef before the calculator adds to them; without
		// it, each confirm would stack another round of nature and robot bonuses.
		if ( v.getId()==R.id.confirmpreparebt ) {
			
			//重新載入屬性(因可能將裝備還回裝備欄)
			loadAttribute();
			
			// Progress dialog shown until the Handler receives the calculator's message.
			final ProgressDialog myDialog = new ProgressDialog(this);
			myDialog.setTitle("處理中");		// 標題
			myDialog.setMessage("計算地圖完成率與失敗率...");	// 訊息
			myDialog.setCancelable(true);		// 是否可按其它區域結束
			myDialog.show();
			
			//接收計算執行緒傳回的結果
			 Handler handler = new Handler() {
				 @Override
				 public void handleMessage( Message msg     ) {
				      // Runs on the main thread when the calculator posts its Bundle; it fills the
				      // result views, records successToInsert, and reveals the panel and, when
				      // canStart allows, the start button.
				      super.handleMessage(msg);
				      
				      // Joint and boss missions show totalComplete rounded to an integer, such as
				      // "123.4567" → 123, and hide the previous-rate fields and relabel the row as
				      // estimated damage.
				      if (dayNight == 3){	//若為聯合討伐任務
				    	  completeEdit.setText("" + Math.round(Double.parseDouble(msg.getData().getString("complete"))) );
				    		findViewById(R.id.prevcompleteedit).setVisibility(View.GONE);	//隱藏之前討伐率(重複)
				    		findViewById(R.id.textView4).setVisibility(View.GONE);	//隱藏下次討伐率(誤解)
				    		findViewById(R.id.textView19).setVisibility(View.GONE);	//隱藏前方空格
				    		((TextView)findViewById(R.id.textView9)).setText("估計傷害值：");
				      } 
				      else if (stage == 9902) {		//若為Boss討伐任務，則一樣不顯示最令人誤解的下次討伐率
				    	  completeEdit.setText("" + Math.round(Double.parseDouble(msg.getData().getString("complete"))) );
				    		findViewById(R.id.prevcompleteedit).setVisibility(View.GONE);	//隱藏之前討伐率(重複)
				    		findViewById(R.id.textView4).setVisibility(View.GONE);	//隱藏下次討伐率(誤解)
				    		findViewById(R.id.textView19).setVisibility(View.GONE);	//隱藏前方空格
				    		((TextView)findViewById(R.id.textView9)).setText("估計傷害值：");
				      }
				      //一般任務顯示完成率
				      else {
				    	  // Normal missions show up to two decimals, such as 45.6789 → 45.68.
				    	  completeEdit.setText(new DecimalFormat("#.##").format(Double.parseDouble(msg.getData().getString("complete") ))); 
				      }					  
				    	
			    	  // prevComplete is the map's stored completion read by the calculator, shown
			    	  // with a percent sign.
			    	  prevCompleteEdit.setText(msg.getData().getString("prevComplete")+"%");
					  failEdit.setText(msg.getData().getString("fail"));
					  // The per-phase success, capped at 100, becomes the rate written by
					  // setAlarm.
					  successToInsert = msg.getData().getDouble("baseSuccess");
					  
					  // Loss rate is (1 − total success) × 100, formatted with Locale.US so
					  // parseDouble below reads the dot separator. For example, total success
					  // 0.8864 gives 11.36.
					  String loseRateDbl = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format((( 1 - Double.parseDouble(msg.getData().getString("success")) ) * 100));
					  
					  System.out.println("handler:");
					  System.out.println("baseSuccess=" + msg.getData().getDouble("baseSuccess"));
					  System.out.println("success=" + msg.getData().getString("success"));
					  
					  //失敗率為0時，寫入之成功率為100
					  if(Double.parseDouble(loseRateDbl) == 0) {
						  // When the formatted loss rate rounds to 0, the rate written is exactly
						  // 100.
						  successToInsert = 100.0;
					  }
					  failEdit.setText(loseRateDbl);
					  
					  // The confirm button (v) is hidden after a result, and any later change
					  // brings it back.
					  myDialog.dismiss();
					  findViewById(R.id.outputll).setVisibility(View.VISIBLE);
					  findViewById(R.id.startbt).setVisibility(canStart ? View.VISIBLE : View.GONE);
					  v.setVisibility(View.GONE);
					  
					  // Night hunts hide the completion row.
					  if (dayNight==2) {	//夜晚狩獵任務則不顯示
						  findViewById(R.id.completell).setVisibility(View.GONE);
					  }
					  
						// Second tutorial step, shown after the first calculation on a first
						// visit. Its OK button checks the alarm permission and requests it when
						// needed.
						if (firstTime) {
							AlertDialog alertdialog = new AlertDialog.Builder(PrepareActivity.this).create();
							alertdialog.setMessage("點選「出發」按鈕開始探險，可離開遊戲，待探險結束後手機將發出通知\n\n若探險期間手機關機，則探險失敗，報酬計算至關機時間為止"); 
							alertdialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									
									//未取得定時權限則要求權限
									if (ContextCompat.checkSelfPermission(PrepareActivity.this, "com.android.alarm.permission.SET_ALARM") != PackageManager.PERMISSION_GRANTED) {
										System.out.println("not granted");
										
										// When a rationale should be shown, the player is asked
										// first; declining finishes the screen.
										if (ActivityCompat.shouldShowRequestPermissionRationale(PrepareActivity.this, "com.android.alarm.permission.SET_ALARM")) {
											//使用者曾拒絕此權限，先詢問是否授權
											
											new AlertDialog.Builder(PrepareActivity.this).setMessage("給予遊戲定時啟動之權限?")
									        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
									            public void onClick(DialogInterface dialog, int which) {
									            	ActivityCompat.requestPermissions(PrepareActivity.this, new String[]{Manifest.permission.SET_ALARM}, 11037);
									            }
									        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
									            public void onClick(DialogInterface dialog, int which) {
									                //關閉畫面
									                finish();
									            }
									        }).show();
										} else {
											ActivityCompat.requestPermissions(PrepareActivity.this, new String[]{Manifest.permission.SET_ALARM}, 11037);
										}
										
									}
									else {
										System.out.println("granted");
									}
									
									
									
									dialog.dismiss();					
								}
							});
							alertdialog.show();
							
							//重點：設定後關閉，避免重複出現！
							firstTime = false;
						}
						
						//若持有金錢不足以僱用傭兵，則顯示視窗
						if (!canHire) {
							// Warns that helper bonuses were left out because gold is below
							// hireGold; canHire comes from the calculation that posted this
							// message.
							AlertDialog alertdialog = new AlertDialog.Builder(PrepareActivity.this).create();
							alertdialog.setMessage("持有金錢不足以雇用傭兵，將不計算傭兵的數值影響"); 
							alertdialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									dialog.dismiss();					
								}
							});
							alertdialog.show();
							
							//重點：設定後關閉，避免重複出現！
							firstTime = false;
						}
						
				  }
			};
			
			//產生計算任務地圖完成率(傳入系統必要資源)
			AdventureCalculator adventureCalculator = new AdventureCalculator(stage, this, handler);
			// The calculator runs off the main thread and reports through the Handler created
			// above, which is bound to the main thread's looper.
			new Thread(adventureCalculator).start();
			
		}
	/*確定開始出發*/
	else if ( v.getId()==R.id.startbt ) {
		// Start is visible only after a calculation, so successToInsert and hireGold are set by
		// then.
		setAlarm();
	}
	/*啟動背包活動*/
	else if ( v.getId()==R.id.backpackbt ) {
		// Opening a child screen invalidates the shown result; onActivityResult reloads the stats
		// when it returns.
		findViewById(R.id.outputll).setVisibility(View.GONE);
		findViewById(R.id.confirmpreparebt).setVisibility(View.VISIBLE);
		findViewById(R.id.startbt).setVisibility(View.GONE);

		Intent backpackIntent = new Intent(this, BackpackActivity.class);
		startActivityForResult(backpackIntent, 1);			
	}
	
	/*增加時間按鈕*/
	else if ( v.getId()==R.id.addtimebt ) {
		//目前探險時間小於480才能增加10，否則無作用
		if ( Integer.parseInt(setTimeEdit.getText().toString()) < 480 ) {
			// Adds 10 while under 480, so 470 → 480, and 480 stays 480.
			setTimeEdit.setText(""+(Integer.parseInt(setTimeEdit.getText().toString()) + 10));
			findViewById(R.id.outputll).setVisibility(View.GONE);
			findViewById(R.id.confirmpreparebt).setVisibility(View.VISIBLE);
			findViewById(R.id.startbt).setVisibility(View.GONE);
		}
	}
	
	/*減少時間按鈕*/
	else if ( v.getId()==R.id.minustimebt ) {
		//目前探險時間大於10才能減少10
		if ( Integer.parseInt(setTimeEdit.getText().toString()) > 10 ) {
			// Subtracts 10 while above 10, keeping the floor at 10.
			setTimeEdit.setText(""+(Integer.parseInt(setTimeEdit.getText().toString()) - 10));
			findViewById(R.id.outputll).setVisibility(View.GONE);
			findViewById(R.id.confirmpreparebt).setVisibility(View.VISIBLE);
			findViewById(R.id.startbt).setVisibility(View.GONE);
		}
	}

	/*增加時間按鈕*/
	else if ( v.getId()==R.id.addtimebt60 ) {
		//目前探險時間小於430才增加60，否則設為480
		if ( Integer.parseInt(setTimeEdit.getText().toString()) < 430 ) {
			// Adds 60 below 430, otherwise jumps to 480. For example, 420 → 480 and 440 → 480.
			setTimeEdit.setText(""+(Integer.parseInt(setTimeEdit.getText().toString()) + 60));
			findViewById(R.id.outputll).setVisibility(View.GONE);
			findViewById(R.id.confirmpreparebt).setVisibility(View.VISIBLE);
			findViewById(R.id.startbt).setVisibility(View.GONE);
		}
		else {
			setTimeEdit.setText("480");
			findViewById(R.id.outputll).setVisibility(View.GONE);
			findViewById(R.id.confirmpreparebt).setVisibility(View.VISIBLE);
			findViewById(R.id.startbt).setVisibility(View.GONE);
		}
	}

	/*減少時間按鈕*/
	else if ( v.getId()==R.id.minustimebt60 ) {
		//目前探險時間大於60才減少60，否則設為10
		if ( Integer.parseInt(setTimeEdit.getText().toString()) > 60 ) {
			// Subtracts 60 above 60, otherwise sets 10. For example, 70 → 10 and 60 → 10.
			setTimeEdit.setText(""+(Integer.parseInt(setTimeEdit.getText().toString()) - 60));
			findViewById(R.id.outputll).setVisibility(View.GONE);
			findViewById(R.id.confirmpreparebt).setVisibility(View.VISIBLE);
			findViewById(R.id.startbt).setVisibility(View.GONE);
		}
		else {
			setTimeEdit.setText("10");
			findViewById(R.id.outputll).setVisibility(View.GONE);
			findViewById(R.id.confirmpreparebt).setVisibility(View.VISIBLE);
			findViewById(R.id.startbt).setVisibility(View.GONE);
		}
	}

	
	else if ( v.getId()==R.id.equipbt ) {
		findViewById(R.id.outputll).setVisibility(View.GONE);
		findViewById(R.id.confirmpreparebt).setVisibility(View.VISIBLE);
		findViewById(R.id.startbt).setVisibility(View.GONE);

		//裝備變更畫面
		Intent equipIntent = new Intent(this, ChangeEquipActivity.class);
		startActivityForResult(equipIntent, 1);			
	}
	
	/*隊伍變更畫面*/
	else if ( v.getId()==R.id.teambt ) {
		findViewById(R.id.outputll).setVisibility(View.GONE);
		findViewById(R.id.confirmpreparebt).setVisibility(View.VISIBLE);
		findViewById(R.id.startbt).setVisibility(View.GONE);
		//變更隊伍畫面
		Intent memberIntent = new Intent(this, MemberActivity.class);
		startActivityForResult(memberIntent, 1);			
	}
		
		/*技能設定畫面*/
		else if ( v.getId()==R.id.skillbt ) {
			findViewById(R.id.outputll).setVisibility(View.GONE);
			findViewById(R.id.confirmpreparebt).setVisibility(View.VISIBLE);
			findViewById(R.id.startbt).setVisibility(View.GONE);
									
			Intent skillIntent = new Intent(this, ChangeSkillActivity.class);
			
			//傳遞總MP及武器類型
			Bundle bundle = new Bundle();
			// The skill screen receives the total MP (base with job bonus, equipment and pet, and
			// backpack items) and the weapon type.
			bundle.putInt("totalMp", (baseMp+bonusMp+itemMp));
			bundle.putString("weaponType",weaponType);
			skillIntent.putExtras(bundle);
			
			startActivityForResult(skillIntent, 1);			
		}
	}	
	
	//手機發生返回鍵
		@Override
		public void onBackPressed() {
			
			// Stops the animation thread before the activity finishes.
			charaMainAnime.thread.setRunning(false);			

			finish();
		}
		
	//畫面銷毀卻未發生onBackPressed之情況：如手機旋轉畫面
	@Override
	public void onDestroy() {
	super.onDestroy();
	  // Also stops the animation when the activity is destroyed without back, and releases the
	  // sound player.
	  charaMainAnime.thread.setRunning(false);
	  if (buttonMp != null) {
		  buttonMp.release();
		  buttonMp = null;
	  }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every return from a child screen reloads the stats, whatever the result code, since
		// equipment, items, team or skills may have changed.
		loadAttribute();
	}		
		
	/**
	 * Records and schedules the adventure. It inserts an ADVENTURE_MAIN row keyed by stage and
	 * mission kind, links pending CROSS_MISSION rows to the new id, and for boss stage 9902 stores
	 * the boss data. It saves atkbonus, deducts hire gold when allowed, and sets an alarm for
	 * AlarmReceiver. It then reports RESULT_OK, stops the animation, posts a help record for
	 * non-joint missions, and finishes.
	 */
	public void setAlarm() {
	
			// Duration in minutes; each 5 minutes is one phase, so 60 gives totalphase 12.
			int setTime = Integer.parseInt(setTimeEdit.getText().toString());
		//以系統當下時間作為起始時間
		Calendar calendar = Calendar.getInstance();
		long startTime = calendar.getTimeInMillis();
		
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);

		System.out.println("寫入ADV_MAIN成功率="+successToInsert);
		
		// The map key becomes, for example, "101_n" for night or "9902_c" for a joint mission, and
		// the bare stage number otherwise.
		String nightLabel = "";
		if (dayNight == 2) {
			nightLabel = "_n";
		}
		else if (dayNight == 3) {	//聯合討伐任務
			nightLabel = "_c";
		}		
			
		db.execSQL("insert into ADVENTURE_MAIN " +
				"(map,startdate,totalphase,completephase,isend,received,successrate) " +
				"values ('" +
				stage + nightLabel + 
				"'," + startTime + ","+setTime/5+",0,0,0,"+successToInsert+")");
		
		// The newest id is taken as the row just inserted.
		Cursor cursorAdvMain = db.rawQuery("select id from ADVENTURE_MAIN order by id desc limit 1", null);
		int adventureMainId = 0;
		if (cursorAdvMain.getCount()!=0) {
			cursorAdvMain.moveToFirst();
			
			//更新CROSS_MISSION內容(missionid=設定stage，且mainid=0)
			db.execSQL("update CROSS_MISSION set mainid=" + cursorAdvMain.getInt(0) +" where missionid=" + stage + " and mainid=0");			
			
			// Only CROSS_MISSION rows for this stage with mainid 0 are linked, so rows already
			// tied to an adventure keep their id.
			adventureMainId = cursorAdvMain.getInt(0);			
			
			//存入Boss討伐必要資料
			if (stage == 9902) {
				// Boss values come from the intent extras; stageName is bound as a parameter while
				// the numeric values are concatenated.
				int completeNeed = extras.getInt("completeneed");
				int currComplete = extras.getInt("currcomplete");
				int bossId = extras.getInt("bossId");
				int goldUnit = extras.getInt("goldunit");
				int expUnit = extras.getInt("expunit");
				int country = extras.getInt("country");
				double successUnit = extras.getDouble("successunit");
				double completeUnit = extras.getDouble("completeunit");
				
				int level = extras.getInt("level");

				db.execSQL("insert into BOSS_MISSION " +
						"(mainid,bossid,bossname,expunit,goldunit,country,completeneed,currcomplete,successunit,completeunit,level) values (" +
						adventureMainId + "," + bossId + ",?," + expUnit +
						"," + goldUnit + "," + country + "," +	completeNeed + "," + currComplete + "," +
						successUnit + "," + completeUnit + "," + level + ")",
						new Object[]{stageName});
				

			}
			
		}
												

		System.out.println("update ATTRIBUTE set atkbonus="+bonusAtk);
		// Stores the bonusAtk from the latest calculation, including nature, skill, item and robot
		// terms.
		db.execSQL("update ATTRIBUTE set atkbonus="+bonusAtk);
		
		//扣除僱用費
		if (canHire||CommonUtil.debugMode) {
			// Deducts the fee only when the calculation allowed hiring, or always in debug mode.
			db.execSQL("update ATTRIBUTE set gold=(gold-" + hireGold+")");
		}
		
		db.close();
		
						
		Intent intent = new Intent(this, AlarmReceiver.class);
		
		// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so starting
		// again replaces the earlier alarm instead of adding another.
		int REQUEST_CODE = 123636203;   // <= 這段保留(以免有多個定時提醒)
		PendingIntent pi = PendingIntent.getBroadcast(this,
				REQUEST_CODE,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);  //設定每次更新PendingIntent的內容

		
		
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		//第一個引數表示鬧鐘型別，第二個表示啟動鬧鐘的時間，第三個表示將要執行的動作
		System.out.println("(Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT + ")");
		
		// The alarm fires at startTime plus five TIMEUNIT. API 21+ uses setAlarmClock, 19 to 20
		// setExact, and older versions set, which is exact there.
		if (Build.VERSION.SDK_INT >= 21) {
			am.setAlarmClock(
					new AlarmManager.AlarmClockInfo(
					startTime + CommonUtil.TIMEUNIT * 5, null),
					pi);
		}
		else if(Build.VERSION.SDK_INT >= 19){
            am.setExact(  
            		AlarmManager.RTC_WAKEUP,  
                    startTime + CommonUtil.TIMEUNIT*5,
                    pi);  
        }
		else{  
			am.set(AlarmManager.RTC_WAKEUP,
					startTime + CommonUtil.TIMEUNIT*5,
					pi);  
        }

		//通知上一畫面探險已開始
		setResult(RESULT_OK);

		
		// Stops the animation before the screen finishes.
		charaMainAnime.thread.setRunning(false);
		
		try {
	         Handler handler = new Handler() {
				 @Override
				 public void handleMessage( Message msg ) {
				      super.handleMessage(msg);
				}
			};
			
			//聯合討伐任務以外才送出紀錄
			if (dayNight!=3) {
			
			// The help record is posted on its own thread with a Handler that does nothing with
			// its messages.
			HelpRecordPoster helpRecordPoster = new HelpRecordPoster(stage, this, handler);
			new Thread(helpRecordPoster).start();
			}
			
		}
		catch (Exception e) {e.printStackTrace();}
		
		finish();
	}
	
	/**
	 * Worker that computes per-phase completion and success rates and their totals over the chosen
	 * duration. It reads the database and the outer activity's stat fields and writes hireGold,
	 * canHire, the robot fields and bonusAtk/bonusDef back into the activity. The result goes back
	 * through the Handler.
	 */
	class AdventureCalculator implements Runnable {
		int stageId;
		PrepareActivity master;
		Handler handler;
		
		/**
		 * master is the activity whose database access and stage are used; handler receives the
		 * single result message.
		 */
		public AdventureCalculator(int stageId, PrepareActivity master, Handler handler){
			this.stageId = stageId;
			this.master = master;
			this.handler = handler;
		}
		
		/**
		 * Steps: stored completion, stage rates, job, farm, level difference, helpers, robot,
		 * nature and stat bonuses, sister, cap, and totals over the phases. Any exception is
		 * printed, and then no message is sent, so the progress dialog stays open.
		 */
		@Override
		public void run() {
			try {
				// Cleared so each confirm computes the fee from scratch.
				hireGold = 0;	//累計所需僱用費
				
				int setTime = Integer.parseInt(setTimeEdit.getText().toString());
				
				stage = master.stage;
				
				SQLiteDatabase db = DbUtil.getDb("idlebrave", master);
				
				double prevComplete = 0;	//目前地圖完成率
				double successRate = 0;	//成功率(%)
				double completeRate = 0;	//完成率(%)
				int stageLv = 1;
				int charaLv = 1;
				int nature = 0;
				
				double complete = 0;	//單位時間完成率的計算結果(%)
				double success = 1.0;	//單位時間成功率的計算結果(%)
				
				//如果已有資料，則目前完成率設定為該任務已完成之完成率
				System.out.println("select * from MAP_STATUS where mapid=" + stageId);
				// The first calculation for a map inserts a MAP_STATUS row with completion 0; the
				// stored completion is read from column 2.
				Cursor cursorMapStatus = db.rawQuery("select * from MAP_STATUS where mapid=" + stageId, null);
				if ( cursorMapStatus.getCount() != 0 ) {
					cursorMapStatus.moveToFirst();
					prevComplete = cursorMapStatus.getDouble(2);
					System.out.println("有紀錄 取目前完成率="+cursorMapStatus.getDouble(2));
				}
				// 如果沒資料，就產生一個完成率新紀錄
				else {
					db.execSQL("insert into MAP_STATUS (mapid,complete) values (" + stageId + ",0)");
					System.out.println("無紀錄 新增");
				}
				cursorMapStatus.close();

				SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", master);
				
				//摸頭加成值
				double completeSister = 0;
				
				//若為聯合討伐任務，則數值由傳入資料取得
				if (dayNight == 3) {
					
					// Joint and boss missions take completion, success, level and nature from the
					// intent extras, not from STAGE_SUB.
					completeRate = extras.getDouble("completeunit");
					stageLv = extras.getInt("level");
					successRate = extras.getDouble("successunit");
					nature = extras.getInt("nature");
					System.out.println("(聯合) " + completeRate + " " + stageLv + " " + successRate + " " + nature);
				}
				
				//Boss討伐任務
				else if (stage == 9902) {
					completeRate = extras.getDouble("completeunit");
					stageLv = extras.getInt("level");
					successRate = extras.getDouble("successunit");
					nature = extras.getInt("nature");
					System.out.println("(BOSS) " + completeRate + " " + stageLv + " " + successRate + " " + nature);
				}
				//否則按地圖屬性
				else {
					//從STAGE_SUB取得完成率、成功率、等級、屬性
					Cursor cursorStageSub = dbAsset.rawQuery("select * from STAGE_SUB where id=" + stageId, null);
					// STAGE_SUB columns: 3 nature, 4 level, 7 completion rate, 13 success rate.
					// Night hunts multiply success by 0.965, for example 95 → 91.675.
					if ( cursorStageSub.getCount() != 0 ) {
						cursorStageSub.moveToFirst();
						completeRate = cursorStageSub.getDouble(7);	//完成率
						stageLv = cursorStageSub.getInt(4);	//等級
						successRate = cursorStageSub.getDouble(13);	//成功率
						nature = cursorStageSub.getInt(3);	//屬性代號
						
						//夜晚狩獵任務：成功率乘0.965
						if (dayNight == 2) {
							successRate = successRate * 0.965;
						}
					}
					else {
						//查無資料時的預設值
						completeRate = 0;	//完成率
						// Missing stage data falls back to 0 completion, level 1, 100 success and
						// nature 0.
						stageLv = 1;	//等級
						successRate = 100;	//成功率
						nature = 0;	//屬性代號
					}
					cursorStageSub.close();
				}
					
				System.out.println("單位時間成功率=" +successRate);
				System.out.println("單位時間完成率=" +completeRate);
				
				//職業3、13：單位時間完成率乘1.03(+3%)
				if (charaJob == 3 || charaJob == 13) {
					// Jobs 3 and 13 raise completion by 3%, for example 10 → 10.3; jobs 4 and 14
					// raise success by 1%.
					completeRate = completeRate * 1.03;
				}
				
				//職業4、14：單位時間成功率乘1.01(+1%)
				if (charaJob == 4 || charaJob == 14) {
					successRate = successRate * 1.01;
				}			
				
				System.out.println("單位時間成功率(+祭司)=" + successRate);
				System.out.println("單位時間完成率(+法師)=" + completeRate);

				
				//計算後加乘額外加成：牧場
				Cursor cursorFarmStatus = db.rawQuery("select * from FARM_STATUS order by id",null);
				// Only FARM_STATUS rows whose column 1 is 1 count. Column 2 is the animal, 3 the
				// level and 5 the health.
				if ( cursorFarmStatus.getCount() != 0 ) {
					cursorFarmStatus.moveToFirst();

					for ( int i=0; i<cursorFarmStatus.getCount(); i++ ) {
						//已開通畜欄才考慮加成
						if ( cursorFarmStatus.getInt(1) == 1) {
							String animalName = cursorFarmStatus.getString(2);
							int level = cursorFarmStatus.getInt(3);
							
							double bestHealth = cursorFarmStatus.getDouble(5);	//牧場健康度
							
							System.out.print("牧場健康度:" + bestHealth);
							
							double farmBonus = 0;
							
							// Levels 1 to 6 give factors 1 + health × 0.05 up to 0.15, for example
							// level 3 with health 0.5 gives 1.045. Any other level leaves
							// farmBonus at 0.
							switch(level) {
							case 1:
								farmBonus = bestHealth * 0.05 + 1.0;
								break;
							case 2:
								farmBonus = bestHealth * 0.07 + 1.0;
								break;
							case 3:
								farmBonus = bestHealth * 0.09 + 1.0;
								break;
							case 4:
								farmBonus = bestHealth * 0.11 + 1.0;
								break;
							case 5:
								farmBonus = bestHealth * 0.13 + 1.0;
								break;
							case 6:
								farmBonus = bestHealth * 0.15 + 1.0;
								break;
							}
							
							System.out.println("牧場係數:" + farmBonus);
							
							// Cow scales completion. Pig shrinks the failure part: success 90 with
							// factor 1.045 gives 100 − 10 × 0.955 = 90.45.
							if ( animalName.equals("cow") ) {
								//完成率加乘
								completeRate = completeRate * farmBonus;
							}
							else if ( animalName.equals("pig") ) {
								//成功率加乘(以失敗率反向計算)
								successRate = 100 - (100 - successRate) * (2-farmBonus);
							}
						}
						cursorFarmStatus.moveToNext();
					}
				}
				cursorFarmStatus.close();

				System.out.println("單位時間成功率(含牧場)=" + successRate);
				System.out.println("單位時間完成率(+牧場)=" + completeRate);

				
				//單位時間成功率依自身等級減地圖等級之差異調整
				Cursor cursorAtt = db.rawQuery("select lv from ATTRIBUTE",null);
				
				// Adds 0.05 per level of difference between character and stage, and subtracts
				// when the character is lower. Level 30 on a level 25 stage adds 0.25.
				if ( cursorAtt.getCount() != 0 ) {
					cursorAtt.moveToFirst();
					charaLv = cursorAtt.getInt(0);
					double bonusLv = 0.05 * (double)(charaLv - stageLv);
					successRate = successRate + bonusLv;
				}
				cursorAtt.close();

				//本地傭兵：基礎加成0.3，等級高於主角或地圖時每級再加0.05
				cursorAtt = db.rawQuery("select level from HELPER where hired=1",null);
				
				// Local helper: 0.3 base, plus 0.05 per level above the character and 0.05 per
				// level above the stage. Helper 35, character 30, stage 25 gives 0.3 + 0.25 + 0.5
				// = 1.05.
				double bonusLv = 0.0; //本地傭兵成功率加成
				if ( cursorAtt.getCount() != 0 ) {
					cursorAtt.moveToFirst();
					int helperLv = cursorAtt.getInt(0);	//本地傭兵等級
					//如果傭兵比主角等級高，則加上差異
					if (helperLv > charaLv) {
						bonusLv = 0.3 + 0.05 * (double)(helperLv - charaLv);
					}
					else {
						bonusLv = 0.3;
					}
					
					//如果傭兵比目前地圖等級高，則加上該等差異
					if (helperLv > stageLv) {
						bonusLv = bonusLv + 0.05 * (double)(helperLv - stageLv);
						
					}
				}
				cursorAtt.close();

					
					// A nonzero local bonus adds a fee by character level: up to 10 → 500, 20 →
					// 1000, 30 → 2000, 40 → 4500, 50 → 9000, 60 → 15000, above → 30000.
					if (bonusLv != 0.0) {
						//本地傭兵僱用費依主角等級
						if ( charaLv <= 10 ){
							hireGold = hireGold + 500;
						}
						else if ( charaLv <= 20 ){
							hireGold = hireGold + 1000;
						}
						else if ( charaLv <= 30 ){
							hireGold = hireGold + 2000;
						}
						else if ( charaLv <= 40 ){
							hireGold = hireGold + 4500;
						}
						else if ( charaLv <= 50 ){
							hireGold = hireGold + 9000;
						} else if ( charaLv <= 60 ){
							hireGold = hireGold + 15000;
						}
						else {
							hireGold = hireGold + 30000;
						}
					}
					
					//外地傭兵：基礎加成0.5，等級高於主角或地圖時每級再加0.05
					cursorAtt = db.rawQuery("select level from ONLINE_HELPER where hired=1",null);
					
					// Online helper: 0.5 base, with the same 0.05 per-level additions over the
					// character and stage levels.
					double outBonusFriend = 0.0; //外地傭兵成功率加成
					if ( cursorAtt.getCount() != 0 ) {
						cursorAtt.moveToFirst();
						//取得外地傭兵的等級值
						int outHelperLv = cursorAtt.getInt(0);
						
						outBonusFriend = 0.5;
						
						//若傭兵比主角等級高，則加上差異
						if (outHelperLv > charaLv) {
							outBonusFriend = outBonusFriend + 0.05 * (double)(outHelperLv - charaLv);
						}
						
						//若傭兵比目前地圖等級高，則加上該等差異
						if (outHelperLv > stageLv) {
							outBonusFriend = outBonusFriend + 0.05 * (double)(outHelperLv - stageLv);
						}
					}
					cursorAtt.close();

					//外地傭兵僱用費依主角等級
					if (outBonusFriend != 0.0) {
						// The online fee is half the local fee for the same level band, for
						// example 1000 at level 30.
						if ( charaLv <= 10 ){
							hireGold = hireGold + 250;
						}
						else if ( charaLv <= 20 ){
							hireGold = hireGold + 500;
						}
						else if ( charaLv <= 30 ){
							hireGold = hireGold + 1000;
						}
						else if ( charaLv <= 40 ){
							hireGold = hireGold + 2250;
						}
						else if ( charaLv <= 50 ){
							hireGold = hireGold + 4500;
						} else if ( charaLv <= 60 ){
							hireGold = hireGold + 7500;
						}
						else {
							hireGold = hireGold + 15000;
						}
					}				

				//持有金錢足夠才計入傭兵加成
				if (gold >= hireGold) {	//可僱用
					// Both helper bonuses apply only when gold covers the combined fee. For
					// example, level 30 with both helpers needs 3000 gold.
					canHire = true;
					
					//本地傭兵加成
					successRate = successRate + bonusLv;
					System.out.println("單位時間成功率(+本地傭兵)=" +successRate);
					
					//外地傭兵加成
					successRate = successRate + outBonusFriend;
					System.out.println("單位時間成功率(+外地傭兵)=" +successRate);
				}
				else {	//否則不可
					canHire = false;
				}
				
				//從OTHER_ATTRIBUTE資料表取得機體數值
				cursorAtt = db.rawQuery("select * from OTHER_ATTRIBUTE where id in (12,13,14)",null);
				
				// OTHER_ATTRIBUTE column 0 is the id and column 1 the stored value; a value of 2
				// for id 12 gives robotNature 30.
				if ( cursorAtt.getCount() != 0 ) {
			        cursorAtt.moveToFirst();
					for ( int i=0; i<cursorAtt.getCount(); i++) {	
						
						//屬性計算*15
						if ( cursorAtt.getInt(0) == 12 ) {
							robotNature = cursorAtt.getInt(1) * 15;
						}
						//攻擊計算*10
						else if ( cursorAtt.getInt(0) == 13 ) {
							robotAtk = cursorAtt.getInt(1) * 10;
						}
						//防禦計算*10
						else if ( cursorAtt.getInt(0) == 14 ) {
							robotDef = cursorAtt.getInt(1) * 10;
						}
						cursorAtt.moveToNext();
					}
				}			
				cursorAtt.close();
				
				System.out.println("機體數值:" + robotNature + "/" +  robotAtk + "/" +  robotDef);

				
				//依地圖屬性取得攻擊力加成
				switch (nature) {
				// Nature 1 to 5 adds to attack 20% of one element's base plus equipment value and
				// 10% of its skill, item and robot values. Nature 0 or other values add nothing.
				case 1:
					bonusAtk = bonusAtk + ((baseWater + bonusWater) * 0.2 + skillWater * 0.1 + itemWater * 0.1 + robotNature * 0.1);
					break;
				case 2:
					bonusAtk = bonusAtk + ((baseWind + bonusWind) * 0.2 + skillWind * 0.1 + itemWind * 0.1 + robotNature * 0.1);
					break;
				case 3:
					bonusAtk = bonusAtk + ((baseFire + bonusFire) * 0.2 + skillFire * 0.1 + itemFire * 0.1 + robotNature * 0.1);
					break;
				case 4:
					bonusAtk = bonusAtk + ((baseDark + bonusDark) * 0.2 + skillDark * 0.1 + itemDark * 0.1 + robotNature * 0.1);
					break;
				case 5:
					bonusAtk = bonusAtk + ((baseLight + bonusLight) * 0.2 + skillLight * 0.1 + itemLight * 0.1 + robotNature * 0.1);
					break;
				}
				
				//依地圖屬性取得防禦力加成
				switch (nature) {
				// Defence uses a different element for each nature: fire, water, wind, light and
				// dark for natures 1 to 5.
				case 1:
					bonusDef = bonusDef + ((baseFire + bonusFire) * 0.2 + skillFire * 0.1 + itemFire * 0.1 + robotNature * 0.1);
					break;
				case 2:
					bonusDef = bonusDef + ((baseWater + bonusWater) * 0.2 + skillWater * 0.1 + itemWater * 0.1 + robotNature * 0.1);
					break;
				case 3:
					bonusDef = bonusDef + ((baseWind + bonusWind) * 0.2 + skillWind * 0.1 + itemWind * 0.1 + robotNature * 0.1);
					break;
				case 4:
					bonusDef = bonusDef + ((baseLight + bonusLight) * 0.2 + skillLight * 0.1 + itemLight * 0.1 + robotNature * 0.1);
					break;
				case 5:
					bonusDef = bonusDef + ((baseDark + bonusDark) * 0.2 + skillDark * 0.1 + itemDark * 0.1 + robotNature * 0.1);
					break;
				}
					
				//技能、道具、機體之攻防加成
				bonusAtk = bonusAtk + skillAtk * 0.30;
				bonusDef = bonusDef + skillDef * 0.50;
				// Weights: skill atk 0.30 and def 0.50, item atk 0.15 and def 0.25, robot atk 0.3
				// and def 0.4.
				bonusAtk = bonusAtk + itemAtk * 0.15;//道具攻擊
				bonusDef = bonusDef + itemDef * 0.25;//道具防禦
				bonusAtk = bonusAtk + robotAtk * 0.3;
				bonusDef = bonusDef + robotDef * 0.4;
				
				//HP換算為防禦力加成
				bonusDef = bonusDef + Math.round((baseHp + bonusHp) * 0.05 + itemHp * 0.04 + skillHp * 0.03);
				
				// HP is first converted into defence as round(5% of base plus equipment HP + 4% of
				// item HP + 3% of skill HP), for example round(11 + 0.4) = 11 for 220 and 10 HP.
				// Completion then adds total attack times PLAYERATKBONUS.
				complete = completeRate + (baseAtk + bonusAtk) * CommonUtil.PLAYERATKBONUS;	//單位時間完成率(%)
				System.out.println("單位時間完成率(+攻擊力" +(baseAtk+bonusAtk)+")=" +complete);
				
				// Success adds weighted totals of both defence and attack to the adjusted stage
				// success rate.
				success = successRate + ((baseDef + bonusDef) * CommonUtil.PLAYERDEFBONUS_SUCCESS
								+ (baseAtk+bonusAtk) * CommonUtil.PLAYERATKBONUS_SUCCESS);	//單位時間成功率(%)
				System.out.println("單位時間成功率(+攻擊力" +(baseAtk+bonusAtk)+"&防禦力"+(baseDef+bonusDef)+")=" +success);

				
				//摸頭加成：基礎0.1，每級再加0.2
				int sisterLevel = 0;
				// Sister level n above 0 adds 0.1 + 0.2 × (n − 1) to both rates; level 3 adds 0.5.
				// No row or level 0 adds nothing.
				Cursor cursorSisterStatus = db.rawQuery("select nowlv from SISTER_STATUS",null);
				if ( cursorSisterStatus.getCount() == 0 ) {
					sisterLevel = 0;	//未摸頭狀態
				}
				else {
					cursorSisterStatus.moveToFirst();
					sisterLevel = cursorSisterStatus.getInt(0);
					
					if (sisterLevel > 0) {
						completeSister = (double)(sisterLevel-1)*0.2 + 0.1;
						
						complete = complete + completeSister;
						success = success + completeSister;
					}

				}
				cursorSisterStatus.close();
				
				//單位時間成功率上限100
				if (success > 100) {
					// Capping before the phase loop keeps each phase probability at or below 1.
					success = 100;
				}
				
				System.out.println("單位時間完成率(+摸頭)=" + complete);
				System.out.println("單位時間成功率(+摸頭)=" + success);
				
				//每5分鐘為一階段，累計完成率並連乘成功率
				double totalSuccess = 1.0;
				// Completion adds per phase and success multiplies per phase over setTime/5
				// phases. Success 99 over 12 phases gives 0.99^12 ≈ 0.8864.
				double totalComplete = 0.0;
				
				for ( int i=0; i<(int)(setTime/5); i++) {
					totalComplete = totalComplete + complete;
					
					totalSuccess = totalSuccess * (success/100);
				}
				
				System.out.println("總時間成功率(%)=" + totalSuccess);
				
				// The one-second pause keeps the progress dialog visible before results arrive.
				Thread.sleep(1000);
				Message msg = new Message();
						
				Bundle data = new Bundle();
				data.putString("prevComplete",""+ new DecimalFormat("#.####").format(prevComplete) );		//目前完成率
				// Completion and total success use Locale.US formatting so the Handler's
				// parseDouble accepts them; prevComplete is display text only.
				data.putString("complete",""+ new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(totalComplete) );		//預估完成率
				
				//baseSuccess作為寫入ADVENTURE_MAIN之成功率
				data.putDouble("baseSuccess",success);
				// success is the total over all phases as a fraction between 0 and 1, which the
				// Handler turns into a loss percentage.
				data.putString("success",""+ new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(totalSuccess) );		//預估成功率
				msg.setData(data);
				
				// The message is sent after hireGold and canHire are set, so the Handler reads
				// this calculation's values.
				handler.sendMessage(msg); //透過handler回傳主執行緒
				
				db.close();
				dbAsset.close();
				
			} catch (Exception e) {e.printStackTrace();}
			
		}
	}

}
