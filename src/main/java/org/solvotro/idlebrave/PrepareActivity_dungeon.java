/*
 * Prepares a dungeon or joint-raid adventure. It shows the character's stats with job and
 * equipment bonuses, estimates map completion and failure for a chosen duration, then records the
 * adventure and schedules a wake-up alarm. loadAttribute rebuilds every bonus field from the
 * databases and runs on creation, on each confirm, and whenever a child screen returns. The
 * confirm button runs an AdventureCalculator on a worker thread. It reads those shared fields plus
 * farm, helper, machine and sister data, then posts formatted totals to a Handler on the UI
 * thread. The start button writes ADVENTURE_MAIN and DUNGEON_MISSION rows, sets the alarm and
 * finishes the activity.
 */
package org.solvotro.idlebrave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * One click listener serves every button, and onClick branches on the view id. Most numeric fields
 * are shared between loadAttribute, the calculate methods and the worker thread. Their values
 * therefore depend on the order in which those run, and a change to one method can shift results
 * in another.
 */
public class PrepareActivity_dungeon extends Activity implements View.OnClickListener{

    /**
     * Animated character view. loadAttribute hands its painter the portrait bitmap. Its drawing
     * thread is stopped in onBackPressed, onDestroy and setAlarm before the activity goes away.
     */
    SurfaceView_Main charaMainAnime;
    BitmapFactory.Options options;
    /**
     * Set in onCreate only for stage 101 when MAP_STATUS has no rows. It drives the two guidance
     * dialogs and is cleared once the result handler has shown the second one.
     */
    boolean firstTime=false;

    TextView nameValueText,lvValueText,jobValueText,goldValueText,needExpText;
    TextView hpValueText,mpValueText,atkValueText,defValueText;
    TextView fireValueText,waterValueText,windValueText,lightValueText,darkValueText;
    TextView hpBonusText,mpBonusText,atkBonusText,defBonusText;
    TextView fireBonusText,waterBonusText,windBonusText,lightBonusText,darkBonusText;
    TextView stageValueText,setTimeEdit,prevCompleteEdit,completeEdit,failEdit,weaponText,armorText,accessoryText;
    Button confirmPrepareBt,startBt,backpackBt,teamBt,skillBt,equipBt,addTimeBt,minusTimeBt,addTimeBt60,minusTimeBt60;
    String stageName,weaponType;
    /**
     * stage, dayNight, dungeonId, country, expUnit and goldUnit come from the launching intent.
     * dayNight 2 marks a night run and 3 a joint raid. gold comes from ATTRIBUTE column 24 and is
     * compared with hireGold by the calculator. charaJob keeps the raw job code for the job
     * adjustments.
     */
    int charaJob,gold,hireGold,stage,dayNight,charaLevel,country,dungeonId,expUnit,goldUnit;
    /**
     * Extra stats from the advanced job code in OTHER_ATTRIBUTE id 11. loadAttribute zeroes them
     * before its job switch fills a few of them, so a job with no bonus for a stat leaves it at 0.
     */
    int job2Hp=0,job2Mp=0,job2Atk=0,job2Def=0,job2Fire=0,job2Water=0,job2Wind=0,job2Light=0,job2Dark=0;
    /**
     * Skill totals. loadAttribute zeroes them and calculateSkillInfo then sums them with the skill
     * stage multiplier applied.
     */
    int skillHp,skillMp,skillAtk,skillDef,skillFire,skillWater,skillWind,skillLight,skillDark;
    /**
     * Totals from the equipped pet. In this class they are only printed; the pet's effect reaches
     * the calculation through the bonus fields instead.
     */
    int petHp,petMp,petAtk,petDef,petFire,petWater,petWind,petLight,petDark;
    /**
     * Set by the calculator from OTHER_ATTRIBUTE ids 12 to 14. The stored level is multiplied by
     * 15 for nature and by 10 for attack and defence. Example: a stored 2 gives robotNature 30 and
     * robotAtk 20.
     */
    int robotAtk,robotDef,robotNature;
    /**
     * Per-skill flags from CommonUtil.filterSkill. calculateSkillInfo reads them by position,
     * matching the equipped SKILL rows sorted by id; only a 0 lets a skill count.
     */
    int[] skillStatus;
    int itemHp,itemMp,itemFire,itemWater,itemWind,itemLight,itemDark,itemAtk,itemDef;
    /**
     * Doubles because pet bonuses and the calculator's element and weighting terms add fractional
     * amounts to attack and defence.
     */
    double bonusAtk,bonusDef;
    /**
     * Equipment bonuses are set first and the pet's share is added on top. The calculator reads
     * the element values for map-nature bonuses and the HP value for its defence term.
     */
    int bonusHp,bonusMp,bonusFire,bonusWater,bonusWind,bonusLight,bonusDark;
    /**
     * Base stats: the ATTRIBUTE values plus the advanced job bonus. These, not the raw columns,
     * feed every later calculation.
     */
    int baseHp,baseMp,baseFire,baseWater,baseWind,baseLight,baseDark;
    int baseAtk,baseDef;
    /**
     * canHire is written by the calculator thread and read in the result handler, which warns when
     * helpers were left out of the estimate.
     */
    boolean canHire,sndOn=true;
    MediaPlayer buttonMp;
    /**
     * Kept after onCreate because the worker reads the joint-raid rates, level and nature from it.
     */
    Bundle extras;
    /**
     * Per-phase success rate reported by the calculator. The handler forces it to 100 when the
     * shown failure percent rounds to zero.
     */
    Double successToInsert;

    /**
     * Binds the views, sizes them as fractions of the screen through UIUtil, reads the stage data
     * from the launching intent and loads the stats. The intent must carry extras, because
     * getExtras is dereferenced at once. The team and skill buttons stay hidden unless their
     * SHOP_STATUS rows are opened, and the debug flag shows them again. The start button is hidden
     * when CommonUtil.canStartAdventure rejects the current state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_dungeon);

        charaMainAnime=(SurfaceView_Main)findViewById(R.id.charamainanime);

        options=new BitmapFactory.Options();
        // With inScaled false, BitmapFactory decodes the portrait at its stored pixel size rather
        // than scaling it for the screen density.
        options.inScaled=false;

        nameValueText=(TextView)findViewById(R.id.namevaluetext);
        lvValueText=(TextView)findViewById(R.id.lvvaluetext);
        jobValueText=(TextView)findViewById(R.id.jobvaluetext);
        goldValueText=(TextView)findViewById(R.id.goldvaluetext);
        needExpText=(TextView)findViewById(R.id.needexptext);
        hpValueText=(TextView)findViewById(R.id.hpvaluetext);
        mpValueText=(TextView)findViewById(R.id.mpvaluetext);
        atkValueText=(TextView)findViewById(R.id.atkvaluetext);
        defValueText=(TextView)findViewById(R.id.defvaluetext);
        fireValueText=(TextView)findViewById(R.id.firevaluetext);
        waterValueText=(TextView)findViewById(R.id.watervaluetext);
        windValueText=(TextView)findViewById(R.id.windvaluetext);
        lightValueText=(TextView)findViewById(R.id.lightvaluetext);
        darkValueText=(TextView)findViewById(R.id.darkvaluetext);
        stageValueText=(TextView)findViewById(R.id.stagevaluetext);
        setTimeEdit=(TextView)findViewById(R.id.settimeedit);
        // The duration, completion and failure fields take no focus, so they are display-only. The
        // duration changes only through the four time buttons.
        setTimeEdit.setFocusable(false);
        prevCompleteEdit=(TextView)findViewById(R.id.prevcompleteedit);
        completeEdit=(TextView)findViewById(R.id.completeedit);
        completeEdit.setFocusable(false);
        failEdit=(TextView)findViewById(R.id.failedit);
        failEdit.setFocusable(false);

        confirmPrepareBt=(Button)findViewById(R.id.confirmpreparebt);
        confirmPrepareBt.setOnClickListener(this);
        startBt=(Button)findViewById(R.id.startbt);
        startBt.setOnClickListener(this);
        backpackBt=(Button)findViewById(R.id.backpackbt);
        backpackBt.setOnClickListener(this);
        teamBt=(Button)findViewById(R.id.teambt);
        teamBt.setOnClickListener(this);
        skillBt=(Button)findViewById(R.id.skillbt);
        skillBt.setOnClickListener(this);
        hpBonusText=(TextView)findViewById(R.id.hpbonustext);
        mpBonusText=(TextView)findViewById(R.id.mpbonustext);
        atkBonusText=(TextView)findViewById(R.id.atkbonustext);
        defBonusText=(TextView)findViewById(R.id.defbonustext);
        fireBonusText=(TextView)findViewById(R.id.firebonustext);
        waterBonusText=(TextView)findViewById(R.id.waterbonustext);
        windBonusText=(TextView)findViewById(R.id.windbonustext);
        lightBonusText=(TextView)findViewById(R.id.lightbonustext);
        darkBonusText=(TextView)findViewById(R.id.darkbonustext);
        equipBt=(Button)findViewById(R.id.equipbt);
        equipBt.setOnClickListener(this);
        addTimeBt=(Button)findViewById(R.id.addtimebt);
        minusTimeBt=(Button)findViewById(R.id.minustimebt);
        addTimeBt.setOnClickListener(this);
        minusTimeBt.setOnClickListener(this);
        addTimeBt60=(Button)findViewById(R.id.addtimebt60);
        minusTimeBt60=(Button)findViewById(R.id.minustimebt60);
        addTimeBt60.setOnClickListener(this);
        minusTimeBt60.setOnClickListener(this);
        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.addtimebt,0.17,0.05);
        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.minustimebt,0.17,0.05);
        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.addtimebt60,0.17,0.05);
        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.minustimebt60,0.17,0.05);

        weaponText=(TextView)findViewById(R.id.weapontext);
        armorText=(TextView)findViewById(R.id.armortext);
        accessoryText=(TextView)findViewById(R.id.accessorytext);

        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.charamainanime,0.5,0.35);

        UIUtil.setViewBounds(PrepareActivity_dungeon.this, R.id.background_room, 0.0, 0.0, 1.0, 1.0);

        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.charamainanime,0.65,0.3);
        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.equiptextll,0.6,0.13);

        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.backpackbt,0.17,0.06);
        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.equipbt,0.17,0.06);
        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.teambt,0.17,0.06);
        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.skillbt,0.17,0.06);

        UIUtil.setViewSize_Relative(PrepareActivity_dungeon.this, R.id.charadatall, 1, 0.1);
        UIUtil.setViewSize_Relative(PrepareActivity_dungeon.this, R.id.attrtextll, 0.38, 0.3);
        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.equiprl,1,0.17);

        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.confirmpreparebt,0.5,0.08);
        UIUtil.setViewSize_Linear(PrepareActivity_dungeon.this,R.id.startbt,0.5,0.08);


        // Hidden until a calculation finishes. Every action that changes stats or duration hides
        // it again, so an old estimate is not left on screen.
        findViewById(R.id.outputll).setVisibility(View.GONE);

        extras = getIntent().getExtras();
        stage=extras.getInt("stage");
        dayNight=extras.getInt("dayNight");
        // Night runs add a suffix to the stage name, and setAlarm stores that same name in
        // DUNGEON_MISSION. The joint-raid prefix goes only on the label.
        stageName=extras.getString("stageName")+(dayNight==2?"(夜)":"");
        stageValueText.setText((dayNight==3?"(聯合討伐任務)":"")+stageName);
        dungeonId=extras.getInt("dungeonId");
        country=extras.getInt("country");
        expUnit=extras.getInt("expUnit");
        goldUnit=extras.getInt("goldUnit");
        // Loaded here so the stat labels are filled before the first-time checks and button
        // visibility below.
        loadAttribute();

        // The guidance dialogs appear only on stage 101 while MAP_STATUS is empty. The calculator
        // inserts a MAP_STATUS row on the first confirm, so later visits skip them.
        if (stage==101){
            SQLiteDatabase db=DbUtil.getDbAsset("idlebrave",this);
            Cursor cursor = db.rawQuery("select * from MAP_STATUS", null);
            System.out.println("MAP_STATUS筆數="+cursor.getCount());
            if (cursor.getCount()==0){
                firstTime=true;
            }
            cursor.close();
            db.close();
        }
        if (firstTime){
            AlertDialog alertDialog = new AlertDialog.Builder(PrepareActivity_dungeon.this).create();
            alertDialog.setMessage("於此畫面整理裝備與背包，並設定探險時間後，點選「確定」按鈕");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

        }

        // Created up front so the first click has a player to release. onClick replaces it on each
        // press.
        buttonMp= MediaPlayer.create(PrepareActivity_dungeon.this, R.raw.pressbt);

        findViewById(R.id.namejobll).setVisibility(View.GONE);
        findViewById(R.id.goldtitlell).setVisibility(View.GONE);

        SQLiteDatabase db=DbUtil.getDb("idlebrave",this);
        Cursor cursor2 = db.rawQuery("select * from SHOP_STATUS where id=4 and opened=1", null);
        if (cursor2.getCount()==0){
            teamBt.setVisibility(View.GONE);
        }
        cursor2.close();

        cursor2 = db.rawQuery("select * from SHOP_STATUS where id=6 and opened=1", null);
        if (cursor2.getCount()==0){
            skillBt.setVisibility(View.GONE);
        }
        cursor2.close();

        if (!CommonUtil.canStartAdventure(db)){
            startBt.setVisibility(View.GONE);
        }

        // Debug mode overrides the SHOP_STATUS checks above for both buttons, but not the
        // start-button check.
        if (CommonUtil.debugMode){
            teamBt.setVisibility(View.VISIBLE);
            skillBt.setVisibility(View.VISIBLE);
        }

        db.close();
        // Read once here; onClick checks it before playing the click sound.
        sndOn=CommonUtil.sndOnOff(PrepareActivity_dungeon.this);
    }

    /**
     * Rebuilds every stat field from the databases and refreshes the labels; when ATTRIBUTE has no
     * row, nothing is reset or recalculated. Order matters here. The bonus labels are reset to
     * (+0) because loadEquipInfo parses them as running totals. Equipment runs before
     * calculatePetInfo, since loadEquipInfo overwrites a bonus field with its label total and
     * would discard a pet share added earlier. skillStatus is fetched before calculateSkillInfo
     * indexes it. Item and skill totals are zeroed first because their methods only add.
     */
    @SuppressWarnings("deprecation")
    public void loadAttribute(){
        SQLiteDatabase db=DbUtil.getDb("idlebrave",this);

        int advJob=0;
        // Advanced job code. It stays 0 when the row is absent, and then no job bonus applies.
        Cursor cursor2 = db.rawQuery("select value from OTHER_ATTRIBUTE where id=11", null);
        if(cursor2.getCount()!=0){
            cursor2.moveToFirst();
            advJob=cursor2.getInt(0); // 轉職類別 (OTHER_ATTRIBUTE id=11)
            switch (advJob){
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }
            switch (advJob){
                case 11:
                    break;
                case 12:
                    break;
                case 13:
                    break;
                case 14:
                    break;
            }
        }
        cursor2.close();

        Cursor cursor = db.rawQuery("select * from ATTRIBUTE", null);
        itemMp=0;
        if(cursor.getCount()!=0){
            //名稱	0
            //職業	1
            //等級	2
            //HP	3
            //MP	4
            //物攻	5
            //物防	6
            //火屬性	7
            //水屬性	8
            //風屬性	9
            //光屬性	10
            //暗屬性	11
            //裝備武器	12
            //裝備護具	13
            //裝備飾品	14
            //金錢	24
            //下一級EXP	25
            //頭像	26
            cursor.moveToFirst();
            nameValueText.setText(cursor.getString(0));
            lvValueText.setText(String.valueOf(cursor.getInt(2)));
            charaLevel=cursor.getInt(2);
            job2Hp=0;
            job2Mp=0;
            job2Atk=0;
            job2Def=0;
            job2Fire=0;
            job2Water=0;
            job2Wind=0;
            job2Light=0;
            job2Dark=0;
            // Codes 1 to 4 and 11 to 14 apply the same four patterns, and the second group uses
            // larger factors. Results are truncated by the int cast. Example: code 1 with attack
            // 55 gives (int)16.5 = 16, and code 2 at level 7 gives (int)2.8 = 2 to each of fire,
            // water and wind.
            switch (advJob){ //轉職 屬性加成
                case 1:
                    job2Atk=(int)(cursor.getInt(5)*0.3);
                    job2Def=(int)(cursor.getInt(6)*0.2);
                    break;
                case 2:
                    job2Fire=(int)(charaLevel*0.4);
                    job2Water=(int)(charaLevel*0.4);
                    job2Wind=(int)(charaLevel*0.4);
                    break;
                case 3:
                    job2Mp=(int)(cursor.getInt(4)*0.5);
                    job2Atk=(int)(cursor.getInt(5)*0.2);
                    job2Dark=(int)(charaLevel*0.5);
                    break;
                case 4:
                    job2Hp=(int)(cursor.getInt(3)*0.5);
                    job2Def=(int)(cursor.getInt(6)*0.2);
                    job2Light=(int)(charaLevel*0.5);
                    break;
            }
            switch (advJob){
                case 11:
                    job2Atk=(int)(cursor.getInt(5)*0.375);
                    job2Def=(int)(cursor.getInt(6)*0.25);
                    break;
                case 12:
                    job2Fire=(int)(charaLevel*0.6);
                    job2Water=(int)(charaLevel*0.6);
                    job2Wind=(int)(charaLevel*0.6);
                    break;
                case 13:
                    job2Mp=(int)(cursor.getInt(4)*0.625);
                    job2Atk=(int)(cursor.getInt(5)*0.25);
                    job2Dark=(int)(charaLevel*0.75);
                    break;
                case 14:
                    job2Hp=(int)(cursor.getInt(3)*0.625);
                    job2Def=(int)(cursor.getInt(6)*0.25);
                    job2Light=(int)(charaLevel*0.75);
                    break;
            }
            // The job name is looked up in the asset JOB table, while charaJob keeps the raw code
            // for the calculator.
            jobValueText.setText(translateAttribute("JOB",cursor.getInt(1)));
            charaJob=cursor.getInt(1);
            goldValueText.setText(String.valueOf(cursor.getInt(24)));
            gold=cursor.getInt(24);
            needExpText.setText(String.valueOf(cursor.getInt(25)));
            hpValueText.setText(String.valueOf(cursor.getInt(3)+job2Hp));
            mpValueText.setText(String.valueOf(cursor.getInt(4)+job2Mp));
            atkValueText.setText(String.valueOf(cursor.getInt(5)+job2Atk));
            defValueText.setText(String.valueOf(cursor.getInt(6)+job2Def));

            baseAtk=cursor.getInt(5)+job2Atk;
            baseDef=cursor.getInt(6)+job2Def;
            baseFire=cursor.getInt(7)+job2Fire;
            baseWater=cursor.getInt(8)+job2Water;
            baseWind=cursor.getInt(9)+job2Wind;
            baseLight=cursor.getInt(10)+job2Light;
            baseDark=cursor.getInt(11)+job2Dark;
            baseHp=cursor.getInt(3)+job2Hp;
            baseMp=cursor.getInt(4)+job2Mp;

            fireValueText.setText(String.valueOf(cursor.getInt(7)+job2Fire));
            waterValueText.setText(String.valueOf(cursor.getInt(8)+job2Water));
            windValueText.setText(String.valueOf(cursor.getInt(9)+job2Wind));
            lightValueText.setText(String.valueOf(cursor.getInt(10)+job2Light));
            darkValueText.setText(String.valueOf(cursor.getInt(11)+job2Dark));
            weaponText.setText(translateAttribute("EQUIP",cursor.getInt(12)));
            armorText.setText(translateAttribute("EQUIP",cursor.getInt(13)));
            accessoryText.setText(translateAttribute("EQUIP",cursor.getInt(14)));

            // The portrait column holds a drawable resource name, which is resolved to a resource
            // id at run time.
            int imgResId=getResources().getIdentifier(cursor.getString(26),"drawable",getPackageName());
            charaMainAnime.fpainter.setBitmap(BitmapFactory.decodeResource(getResources(),imgResId,options));
            // An EquipInfo is built for each of the three slots. The weapon's type is kept so the
            // skill screen can receive it.
            EquipInfo equipInfo1=new EquipInfo(cursor.getInt(12), PrepareActivity_dungeon.this);
            weaponType=equipInfo1.type;
            EquipInfo equipInfo2=new EquipInfo(cursor.getInt(13), PrepareActivity_dungeon.this);
            EquipInfo equipInfo3=new EquipInfo(cursor.getInt(14), PrepareActivity_dungeon.this);

            // Reset before loadEquipInfo, which reads these labels back as numbers; a stale label
            // would be counted twice.
            hpBonusText.setText("(+0)");
            mpBonusText.setText("(+0)");
            atkBonusText.setText("(+0)");
            defBonusText.setText("(+0)");
            fireBonusText.setText("(+0)");
            waterBonusText.setText("(+0)");
            windBonusText.setText("(+0)");
            lightBonusText.setText("(+0)");
            darkBonusText.setText("(+0)");

            // Zeroed so each reload starts fresh; equipment and the pet rebuild these values
            // below.
            bonusHp=0;
            bonusMp=0;
            bonusAtk=0;
            bonusDef=0;
            bonusFire=0;
            bonusWater=0;
            bonusWind=0;
            bonusLight=0;
            bonusDark=0;

            itemHp=0;
            itemMp=0;
            itemFire=0;
            itemWater=0;
            itemWind=0;
            itemLight=0;
            itemDark=0;
            itemAtk=0;
            itemDef=0;

            skillHp=0;
            skillMp=0;
            skillAtk=0;
            skillDef=0;
            skillFire=0;
            skillWater=0;
            skillWind=0;
            skillLight=0;
            skillDark=0;

        cursor.close();

            // Equipment goes first because it sets the bonus fields outright; the pet then adds to
            // them.
            loadEquipInfo(equipInfo1);
            loadEquipInfo(equipInfo2);
            loadEquipInfo(equipInfo3);
            calculateItemInfo();
            // Fetched before calculateSkillInfo, which looks up one entry per equipped skill.
            skillStatus=CommonUtil.filterSkill(this);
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
        cursor.close();
        db.close();
    }

    /**
     * Returns column 1 of the row with the given id from the asset table named by type, or an
     * empty string when no row matches. The type is concatenated into the SQL, so it has to be a
     * table name. Each call opens and closes its own connection.
     */
    public String translateAttribute(String type, int id){
        SQLiteDatabase db_asset=DbUtil.getDbAsset("idlebrave_asset",this);

        Cursor cursor = db_asset.rawQuery("select * from "+type+" where id="+id, null);

        String toReturn="";
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            toReturn=cursor.getString(1);
            cursor.close();
            db_asset.close();
            return toReturn;
        }
        cursor.close();
        db_asset.close();
        return toReturn;
    }

    /**
     * Adds each effect of one equipment piece to the matching bonus label, using the label text as
     * the running total, and copies the new total into the bonus field. Example: label (+5) and an
     * atk effect of -8 strip to 5, giving a total of -3, label (-3) and bonusAtk -3. A later +4
     * reads -3 back and gives (+1). Unlisted effect types are ignored, and every value must parse
     * as an integer.
     */
    public void loadEquipInfo(EquipInfo equipInfo){
        for (int i=0;i<equipInfo.effectTypeArr.length;i++){
            if (equipInfo.effectTypeArr[i].equals("atk")){
                int bonusInt=Integer.parseInt(equipInfo.effectValueArr[i]);
                int totalInt=bonusInt+Integer.parseInt(atkBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
                String totalString=(totalInt<0?String.valueOf(totalInt):"+"+totalInt);
                atkBonusText.setText("("+totalString+")");
                bonusAtk=totalInt;
            }else if (equipInfo.effectTypeArr[i].equals("def")){
                int bonusInt=Integer.parseInt(equipInfo.effectValueArr[i]);
                int totalInt=bonusInt+Integer.parseInt(defBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
                String totalString=(totalInt<0?String.valueOf(totalInt):"+"+totalInt);
                defBonusText.setText("("+totalString+")");
                bonusDef=totalInt;
            }else if (equipInfo.effectTypeArr[i].equals("fire")){
                int bonusInt=Integer.parseInt(equipInfo.effectValueArr[i]);
                int totalInt=bonusInt+Integer.parseInt(fireBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
                String totalString=(totalInt<0?String.valueOf(totalInt):"+"+totalInt);
                fireBonusText.setText("("+totalString+")");
                bonusFire=totalInt;
            }else if (equipInfo.effectTypeArr[i].equals("water")){
                int bonusInt=Integer.parseInt(equipInfo.effectValueArr[i]);
                int totalInt=bonusInt+Integer.parseInt(waterBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
                String totalString=(totalInt<0?String.valueOf(totalInt):"+"+totalInt);
                waterBonusText.setText("("+totalString+")");
                bonusWater=totalInt;
            }else if (equipInfo.effectTypeArr[i].equals("wind")){
                int bonusInt=Integer.parseInt(equipInfo.effectValueArr[i]);
                int totalInt=bonusInt+Integer.parseInt(windBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
                String totalString=(totalInt<0?String.valueOf(totalInt):"+"+totalInt);
                windBonusText.setText("("+totalString+")");
                bonusWind=totalInt;
            }else if (equipInfo.effectTypeArr[i].equals("light")){
                int bonusInt=Integer.parseInt(equipInfo.effectValueArr[i]);
                int totalInt=bonusInt+Integer.parseInt(lightBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
                String totalString=(totalInt<0?String.valueOf(totalInt):"+"+totalInt);
                lightBonusText.setText("("+totalString+")");
                bonusLight=totalInt;
            }else if (equipInfo.effectTypeArr[i].equals("dark")){
                int bonusInt=Integer.parseInt(equipInfo.effectValueArr[i]);
                int totalInt=bonusInt+Integer.parseInt(darkBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
                String totalString=(totalInt<0?String.valueOf(totalInt):"+"+totalInt);
                darkBonusText.setText("("+totalString+")");
                bonusDark=totalInt;
            }else if (equipInfo.effectTypeArr[i].equals("hp")){
                int bonusInt=Integer.parseInt(equipInfo.effectValueArr[i]);
                int totalInt=bonusInt+Integer.parseInt(hpBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
                String totalString=(totalInt<0?String.valueOf(totalInt):"+"+totalInt);
                hpBonusText.setText("("+totalString+")");
                bonusHp=totalInt;
            }else if (equipInfo.effectTypeArr[i].equals("mp")){
                int bonusInt=Integer.parseInt(equipInfo.effectValueArr[i]);
                int totalInt=bonusInt+Integer.parseInt(mpBonusText.getText().toString().replace("(","").replace("+","").replace(")",""));
                String totalString=(totalInt<0?String.valueOf(totalInt):"+"+totalInt);
                mpBonusText.setText("("+totalString+")");
                bonusMp=totalInt;
            }
        }
    }

    /**
     * Sums the effects of every backpack row with available=1 and a nonzero item id into the item
     * fields; column 1 holds the item id. It only adds, so callers must zero the fields first, as
     * loadAttribute does. Item totals never appear on the bonus labels and enter the calculator
     * with their own weights.
     */
    public void calculateItemInfo(){
        SQLiteDatabase db=DbUtil.getDb("idlebrave",this);
        SQLiteDatabase db_asset=DbUtil.getDbAsset("idlebrave_asset",this);
        Cursor cursor = db.rawQuery("select * from BACKPACK where available=1 and itemid!=0", null);

        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            // Visits each row once; moveToNext at the end of the loop body advances the cursor.
            for (int i=0;i<cursor.getCount();i++){
                int itemId=cursor.getInt(1);
                ItemInfo itemInfo=new ItemInfo(itemId,PrepareActivity_dungeon.this);
                for (int j=0;j<itemInfo.effectTypeArr.length;j++){
                    if (itemInfo.effectTypeArr[j].equals("hp")){
                        int htemp=Integer.parseInt(itemInfo.effectValueArr[j]);
                        itemHp=itemHp+htemp;
                    }else if (itemInfo.effectTypeArr[j].equals("mp")){
                        int htemp=Integer.parseInt(itemInfo.effectValueArr[j]);
                        itemMp=itemMp+htemp;
                    }else if (itemInfo.effectTypeArr[j].equals("fire")){
                        int htemp=Integer.parseInt(itemInfo.effectValueArr[j]);
                        itemFire=itemFire+htemp;
                    }else if (itemInfo.effectTypeArr[j].equals("water")){
                        int htemp=Integer.parseInt(itemInfo.effectValueArr[j]);
                        itemWater=itemWater+htemp;
                    }else if (itemInfo.effectTypeArr[j].equals("wind")){
                        int htemp=Integer.parseInt(itemInfo.effectValueArr[j]);
                        itemWind=itemWind+htemp;
                    }else if (itemInfo.effectTypeArr[j].equals("light")){
                        int htemp=Integer.parseInt(itemInfo.effectValueArr[j]);
                        itemLight=itemLight+htemp;
                    }else if (itemInfo.effectTypeArr[j].equals("dark")){
                        int htemp=Integer.parseInt(itemInfo.effectValueArr[j]);
                        itemDark=itemDark+htemp;
                    }else if (itemInfo.effectTypeArr[j].equals("atk")){
                        int htemp=Integer.parseInt(itemInfo.effectValueArr[j]);
                        itemAtk=itemAtk+htemp;
                    }else if (itemInfo.effectTypeArr[j].equals("def")){
                        int htemp=Integer.parseInt(itemInfo.effectValueArr[j]);
                        itemDef=itemDef+htemp;
                    }
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        db_asset.close();

    }

    /**
     * Uses only the first PET_STATUS row marked equipped. Each effect is scaled by one plus a
     * tenth of the pet level and added to both the pet field and the bonus field, so it reaches
     * the calculator but not the labels. Example: a value of 10 at level 5 adds 10*1.5 = 15. Int
     * fields are truncated on each addition, while attack and defence keep fractions in their
     * double bonus fields.
     */
    public void calculatePetInfo(){
        SQLiteDatabase db= DbUtil.getDb("idlebrave",this);
        SQLiteDatabase db_asset=DbUtil.getDbAsset("idlebrave_asset",this);
        Cursor cursor = db.rawQuery("select * from PET_STATUS where equiped=1 ", null);

        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            // Column 0 is the pet id and column 1 its level.
            int petId=cursor.getInt(0);
            int petLevel=cursor.getInt(1);
            PetInfo petInfo=new PetInfo(petId,PrepareActivity_dungeon.this);
            for (int j=0;j<petInfo.effectTypeArr.length;j++){
                if (petInfo.effectTypeArr[j].equals("hp")){
                    int htemp=Integer.parseInt(petInfo.effectValueArr[j]);
                    petHp=(int)(petHp+htemp*(1+(double)petLevel/10));
                    bonusHp=(int)(bonusHp+htemp*(1+(double)petLevel/10));
                }else if (petInfo.effectTypeArr[j].equals("mp")){
                    int htemp=Integer.parseInt(petInfo.effectValueArr[j]);
                    petMp=(int)(petMp+htemp*(1+(double)petLevel/10));
                    bonusMp=(int)(bonusMp+htemp*(1+(double)petLevel/10));
                }else if (petInfo.effectTypeArr[j].equals("fire")){
                    int htemp=Integer.parseInt(petInfo.effectValueArr[j]);
                    petFire=(int)(petFire+htemp*(1+(double)petLevel/10));
                    bonusFire=(int)(bonusFire+htemp*(1+(double)petLevel/10));
                }else if (petInfo.effectTypeArr[j].equals("water")){
                    int htemp=Integer.parseInt(petInfo.effectValueArr[j]);
                    petWater=(int)(petWater+htemp*(1+(double)petLevel/10));
                    bonusWater=(int)(bonusWater+htemp*(1+(double)petLevel/10));
                }else if (petInfo.effectTypeArr[j].equals("wind")){
                    int htemp=Integer.parseInt(petInfo.effectValueArr[j]);
                    petWind=(int)(petWind+htemp*(1+(double)petLevel/10));
                    bonusWind=(int)(bonusWind+htemp*(1+(double)petLevel/10));
                }else if (petInfo.effectTypeArr[j].equals("light")){
                    int htemp=Integer.parseInt(petInfo.effectValueArr[j]);
                    petLight=(int)(petLight+htemp*(1+(double)petLevel/10));
                    bonusLight=(int)(bonusLight+htemp*(1+(double)petLevel/10));
                }else if (petInfo.effectTypeArr[j].equals("dark")){
                    int htemp=Integer.parseInt(petInfo.effectValueArr[j]);
                    petDark=(int)(petDark+htemp*(1+(double)petLevel/10));
                    bonusDark=(int)(bonusDark+htemp*(1+(double)petLevel/10));
                }else if (petInfo.effectTypeArr[j].equals("atk")){
                    int htemp=Integer.parseInt(petInfo.effectValueArr[j]);
                    petAtk=(int)(petAtk+htemp*(1+(double)petLevel/10));
                    bonusAtk=bonusAtk+htemp*(1+(double)petLevel/10);
                }else if (petInfo.effectTypeArr[j].equals("def")){
                    int htemp=Integer.parseInt(petInfo.effectValueArr[j]);
                    petDef=(int)(petDef+htemp*(1+(double)petLevel/10));
                    bonusDef=bonusDef+htemp*(1+(double)petLevel/10);
                }
            }
        }

        cursor.close();
        db.close();
        db_asset.close();

    }

    /**
     * Sums the effects of equipped skills, ordered by id, into the skill fields, skipping any
     * skill whose skillStatus entry is nonzero. Row i is paired with skillStatus[i], so the array
     * must have at least as many entries as there are equipped rows, in the same order.
     */
    public void calculateSkillInfo(){ //計算技能
        SQLiteDatabase db=DbUtil.getDb("idlebrave",this);
        SQLiteDatabase db_asset=DbUtil.getDbAsset("idlebrave_asset",this);
        Cursor cursor = db.rawQuery("select * from SKILL where equiped=1 order by id", null);

        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            for (int i=0;i<cursor.getCount();i++){
                // Stage values 1, 11 and 111 map to 1, 1.75 and 2.5; any other value is used
                // directly as the multiplier. Example: stage 11 with an hp value of 8 adds
                // (int)14.0 = 14.
                double stageBonus; //技能階數加成
                int skillStage=cursor.getInt(1);
                if (skillStage==1){
                    stageBonus=1;
                }else if (skillStage==11){
                    stageBonus=1.75;
                }else if (skillStage==111){
                    stageBonus=2.5;
                }else{
                    stageBonus=skillStage;
                }

                if (skillStatus[i]==0){ //沒有狀態異常
                    int skillId=cursor.getInt(0);
                    SkillInfo skillInfo=new SkillInfo(skillId, PrepareActivity_dungeon.this);
                    for (int j=0;j<skillInfo.effectTypeArr.length;j++){
                        if (skillInfo.effectTypeArr[j].equals("hp")){
                            int htemp=Integer.parseInt(skillInfo.effectValueArr[j]);
                            skillHp=(int)(skillHp+htemp*stageBonus);
                        }else if (skillInfo.effectTypeArr[j].equals("mp")){
                            int htemp=Integer.parseInt(skillInfo.effectValueArr[j]);
                            skillMp=(int)(skillMp+htemp*stageBonus);
                        }else if (skillInfo.effectTypeArr[j].equals("fire")){
                            int htemp=Integer.parseInt(skillInfo.effectValueArr[j]);
                            skillFire=(int)(skillFire+htemp*stageBonus);
                        }else if (skillInfo.effectTypeArr[j].equals("water")){
                            int htemp=Integer.parseInt(skillInfo.effectValueArr[j]);
                            skillWater=(int)(skillWater+htemp*stageBonus);
                        }else if (skillInfo.effectTypeArr[j].equals("wind")){
                            int htemp=Integer.parseInt(skillInfo.effectValueArr[j]);
                            skillWind=(int)(skillWind+htemp*stageBonus);
                        }else if (skillInfo.effectTypeArr[j].equals("light")){
                            int htemp=Integer.parseInt(skillInfo.effectValueArr[j]);
                            skillLight=(int)(skillLight+htemp*stageBonus);
                        }else if (skillInfo.effectTypeArr[j].equals("dark")){
                            int htemp=Integer.parseInt(skillInfo.effectValueArr[j]);
                            skillDark=(int)(skillDark+htemp*stageBonus);
                        }else if (skillInfo.effectTypeArr[j].equals("atk")){
                            int htemp=Integer.parseInt(skillInfo.effectValueArr[j]);
                            skillAtk=(int)(skillAtk+htemp*stageBonus);
                        }else if (skillInfo.effectTypeArr[j].equals("def")){
                            int htemp=Integer.parseInt(skillInfo.effectValueArr[j]);
                            skillDef=(int)(skillDef+htemp*stageBonus);
                        }
                    }
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        db_asset.close();

    }

    /**
     * Releases the previous click player, plays a new one when sound is on, then handles the
     * button by id. Every button except start and the time buttons at their limits hides the
     * result area.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onClick(final View view) {
        if (buttonMp!=null){
            buttonMp.release();
        }
        if (sndOn){
            buttonMp= MediaPlayer.create(PrepareActivity_dungeon.this, R.raw.pressbt);
            buttonMp.start();
        }
        // Confirm reloads stats so changes made on child screens count. It then shows a progress
        // dialog and runs AdventureCalculator on a new thread. The Handler is created here on the
        // UI thread, so its results are handled there.
        if (view.getId()==R.id.confirmpreparebt){
            // 載入玩家最新屬性
            loadAttribute();

            final ProgressDialog myDialog = new ProgressDialog(PrepareActivity_dungeon.this);
            myDialog.setTitle("處理中");
            myDialog.setMessage("計算地圖完成率與失敗率...");
            myDialog.setCancelable(true);
            myDialog.show();

            // Joint raids show the rounded total completion as an estimated damage and hide the
            // previous-completion fields. Other runs show the total with up to two decimals.
            Handler handler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    if (dayNight==3){ //聯合討伐
                        completeEdit.setText(""+Math.round(Double.parseDouble(msg.getData().getString("complete"))));
                        findViewById(R.id.prevcompleteedit).setVisibility(View.GONE);
                        findViewById(R.id.textView4).setVisibility(View.GONE);
                        findViewById(R.id.textView19).setVisibility(View.GONE);
                        TextView tempText=findViewById(R.id.textView9);
                        tempText.setText("估計傷害值：");
                    } else{
                        completeEdit.setText(new DecimalFormat("#.##").format(Double.parseDouble(msg.getData().getString("complete"))));
                    }
                    prevCompleteEdit.setText(msg.getData().getString("prevComplete")+"%");
                    failEdit.setText(msg.getData().getString("fail"));
                    successToInsert=msg.getData().getDouble("baseSuccess");

                    // success is the probability of surviving the whole run, so one minus it,
                    // times 100, gives the failure percent. Example: 0.8864 becomes 11.36.
                    // Locale.US keeps a dot as the decimal mark so parseDouble below can read the
                    // string back.
                    String successToShow=new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format((1-Double.parseDouble(msg.getData().getString("success")))*100);

                    System.out.println("handler:");
                    System.out.println("baseSuccess="+msg.getData().getDouble("baseSuccess"));
                    System.out.println("success="+msg.getData().getString("success"));

                    //如果失敗率四捨五入至第二位小數為0%，則將成功率設定為100%
                    if (Double.parseDouble(successToShow)==0){
                        successToInsert=100.0;
                    }
                    failEdit.setText(successToShow);
                    myDialog.dismiss();
                    findViewById(R.id.outputll).setVisibility(View.VISIBLE);

                    // Night runs hide the completion row.
                    if (dayNight==2){
                        findViewById(R.id.completell).setVisibility(View.GONE);
                    }
                    if (firstTime){
                        AlertDialog alertDialog = new AlertDialog.Builder(PrepareActivity_dungeon.this).create();
                        alertDialog.setMessage("點選「出發」按鈕開始探險，可離開遊戲，待探險結束後手機將發出通知\n\n若探險期間手機關機，則探險失敗，報酬計算至關機時間為止");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        firstTime=false;
                    }
                    // The worker sets canHire before posting this message, so it holds this run's
                    // value.
                    if (!canHire){
                        AlertDialog alertDialog = new AlertDialog.Builder(PrepareActivity_dungeon.this).create();
                        alertDialog.setMessage("目前現金不足以雇用傭兵，將不計算傭兵的數值影響");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        firstTime=false;
                    }
                }
            };

            // While it runs, the worker reads setTimeEdit and the shared stat fields.
            AdventureCalculator adventureCalculator=new AdventureCalculator(stage,PrepareActivity_dungeon.this,handler);
            new Thread(adventureCalculator).start();

        }else if (view.getId()==R.id.startbt){

            // Records the adventure and ends the screen; the duration is read from setTimeEdit at
            // this moment.
            setAlarm();

        }else if (view.getId()==R.id.backpackbt){

            // Each child screen hides the old result, and onActivityResult reloads the stats when
            // it returns.
            findViewById(R.id.outputll).setVisibility(View.GONE);
            startActivityForResult(new Intent(this, BackpackActivity.class), 1);

        }else if (view.getId()==R.id.addtimebt){

            // Adds 10 only while the duration is below 480 minutes: 470 becomes 480, and 480
            // stays.
            if (Integer.parseInt(setTimeEdit.getText().toString())<8*60){
                setTimeEdit.setText(""+
                        (Integer.parseInt(setTimeEdit.getText().toString())+10));
                findViewById(R.id.outputll).setVisibility(View.GONE);
            }

        }else if (view.getId()==R.id.minustimebt){

            // Subtracts 10 only while the duration is above 10: 20 becomes 10, and 10 stays.
            if (Integer.parseInt(setTimeEdit.getText().toString())>10){
                setTimeEdit.setText(""+
                        (Integer.parseInt(setTimeEdit.getText().toString())-10));
                findViewById(R.id.outputll).setVisibility(View.GONE);
            }

        }else if (view.getId()==R.id.addtimebt60){

            // Adds 60 while below 430, and otherwise sets 480: 400 becomes 460, while 420 and 430
            // both become 480.
            if (Integer.parseInt(setTimeEdit.getText().toString())<8*60-50){
                setTimeEdit.setText(""+
                        (Integer.parseInt(setTimeEdit.getText().toString())+60));
                findViewById(R.id.outputll).setVisibility(View.GONE);
            }else{
                setTimeEdit.setText("480");
                findViewById(R.id.outputll).setVisibility(View.GONE);
            }

        }else if (view.getId()==R.id.minustimebt60){

            // Subtracts 60 while above 60, and otherwise sets 10: 130 becomes 70, and 60 becomes
            // 10.
            if (Integer.parseInt(setTimeEdit.getText().toString())>60){
                setTimeEdit.setText(""+
                        (Integer.parseInt(setTimeEdit.getText().toString())-60));
                findViewById(R.id.outputll).setVisibility(View.GONE);
            }else{
                setTimeEdit.setText("10");
                findViewById(R.id.outputll).setVisibility(View.GONE);
            }

        }else if (view.getId()==R.id.equipbt){

            findViewById(R.id.outputll).setVisibility(View.GONE);
            startActivityForResult(new Intent(this, ChangeEquipActivity.class), 1);

        }else if (view.getId()==R.id.teambt){

            findViewById(R.id.outputll).setVisibility(View.GONE);
            startActivityForResult(new Intent(this, MemberActivity.class), 1);

        }else if (view.getId()==R.id.skillbt){

            findViewById(R.id.outputll).setVisibility(View.GONE);
            Intent intent1=new Intent(this, ChangeSkillActivity.class);
            Bundle extras=new Bundle();
            // The skill screen receives total MP (base, equipment and pet bonus, items) and the
            // weapon type.
            extras.putInt("totalMp",baseMp+bonusMp+itemMp);
            extras.putString("weaponType",weaponType);
            intent1.putExtras(extras);
            startActivityForResult(intent1, 1);

        }

    }

    /**
     * Stops the animation thread before finishing so it stops drawing on a closing view.
     */
    @Override
    public void onBackPressed(){
        charaMainAnime.thread.setRunning(false);
        finish();
    }

    /**
     * Stops the animation thread again and releases the click player.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        charaMainAnime.thread.setRunning(false);
        if (buttonMp!=null){
            buttonMp.release();
            buttonMp=null;
        }
    }

    /**
     * Reloads for every request and result code, including a cancelled child screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        loadAttribute(); //回傳後重新載入玩家屬性
    }

    /**
     * Writes an ADVENTURE_MAIN row with the start time and one phase per five minutes, links a
     * DUNGEON_MISSION row to it, schedules a broadcast to AlarmReceiver and finishes with
     * RESULT_OK. The alarm fires five CommonUtil.TIMEUNIT after the start time.
     */
    public void setAlarm(){

        int timeMinute=Integer.parseInt(setTimeEdit.getText().toString());
        final long timeStart=Calendar.getInstance().getTimeInMillis(); //現在時間
        SQLiteDatabase db=DbUtil.getDb("idlebrave",this);

        System.out.println("寫入ADV_MAIN成功率="+successToInsert);

        // The suffix separates night (_n) and joint-raid (_c) runs from day runs in the map
        // column. Example: stage 101 at night is stored as 101_n.
        String mapIdForAdv="";
        if (dayNight==2){
            mapIdForAdv="_n";
        }else if (dayNight==3){
            mapIdForAdv="_c";
        }
        // totalphase uses integer division: 90 minutes gives 18 phases, and 93 gives 18 as well.
        db.execSQL("insert into ADVENTURE_MAIN (map,startdate,totalphase,completephase,isend,received,successrate) values " +
                "('"+stage+mapIdForAdv+"',"+timeStart+","+timeMinute/5+",0,0,0,"+100.0+")"); //每5分鐘一階段

        // The highest id is the row just inserted, and it becomes the mission's mainid.
        Cursor cursor2 = db.rawQuery("select id from ADVENTURE_MAIN order by id desc limit 1", null);

        if(cursor2.getCount()!=0){
            cursor2.moveToFirst();
            System.out.println("insert into DUNGEON_MISSION (mainid,dungeonid,dungeonname,expunit,goldunit,country) values " +
                    "("+cursor2.getInt(0)+","+dungeonId+",'"+stageName+"',"+expUnit+","+goldUnit+","+country+")");
            // This insert binds its values as parameters, so a stage name with quotes is stored as
            // it is.
            db.execSQL("insert into DUNGEON_MISSION (mainid,dungeonid,dungeonname,expunit,goldunit,country) values (?,?,?,?,?,?)",
                    new Object[]{cursor2.getInt(0),dungeonId,stageName,expUnit,goldUnit,country}); //設定至DUNGEON_MISSION資料表
        }
        cursor2.close();

        db.close();

        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so a new alarm replaces one still pending from this screen.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 123636203,
                new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am;
        am = (AlarmManager)getSystemService(ALARM_SERVICE);

        System.out.println("(Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT+")");
        // From API 21 setAlarmClock fires even in idle modes. On 19 and 20 setExact is used,
        // because plain set may be deferred there. Older versions use set, which is exact on them.
        if (Build.VERSION.SDK_INT >= 21) {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(timeStart+CommonUtil.TIMEUNIT*5,null),
                    pendingIntent);
        } else if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, timeStart+CommonUtil.TIMEUNIT*5, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, timeStart+CommonUtil.TIMEUNIT*5, pendingIntent);
        }

        // RESULT_OK tells the calling screen that the adventure has started.
        setResult(Activity.RESULT_OK);
        charaMainAnime.thread.setRunning(false);

        try {

            Handler handler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };

        } catch (Exception e){
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Computes per-phase completion and success for a stage and posts the totals to the given
     * handler. It reads and writes outer-activity fields, including hireGold, stage, canHire, the
     * machine values, bonusAtk and bonusDef. Because bonusAtk and bonusDef grow during a run, the
     * stats must be reloaded before each run, as the confirm button does.
     */
    class AdventureCalculator implements Runnable {

        int stageId;
        PrepareActivity_dungeon master;
        Handler handler;

        public AdventureCalculator(int stageId, PrepareActivity_dungeon master,Handler handler) {
            this.stageId = stageId;
            this.master = master;
            this.handler=handler;
        }

        /**
         * Reads the previous completion, takes base rates from STAGE_SUB or the intent, then
         * applies job, farm, level gap, helpers, elements, stats and sister level. It caps success
         * at 100 and compounds over phases. Any exception is printed and no message is sent, so
         * the progress dialog stays until the user cancels it.
         */
        @Override
        public void run() {
            double complete=0;

            try{

                // Reset because the helper fees below are added with +=.
                hireGold=0;
                int timeMinute=Integer.parseInt(setTimeEdit.getText().toString());

                stage=master.stage;
                SQLiteDatabase db=DbUtil.getDb("idlebrave",master);

                // 取得地圖目前完成率
                System.out.println("select * from MAP_STATUS where mapid="+stageId);
                // Column 2 is the stored completion. A missing row is created with 0, which also
                // ends the first-time state that onCreate checks.
                Cursor cursor=db.rawQuery("select * from MAP_STATUS where mapid="+stageId, null);
                double prevComplete=0;

                if (cursor.getCount()!=0){
                    cursor.moveToFirst();
                    prevComplete=cursor.getDouble(2);
                    System.out.println("有紀錄 取目前完成率="+cursor.getDouble(2));
                }else{
                    db.execSQL("insert into MAP_STATUS (mapid,complete) values ("+stageId+",0)");
                    System.out.println("無紀錄 新增");
                }
                cursor.close();

                // 開始計算該地圖的單位時間完成率與失敗率
                double successRate=0;

                SQLiteDatabase db_asset=DbUtil.getDbAsset("idlebrave_asset",master);
                int level=0;
                int nature=0;

                // A joint raid takes its rates, level and nature from the launching intent instead
                // of STAGE_SUB.
                if (dayNight==3){ //如果是聯合討伐
                    complete=extras.getDouble("completeunit"); //直接帶入
                    level=extras.getInt("level");
                    successRate=extras.getDouble("successunit");
                    nature=extras.getInt("nature");
                    System.out.println("(聯合) "+complete+" "+level+" "+successRate+" "+nature);
                }else{
                    cursor=db_asset.rawQuery("select * from STAGE_SUB where id="+stageId, null);

                    if(cursor.getCount()!=0){
                        cursor.moveToFirst();
                        complete=cursor.getDouble(7); // 完成率單位
                        level=cursor.getInt(4); // 怪物等級
                        successRate=cursor.getDouble(13); // 地圖日間成功率
                        nature=cursor.getInt(3); // 地圖屬性

                        if (dayNight==2){
                            successRate=successRate*0.965; //夜間成功率降低3.5%
                        }
                    }else{
                        // Unknown stage: success 100, level 1, and completion stays 0.
                        successRate=100;
                        level=1;
                    }
                    cursor.close();
                }
                System.out.println("單位時間成功率="+successRate);
                System.out.println("單位時間完成率="+complete);

                if (charaJob==3 || charaJob==13){ //法師
                    complete=complete*1.03; //完成率 +3%
                }
                if (charaJob==4 || charaJob==14){ //祭司
                    successRate=successRate*1.01; //成功率 +1%
                }
                System.out.println("單位時間成功率(+祭司)="+successRate);
                System.out.println("單位時間完成率(+法師)="+complete);

                //計算養殖場對每次探險的加成 (牛提升完成率/豬降低失敗率)
                cursor=db.rawQuery("select * from FARM_STATUS order by id", null);
                if (cursor.getCount()!=0){
                    cursor.moveToFirst();
                    for (int i=0;i<cursor.getCount();i++){
                        if (cursor.getInt(1)==1){ //如果目前選中狀態
                            String petType=cursor.getString(2); //豬 (pig) /牛 (cow)
                            int petLevel=cursor.getInt(3);
                            double healthDegree=cursor.getDouble(5);

                            System.out.print("牧場健康度:"+healthDegree);
                            double totalOdds=0;
                            switch (petLevel){
                                case 1:
                                    totalOdds=1+healthDegree*0.05;
                                    break;
                                case 2:
                                    totalOdds=1+healthDegree*0.07;
                                    break;
                                case 3:
                                    totalOdds=1+healthDegree*0.09;
                                    break;
                                case 4:
                                    totalOdds=1+healthDegree*0.11;
                                    break;
                                case 5:
                                    totalOdds=1+healthDegree*0.13;
                                    break;
                                case 6:
                                    totalOdds=1+healthDegree*0.15;
                                    break;
                            }
                            System.out.println("牧場係數:"+totalOdds);

                            if (petType.equals("cow")){ //牛
                                complete=complete*totalOdds;
                            }else if (petType.equals("pig")){ //豬
                                successRate=100-(100-successRate)*(2-totalOdds);
                            }

                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                System.out.println("單位時間成功率(含牧場)="+successRate);
                System.out.println("單位時間完成率(+牧場)="+complete);

                //依玩家等級與地圖等級的差距調整成功率
                cursor=db.rawQuery("select lv from ATTRIBUTE", null);
                int playerLevel = 1;
                if (cursor.getCount()!=0) {
                    cursor.moveToFirst();
                    playerLevel = cursor.getInt(0);
                    // Each level of difference moves success by 0.05 in either direction: player
                    // 30 against map 20 adds 0.5, and player 15 against map 20 subtracts 0.25.
                    successRate=successRate+(playerLevel-level)*0.05;
                }
                cursor.close();

                //如果本地傭兵等階高於地圖等級，增加成功率
                //如果本地傭兵等階高於玩家等級，增加成功率
                cursor=db.rawQuery("select level from HELPER where hired=1", null);
                double sameHelperBonus=0;
                if (cursor.getCount()!=0){
                    cursor.moveToFirst();
                    int helperLevel=cursor.getInt(0);
                    // Example: helper 35, player 30 and map 20 give 0.3+0.25+0.75 = 1.3.
                    sameHelperBonus=0.3; //成功率額外加成
                    if (helperLevel>playerLevel){
                        sameHelperBonus=sameHelperBonus+(helperLevel-playerLevel)*0.05;
                    }
                    if (helperLevel>level){
                        sameHelperBonus=sameHelperBonus+(helperLevel-level)*0.05;
                    }
                }
                cursor.close();
                // Fee tiers by player level: a player at level 30 pays 2000. The online helper
                // fees below are half of these.
                if (sameHelperBonus!=0){
                    if (playerLevel<=10){
                        hireGold += 500;
                    } else if (playerLevel<=20){
                        hireGold += 1000;
                    } else if (playerLevel<=30){
                        hireGold += 2000;
                    } else if (playerLevel<=40){
                        hireGold += 4500;
                    }  else if (playerLevel<=50){
                        hireGold += 9000;
                    } else if (playerLevel<=60){
                        hireGold += 15000;
                    } else{
                        hireGold += 30000;
                    }
                }

                //如果線上傭兵等階高於地圖等級，增加成功率
                //如果線上傭兵等階高於玩家等級，增加成功率
                cursor=db.rawQuery("select level from ONLINE_HELPER where hired=1", null);
                double onlineBonus=0;
                if (cursor.getCount()!=0){
                    cursor.moveToFirst();
                    int onlineHelperLevel=cursor.getInt(0);
                    onlineBonus=0.5; //成功率額外加成
                    if (onlineHelperLevel>playerLevel){
                        onlineBonus=onlineBonus+(onlineHelperLevel-playerLevel)*0.05;
                    }
                    if (onlineHelperLevel>level){
                        onlineBonus=onlineBonus+(onlineHelperLevel-level)*0.05;
                    }
                }
                cursor.close();
                if (onlineBonus!=0){
                    if (playerLevel<=10){
                        hireGold += 250;
                    } else if (playerLevel<=20){
                        hireGold += 500;
                    } else if (playerLevel<=30){
                        hireGold += 1000;
                    } else if (playerLevel<=40){
                        hireGold += 2250;
                    }  else if (playerLevel<=50){
                        hireGold += 4500;
                    } else if (playerLevel<=60){
                        hireGold += 7500;
                    } else{
                        hireGold += 15000;
                    }
                }

                // Both helper bonuses apply only if gold covers their combined fee. With no helper
                // hired, hireGold stays 0 and canHire is true.
                if (gold>=hireGold){
                    canHire=true;
                    successRate=successRate+sameHelperBonus;
                    System.out.println("單位時間成功率(+本地傭兵)="+successRate);
                    successRate=successRate+onlineBonus;
                    System.out.println("單位時間成功率(+外地傭兵)="+successRate);
                }else{
                    canHire=false;
                }

                // Reads rows with ids 12, 13 and 14; column 1 holds the stored value that is
                // scaled.
                cursor=db.rawQuery("select * from OTHER_ATTRIBUTE where id in (12,13,14)", null);
                if (cursor.getCount()!=0){
                    cursor.moveToFirst();
                    for (int i=0; i<cursor.getCount(); i++){
                        if (cursor.getInt(0)==12){ //機體屬性
                            robotNature=cursor.getInt(1)*15;
                        }else if (cursor.getInt(0)==13){ //機體攻擊
                            robotAtk=cursor.getInt(1)*10;
                        }else if (cursor.getInt(0)==14){ //機體防禦
                            robotDef=cursor.getInt(1)*10;
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();

                System.out.println("機體數值:"+robotNature+"/"+robotAtk+"/"+robotDef);

                // Map nature picks one element for attack and another for defence. Nature 1 uses
                // water and fire, 2 wind and water, 3 fire and wind, 4 dark and light, and 5 light
                // and dark; any other nature adds nothing. Base plus bonus counts 0.2, and skill,
                // item and machine nature each count 0.1.
                switch(nature){ //地圖屬性
                    case 1:
                        bonusAtk=bonusAtk+((baseWater+bonusWater)*0.2+skillWater*0.1+itemWater*0.1+robotNature*0.1);
                        break;
                    case 2:
                        bonusAtk=bonusAtk+((baseWind+bonusWind)*0.2+skillWind*0.1+itemWind*0.1+robotNature*0.1);
                        break;
                    case 3:
                        bonusAtk=bonusAtk+((baseFire+bonusFire)*0.2+skillFire*0.1+itemFire*0.1+robotNature*0.1);
                        break;
                    case 4:
                        bonusAtk=bonusAtk+((baseDark+bonusDark)*0.2+skillDark*0.1+itemDark*0.1+robotNature*0.1);
                        break;
                    case 5:
                        bonusAtk=bonusAtk+((baseLight+bonusLight)*0.2+skillLight*0.1+itemLight*0.1+robotNature*0.1);
                        break;
                }
                switch(nature){
                    case 1:
                        bonusDef=bonusDef+((baseFire+bonusFire)*0.2+skillFire*0.1+itemFire*0.1+robotNature*0.1);
                        break;
                    case 2:
                        bonusDef=bonusDef+((baseWater+bonusWater)*0.2+skillWater*0.1+itemWater*0.1+robotNature*0.1);
                        break;
                    case 3:
                        bonusDef=bonusDef+((baseWind+bonusWind)*0.2+skillWind*0.1+itemWind*0.1+robotNature*0.1);
                        break;
                    case 4:
                        bonusDef=bonusDef+((baseLight+bonusLight)*0.2+skillLight*0.1+itemLight*0.1+robotNature*0.1);
                        break;
                    case 5:
                        bonusDef=bonusDef+((baseDark+bonusDark)*0.2+skillDark*0.1+itemDark*0.1+robotNature*0.1);
                        break;
                }

                // Weights for skill, item and machine attack and defence. HP then adds a rounded
                // defence term: base plus bonus 0.05, items 0.04, skills 0.03. Example: 200 HP
                // with no extras adds 10.
                bonusAtk=bonusAtk+skillAtk*0.3;
                bonusDef=bonusDef+skillDef*0.5;
                bonusAtk=bonusAtk+itemAtk*0.15;
                bonusDef=bonusDef+itemDef*0.25;
                bonusAtk=bonusAtk+robotAtk*0.3;
                bonusDef=bonusDef+robotDef*0.4;
                bonusDef=bonusDef+Math.round((baseHp+bonusHp)*0.05+itemHp*0.04+skillHp*0.03);
                // Attack raises completion, while defence and attack both raise success, scaled by
                // the CommonUtil constants.
                complete=complete+(baseAtk+bonusAtk)*CommonUtil.PLAYERATKBONUS;
                successRate=(successRate)+((baseDef+bonusDef)*CommonUtil.PLAYERDEFBONUS_SUCCESS+(baseAtk+bonusAtk)*CommonUtil.PLAYERATKBONUS_SUCCESS);

                System.out.println("單位時間完成率(+攻擊力"+(baseAtk+bonusAtk)+")="+complete);
                System.out.println("單位時間成功率(+攻擊力"+(baseAtk+bonusAtk)+"&防禦力"+(baseDef+bonusDef)+")="+successRate);

                cursor=db.rawQuery("select nowlv from SISTER_STATUS", null);
                if (cursor.getCount()!=0) {
                    cursor.moveToFirst();
                    int sisterLv = cursor.getInt(0);
                    if (sisterLv>0){ //如果開始摸頭
                        // Level 3 adds 0.1+0.4 = 0.5 to both completion and success.
                        complete=complete+(0.1+(sisterLv-1)*0.2);
                        successRate=successRate+(0.1+(sisterLv-1)*0.2);
                    }
                }
                cursor.close();

                // Capped after every bonus, so the per-phase factor in the loop below never
                // exceeds 1.
                if (successRate>100){
                    successRate=100;
                }
                System.out.println("單位時間完成率(+摸頭)="+complete);
                System.out.println("單位時間成功率(+摸頭)="+successRate);

                //計算總地圖完成率
                double totalSuccess=1;
                double totalComplete=0;

                // One phase per five minutes, truncated. Example: 60 minutes gives 12 phases,
                // completion 12 times the unit, and success (rate/100) to the 12th power, so a
                // rate of 99 gives about 0.8864.
                for (int i=0; i<timeMinute/5; i++){
                    totalComplete=totalComplete+complete;
                    totalSuccess=totalSuccess*(successRate/100);
                }

                System.out.println("總時間成功率(%)="+totalSuccess);

                // Delays the reply by one second, so the progress dialog stays up at least that
                // long.
                Thread.sleep(1000);
                Message msg=new Message();
                Bundle data=new Bundle();

                // Strings carry up to four decimals. complete and success use Locale.US because
                // the handler parses them with parseDouble. baseSuccess is the capped per-phase
                // rate, sent as a double.
                data.putString("prevComplete",""+new DecimalFormat("#.####").format(prevComplete));
                data.putString("complete",""+new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(totalComplete));
                data.putDouble("baseSuccess",successRate);
                data.putString("success",""+new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(totalSuccess));

                msg.setData(data);
                handler.sendMessage(msg);
                db.close();
                db_asset.close();

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
