/*
 * Shows the outcome of one adventure, identified by an ADVENTURE_MAIN id passed in the intent, and
 * lets the player claim or cancel it. loadRecord reads the local game database to list defeated
 * monsters and collected materials, sums their exp and gold, and builds a per-phase completion
 * rate from job, farm, attack and sister-level bonuses. It then picks one of four layouts from the
 * stored map string: cross mission, dungeon, boss, or a normal stage. Each layout registers its
 * own reward and cancel listeners. Those listeners read fields that loadRecord left behind, so
 * loadRecord must run before any click. Claiming writes exp through updateLv, which opens a chain
 * of dialogs (level-up, backpack, pet or extra reward, then rare item); the cross, dungeon and
 * boss layouts also post a result to a server from a worker thread, and the reply returns through
 * a Handler.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AdventureRecordActivity extends Activity {
    /**
     * Row id in ADVENTURE_MAIN for the adventure on screen; the record, mission and status queries
     * below are filtered by it.
     */
    int adventureMainId;

    Button getRewardBt;
    Button chapterBt;
    Button redoBt;
    Button mapBt;
    Button cancelBt;
    /**
     * Message area that each branch hides once the adventure has ended, been cancelled or been
     * claimed.
     */
    TextView msgText;
    LinearLayout battleRecordLL;
    LinearLayout collectRecordLL;
    LinearLayout rewardLL;

    /**
     * Copied from the isend and received columns by loadRecord; together they decide the final
     * state of the reward and cancel buttons at the end of loadRecord.
     */
    int isEnd;
    int received;
    /**
     * Raw map column: a "_c" suffix marks a cross mission, "9901" a dungeon, "9902" a boss
     * mission, and anything else is a numeric stage id, optionally with "_n", which doubles exp
     * and enables the pet roll.
     */
    String mapStr;
    /**
     * Number of completed phases; every per-phase value (stage exp and gold, completeUnit, farm
     * clean regain) is multiplied by it.
     */
    int totalPhase;
    /**
     * Completion gained per phase after all bonuses; totalPhase times this is the damage reported
     * for cross and boss missions and the percentage added to a normal stage's map progress.
     */
    double completeUnit;
    /**
     * Stage unlock and bonus values loaded from STAGE_SUB; the normal-stage reward click sets each
     * one to 0 unless its threshold was crossed, so alertOtherReward lists only the rewards
     * actually earned.
     */
    int openShop;
    int bonus50;
    int bonus100;

    /**
     * Numeric stage id, set only in the normal-stage branch; checkPet and alertRareItem use it,
     * and it stays 0 for the other layouts.
     */
    int map;
    int chapter;
    /**
     * Stage name from STAGE_SUB, in the form "chapter-stage", passed back to PrepareActivity by
     * the redo button.
     */
    String recordStageName;

    /**
     * Exp from monsters and gold from materials; loadRecord resets both and then rebuilds them
     * from the records, so calling it again does not double them.
     */
    int battleExp=0;
    int collectGold=0;
    /**
     * Stage reward totals (per-phase value times totalPhase), set by the branch that matches
     * mapStr and paid out when the player claims.
     */
    int totalExp=0;
    int totalGold=0;
    /**
     * Stay -1 until a DUNGEON_MISSION or BOSS_MISSION row is found; the dungeon and boss senders
     * post them as the mission id.
     */
    int dungeonId=-1;
    int bossId=-1;
    /**
     * Static so the static calculateNeedExp path and updateLv share it; onCreate fills it before
     * any reward can be claimed.
     */
    static int charaJob;//用於判斷升級時經驗消耗

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout sizes are set before the views are looked up, and loadRecord runs last because it
        // fills those views and attaches their listeners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adventurerecord);

        UIUtil.setViewBounds(this, R.id.background_desk, 0, 0, 1, 1);
        UIUtil.setViewSize_Linear(this, R.id.letterll, 0.9, 0.7);
        UIUtil.setViewSize_Linear(this, R.id.getrewardbt, 0.4, 0.08);
        UIUtil.setViewSize_Linear(this, R.id.chapterbt, 0.15, 0.07);
        UIUtil.setViewSize_Linear(this, R.id.mapbt, 0.15, 0.07);
        UIUtil.setViewSize_Linear(this, R.id.redobt, 0.45, 0.08);
        UIUtil.setViewSize_Linear(this, R.id.cancelbt, 0.4, 0.08);

        getRewardBt = (Button)findViewById(R.id.getrewardbt);
        chapterBt = (Button)findViewById(R.id.chapterbt);
        redoBt = (Button)findViewById(R.id.redobt);
        mapBt = (Button)findViewById(R.id.mapbt);
        cancelBt = (Button)findViewById(R.id.cancelbt);
        msgText = (TextView)findViewById(R.id.msgtext);
        battleRecordLL = (LinearLayout)findViewById(R.id.battlerecordll);
        collectRecordLL = (LinearLayout)findViewById(R.id.collectrecordll);
        rewardLL = (LinearLayout)findViewById(R.id.rewardll);
        // getExtras returns null when the intent has no extras, so callers must supply a Bundle;
        // getInt yields 0 when the key is absent, and 0 matches no adventure row.
        adventureMainId = this.getIntent().getExtras().getInt("adventureMainId");

        // Read once here; updateLv and calculateNeedExp later use this value for the level cap and
        // for the level-100 exp rule.
        charaJob = CommonUtil.getCharaJob(AdventureRecordActivity.this);

        loadRecord();


    }

    /**
     * Rebuilds the whole screen from the database and is called again after a cancel, so it first
     * empties the three record lists and zeroes the accumulators; without that a second call would
     * add duplicate rows and double battleExp and collectGold.
     */
    public void loadRecord(){
        battleRecordLL.removeAllViews();
        collectRecordLL.removeAllViews();
        rewardLL.removeAllViews();
        battleExp=0;
        collectGold=0;

        // Writable game database; stage, monster and material definitions come from the separate
        // asset database opened by other helpers.
        SQLiteDatabase db = DbUtil.getDb("idlebrave",this);
        Cursor cursor;


        //-----battle 列表-----
        cursor = db.rawQuery("select type,typeid,count(number) from ADVENTURE_RECORD where subid in (select id from ADVENTURE_SUB where mainid="+adventureMainId+") and type='monster' group by type,typeid", null);
        // The query above groups this adventure's monster records by monster id and counts them,
        // so each group is one line such as "name x 3", and battleExp grows by the monster's exp
        // times that count.
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            for(int q=0;q<cursor.getCount();q++){
                TextView monster = new TextView(this);
                // translateAttribute opens and closes the asset database once per row, and it
                // returns an empty name when the id is missing.
                monster.setText(translateAttribute("MONSTER", cursor.getInt(1))+" x "+cursor.getInt(2));
                // Example: a monster worth 40 exp that was recorded 3 times adds 120 to battleExp,
                // before any horse-farm or night multiplier.
                battleExp += findMonsterExp(cursor.getInt(1))*cursor.getInt(2);
                System.out.println(cursor.getString(0)+ " " + translateAttribute("MONSTER", cursor.getInt(1))+" x "+cursor.getInt(2));
                battleRecordLL.addView(monster);
                monster.setTextColor(Color.BLACK);


                cursor.moveToNext();
            }

        }
        cursor.close();

        //-----材料列表-----
        cursor = db.rawQuery("select type,typeid,count(number) from ADVENTURE_RECORD where subid in (select id from ADVENTURE_SUB where mainid="+adventureMainId+") and type='material' group by type,typeid", null);
        // Same grouping as the monster list, but for material records; each group adds the
        // material's gold times its count to collectGold.
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            for(int q=0;q<cursor.getCount();q++){
                TextView monster = new TextView(this);
                monster.setText(translateAttribute("MATERIAL", cursor.getInt(1))+" x "+cursor.getInt(2));
                collectGold += findMaterialGold(cursor.getInt(1))*cursor.getInt(2);
                collectRecordLL.addView(monster);
                monster.setTextColor(Color.BLACK);
                cursor.moveToNext();
            }
        }
        cursor.close();


        //-----ATK算加成-----

        double attrAtk,attrRawAtk;
        // Only the first ATTRIBUTE row is read; column 0 is attack with its bonus, and column 1 is
        // base attack, which the extra-attack rule below scales.
        int otherAtk;
        //取得玩家atk
        cursor = db.rawQuery("select (atk+atkbonus),atk from ATTRIBUTE", null);
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            attrAtk = cursor.getDouble(0);
            attrRawAtk = cursor.getDouble(1);
        }
        else{
            attrAtk = 0;
            attrRawAtk = 0;
        }
        cursor.close();


        //額外攻擊力計算
        cursor = db.rawQuery("select value from OTHER_ATTRIBUTE where id=11", null);
        // The value of OTHER_ATTRIBUTE id 11 selects a fraction of base attack, truncated to int:
        // base 200 gives 60 for value 1, 40 for 3, 75 for 11, 50 for 13, and 0 for 2, 4 or any
        // other value.
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            switch(cursor.getInt(0)){
                case 1:otherAtk = (int)(attrRawAtk*0.3);break;
                case 2:
                case 4:otherAtk = 0;break;
                case 3:otherAtk = (int)(attrRawAtk*0.2);break;
                case 11:otherAtk = (int)(attrRawAtk*0.375);break;
                case 13:otherAtk = (int)(attrRawAtk*0.25);break;
                default:otherAtk=0;
            }
        }
        else{
            otherAtk = 0;
        }
        cursor.close();


        // Example: attack with bonus 250 plus extra 60 gives 310, which is later multiplied by
        // CommonUtil.PLAYERATKBONUS and added to completeUnit.
        double totalAtk = attrAtk+otherAtk;
        System.out.println("總攻擊力="+totalAtk);

        //----取得妹妹等級----

        cursor = db.rawQuery("select nowlv from SISTER_STATUS", null);
        // Stays 0 when SISTER_STATUS is empty, which skips the sister bonus.
        int sisterLv = 0;
        // Only the first SISTER_STATUS row counts; its level feeds the flat completeUnit bonus
        // applied in each mission branch.
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            sisterLv = cursor.getInt(0);
        }
        cursor.close();

        //----職業3或13時，完成率加成----
        cursor = db.rawQuery("select job from ATTRIBUTE", null);
        // Multiplier on the base completion rate; it becomes 1.03 only when the first ATTRIBUTE
        // row's job is 3 or 13.
        double swordsmanBuff=1.0;

        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            if(cursor.getInt(0)==3 || cursor.getInt(0)==13){
                swordsmanBuff = 1.03;
            }
        }
        cursor.close();

        //----取得玩家目前牧場狀態----
        cursor = db.rawQuery("select * from FARM_STATUS order by id", null);
        // Product of the factors of all opened cow farms; cowFound records whether any cow farm
        // was opened, and only then is the product applied to completeUnit.
        double factor=1;//乳牛牧場係數
        boolean cowFound = false;//是否有開乳牛場

        // Columns are read by position: 0 id, 1 opened flag, 2 farm type, 3 level, 5 health.
        if(cursor.getCount()!=0){
            cursor.moveToFirst();

            double farmFactor=0;
            for (int count = 0; count < cursor.getCount(); count++) {

                if(cursor.getInt(1)==1){//已開啟
                    System.out.println("農場id="+cursor.getInt(0)+"已開啟");
                    String type = cursor.getString(2);
                    System.out.println("type="+type);
                    int lv = cursor.getInt(3);
                    double health = cursor.getDouble(5);
                    System.out.print("牧場健康度:"+health);
                    // Levels 1 to 6 give 1 + health × (0.03 + 0.02 × level); example: level 3 with
                    // health 0.8 gives 1 + 0.8 × 0.09 = 1.072.
                    switch (lv) {//計算牧場係數
                        case 1:farmFactor=1+health*0.05;break;
                        case 2:farmFactor=1+health*0.07;break;
                        case 3:farmFactor=1+health*0.09;break;
                        case 4:farmFactor=1+health*0.11;break;
                        case 5:farmFactor=1+health*0.13;break;
                        case 6:farmFactor=1+health*0.15;break;
                    }
                    System.out.println("牧場係數:"+farmFactor);

                    // Cow farms scale the completion rate, horse farms scale battleExp and sheep
                    // farms scale collectGold; the int compound assignments truncate, so 105 ×
                    // 1.072 = 112.56 becomes 112.
                    if(type.equals("cow")){
                        factor*=farmFactor;
                        cowFound = true;
                    }
                    else if(type.equals("horse")){
                        // This runs after the monster loop and before the night doubling, so the
                        // horse factor scales the summed battle exp and the night doubling then
                        // applies on top of it.
                        battleExp*=farmFactor;
                    }
                    else if(type.equals("sheep")){
                        collectGold*=farmFactor;
                    }
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        //-----遭遇戰統計-----
        cursor = db.rawQuery("select map,completephase,isend,received from ADVENTURE_MAIN where id="+adventureMainId, null);
        // When no ADVENTURE_MAIN row matches, none of the branches run, so no listeners are
        // attached and the buttons keep their layout defaults.
        if(cursor.getCount()!=0){
            cursor.moveToFirst();

            mapStr = cursor.getString(0);
            totalPhase = cursor.getInt(1);
            isEnd = cursor.getInt(2);
            received = cursor.getInt(3);
            // Cross mission: the id after removing "_c" selects the CROSS_MISSION row for this
            // adventure, and the normal-stage record lists are hidden.
            if(mapStr.contains("_c")){//大陸戰

                findViewById(R.id.dungeonll).setVisibility(View.GONE);
                findViewById(R.id.boardtext).setVisibility(View.GONE);
                findViewById(R.id.textView2).setVisibility(View.GONE);
                findViewById(R.id.battlerecordll).setVisibility(View.GONE);
                findViewById(R.id.collectrecordll).setVisibility(View.GONE);
                UIUtil.setViewSize_Linear(this, R.id.missionimage, 0.6, 0.3);

                findViewById(R.id.textView2).setVisibility(View.GONE);

                // Columns used by position: 0 mission id, 3 name, 4 max hp, 5 base completion
                // rate, 7 current hp, 8 level, 9 nature, 10 exp per phase, 11 gold per phase.
                Cursor cursor2 = db.rawQuery("select * from CROSS_MISSION where missionid="+mapStr.replace("_c", "")+" and mainid="+adventureMainId, null);
                if(cursor2.getCount()!=0){
                    cursor2.moveToFirst();

                    cursor2.getInt(0);
                    int missionId = cursor2.getInt(0);
                    String missionName = cursor2.getString(3);
                    int lv = cursor2.getInt(8);
                    int natureId = cursor2.getInt(9);

                    double maxHp=0, currHp=0;
                    maxHp = cursor2.getDouble(4);
                    currHp = cursor2.getDouble(7);

                    String nature = "";
                    // Nature ids 0 to 5 map to a label; any other id leaves the label empty.
                    switch(natureId){
                        case 0:nature="無";break;
                        case 1:nature="火 ";break;
                        case 2:nature="水 ";break;
                        case 3:nature="風 ";break;
                        case 4:nature="光 ";break;
                        case 5:nature="闇 ";break;
                    }

                    TextView monsterName = (TextView)findViewById(R.id.nametext);
                    monsterName.setText(missionName);
                    TextView monsterLv = (TextView)findViewById(R.id.lvtext);
                    monsterLv.setText(""+lv);
                    TextView monsterNature = (TextView)findViewById(R.id.naturetext);
                    monsterNature.setText(nature);

                    // The image is looked up by the name "cross_" plus the mission id;
                    // getIdentifier returns 0 when no such drawable exists.
                    int resId = getResources().getIdentifier("cross_"+missionId, "drawable", this.getPackageName());
                    ((ImageView)findViewById(R.id.missionimage)).setImageResource(resId);


                    // Clamping keeps the remaining-hp bar from going negative. Example: max 1000
                    // with current 250 gives a bar at 0.6 × 0.75 = 0.45 of the full width and the
                    // text "750/1000".
                    if(currHp>maxHp) currHp=maxHp;
                    UIUtil.setViewSize_Relative(this, R.id.fullhpll, 0.6, 0.1);
                    UIUtil.setViewSize_Relative(this, R.id.currhpll, 0.6*((maxHp-currHp)/maxHp), 0.1);
                    TextView hptext = (TextView)findViewById(R.id.hptext);
                    hptext.setText(((int)maxHp-(int)currHp)+"/"+(int)maxHp);

                    //奬勵資料與階段完成時間
                    int remdungeonexp = cursor2.getInt(10);
                    // The exp and gold columns are per phase; they are multiplied by totalPhase
                    // below.
                    int remdungeongold = cursor2.getInt(11);

                    // Bonus order matters: base × job buff × cow factor, then plus totalAtk ×
                    // PLAYERATKBONUS, then plus the sister bonus. Example: base 2.0 with buff 1.03
                    // gives 2.06, and a cow factor of 1.072 makes it about 2.208 before the
                    // additions.
                    completeUnit = cursor2.getDouble(5);
                    completeUnit*=swordsmanBuff;
                    if(cowFound==true) completeUnit*=factor;

                    System.out.println("單位時間完成率(+牧場)="+completeUnit);
                    completeUnit+=totalAtk*CommonUtil.PLAYERATKBONUS;

                    System.out.println("單位時間完成率(+攻擊力)="+completeUnit);

                    // Sister bonus is 0.1 at level 1 and grows by 0.2 per level, so level 3 adds
                    // 0.5; level 0 adds nothing.
                    if(sisterLv>0) completeUnit+=0.1+0.2*(sisterLv-1);

                    System.out.println("單位時間完成率(+摸頭)="+completeUnit);


                    // Shown as the stage rewards; on claim totalExp goes to updateLv together with
                    // battleExp.
                    totalExp = remdungeonexp*totalPhase;
                    totalGold = remdungeongold*totalPhase;

                    TextView dungeonexp = new TextView(this);
                    dungeonexp.setText("關卡經驗值："+(totalExp));
                    dungeonexp.setTextColor(Color.BLACK);
                    TextView dungeongold = new TextView(this);
                    dungeongold.setText("關卡獎金："+(totalGold));
                    dungeongold.setTextColor(Color.BLACK);
                    rewardLL.addView(dungeonexp);
                    rewardLL.addView(dungeongold);


                    // Claim handler for a cross mission with a row; the button is enabled only
                    // once the adventure has ended and is not yet received (see the state block at
                    // the end of loadRecord).
                    getRewardBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            //重置姊妹加成(撫摸行為)
                            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                            // Helpers, sister level, friend flags and backpack item ids are
                            // cleared on claim; completeUnit in memory still holds the sister
                            // bonus, so the damage shown and sent below includes it.
                            db.execSQL("delete from  HELPER");
                            db.execSQL("delete from  ONLINE_HELPER");

                            db.execSQL("update SISTER_STATUS set nowlv=0");
                            db.execSQL("update FRIEND_STATUS set flag=0");
                            db.execSQL("update BACKPACK set itemid=0");

                            //給獎勵
                            updateLv(totalExp+battleExp);
                            // updateLv opens its own database handle and starts its dialog chain;
                            // the capped gold update runs on this handle after it.
                            System.out.println("update ATTRIBUTE set gold=(case when (gold+"+(totalGold+collectGold)+")<999999999 then (gold+"+(totalGold+collectGold)+") else 999999999 end)");
                            // The SQL CASE caps gold at 999999999; example: 999999000 plus a 2000
                            // reward stores 999999999.
                            db.execSQL("update ATTRIBUTE set gold=(case when (gold+"+(totalGold+collectGold)+")<999999999 then (gold+"+(totalGold+collectGold)+") else 999999999 end)");
                            db.execSQL("update ADVENTURE_MAIN set received=1 where id="+ adventureMainId);

                            // Farms regain cleanliness by 0.005 for each started block of 12
                            // phases, using integer division plus one for a remainder: 25 phases
                            // give 3 blocks, so cleanrate drops by 0.015 × level on each opened
                            // farm, and the second update floors it at 0.
                            double cleanRegain = 0.005;
                            double tempPhase = totalPhase / 12 + (totalPhase % 12 == 0 ? 0 : 1);
                            cleanRegain *= tempPhase;
                            db.execSQL("update FARM_STATUS set cleanrate=(cleanrate-("+cleanRegain+"*level)) where opened=1");
                            db.execSQL("update FARM_STATUS set cleanrate=0 where cleanrate<0 and opened=1");

                            db.close();

                            //送完成數值到伺服器
                            Handler currentHandler = new Handler() {

                                // The Handler is created on the UI thread inside onClick, so
                                // messages posted by the worker thread are handled there; for
                                // cross missions it only logs the reply.
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    System.out.println("-----------------------------------------");
                                    String jsonData = msg.getData().getString("jsonOutput");
                                    System.out.println(jsonData);
                                    System.out.println("-----------------------------------------");
                                }

                            };
                            //打開連線
                            ConnectivityManager conManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                            // The result is posted only when a network is connected or connecting;
                            // otherwise a toast appears and the local rewards stay granted without
                            // a server update.
                            NetworkInfo info = conManager.getActiveNetworkInfo();
                            if (info != null && info.isConnectedOrConnecting()) {
                                String account=CommonUtil.getAccount(AdventureRecordActivity.this);
                                // MyDataSender ignores its first two constructor arguments and
                                // reads mapStr, totalPhase and completeUnit from this activity
                                // when it runs.
                                MyDataSender dataSender = new MyDataSender(0, AdventureRecordActivity.this, currentHandler, account);
                                Thread dataSendThread = new Thread(dataSender);
                                dataSendThread.start();
                            } else {
                                Toast.makeText(AdventureRecordActivity.this, "未連接網路", Toast.LENGTH_SHORT).show();
                            }


                            //提示訊息
                            AlertDialog alertDialog = new AlertDialog.Builder(AdventureRecordActivity.this).create();
                            // Damage is round(totalPhase × completeUnit) and special metal is 10%
                            // of it; example: 24 phases at 3.1 give 74 damage and round(7.44) = 7
                            // metal.
                            alertDialog.setMessage("本次傷害值："+Math.round(totalPhase*completeUnit)+"\n"+
                                    "獲得特殊金屬："+Math.round(totalPhase*completeUnit*0.1));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();




                            //設定獲得特殊金屬
                            SQLiteDatabase db2 = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                            // The first handle is already closed, so a second one is opened;
                            // MINERAL_STATUS id 13 receives the metal, and the CROSS_RECORD row
                            // keyed by the mission id accumulates the damage.
                            db2.execSQL("update MINERAL_STATUS set amount=(amount+"+Math.round(totalPhase*completeUnit*0.1)+") where id=13");
                            db2.execSQL("update CROSS_RECORD set damage=(damage+"+Math.round(totalPhase*completeUnit)+") where id="+mapStr.replace("_c", ""));
                            db2.close();

                            //改變按鈕狀態
                            msgText.setVisibility(View.GONE);
                            // Disabling the button blocks a second claim in this session;
                            // received=1 in the database keeps it disabled when loadRecord runs
                            // again.
                            getRewardBt.setEnabled(false);
                            getRewardBt.setText("獎勵已領取");
                            getRewardBt.setTextColor(Color.WHITE);
                            getRewardBt.setBackgroundResource(R.drawable.button_pressed);
                        }
                    });
                    // Cancel asks for confirmation; "yes" marks the adventure ended but not
                    // received, so the finished phases can still be claimed.
                    cancelBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AlertDialog alertDialog = new AlertDialog.Builder(AdventureRecordActivity.this).create();
                            alertDialog.setTitle("中斷探險？");
                            alertDialog.setMessage("仍可領取已完成部分獎勵");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                                            // Only isend is set here, so the reload below lands in
                                            // the "ended, not received" state, which leaves the
                                            // reward button enabled.
                                            db.execSQL("update ADVENTURE_MAIN set isend=1 where id="+ adventureMainId);
                                            db.close();

                                            cancelBt.setVisibility(View.GONE);
                                            msgText.setVisibility(View.GONE);
                                            getRewardBt.setEnabled(true);
                                            getRewardBt.setText("領取獎勵");
                                            getRewardBt.setTextColor(Color.BLACK);
                                            getRewardBt.setBackgroundResource(R.drawable.imgbuttonstyle);

                                            Intent intent = new Intent(AdventureRecordActivity.this, AlarmReceiver.class);
                                            // PendingIntent matching uses the intent and the
                                            // request code, so this cancel stops the alarm only if
                                            // it was registered with an equal intent and the same
                                            // request code.
                                            PendingIntent sender = PendingIntent.getBroadcast(AdventureRecordActivity.this, 123636203, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                            alarmManager.cancel(sender);
                                            System.out.println("中止計時");

                                            // Reloading reattaches the listeners and recomputes
                                            // totals with isEnd now 1.
                                            loadRecord();
                                        }
                                    });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    });

                }
                //else沒有大陸戰任務資料
                else{
                    // With no cross-mission row there is nothing to pay: the claim resets helper
                    // and sister state, marks the adventure received and applies farm clean
                    // regain, but updates neither exp nor gold.
                    getRewardBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            //重置姊妹加成(撫摸行為)
                            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                            db.execSQL("delete from  HELPER");
                            db.execSQL("delete from  ONLINE_HELPER");

                            db.execSQL("update SISTER_STATUS set nowlv=0");
                            db.execSQL("update FRIEND_STATUS set flag=0");
                            db.execSQL("update BACKPACK set itemid=0");
                            // The received flag is written before the database is closed, so the
                            // button stays disabled after a reload.
                            db.execSQL("update ADVENTURE_MAIN set received=1 where id="+ adventureMainId);

                            double cleanRegain = 0.005;
                            double tempPhase = totalPhase / 12 + (totalPhase % 12 == 0 ? 0 : 1);
                            cleanRegain *= tempPhase;
                            db.execSQL("update FARM_STATUS set cleanrate=(cleanrate-("+cleanRegain+"*level)) where opened=1");
                            db.execSQL("update FARM_STATUS set cleanrate=0 where cleanrate<0 and opened=1");

                            db.close();
                            msgText.setVisibility(View.GONE);
                            getRewardBt.setEnabled(false);
                            getRewardBt.setText("獎勵已領取");
                            getRewardBt.setTextColor(Color.WHITE);
                            getRewardBt.setBackgroundResource(R.drawable.button_pressed);
                        }
                    });
                    cancelBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                            // Without a mission row, cancelling sets isend and received together,
                            // so the reload shows the adventure as already claimed.
                            db.execSQL("update ADVENTURE_MAIN set isend=1, received=1 where id="+ adventureMainId);
                            db.close();

                            cancelBt.setVisibility(View.GONE);
                            msgText.setVisibility(View.GONE);

                            Intent intent = new Intent(AdventureRecordActivity.this, AlarmReceiver.class);
                            PendingIntent sender = PendingIntent.getBroadcast(AdventureRecordActivity.this, 123636203, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                            alarmManager.cancel(sender);
                            System.out.println("中止計時");

                            loadRecord();
                        }
                    });
                }
                cursor2.close();
            }
            else if(mapStr.equals("9901")){//迷宮
                // Dungeon: the cross panel and the normal-stage record lists are hidden, and the
                // rewards come from DUNGEON_MISSION.
                findViewById(R.id.crossll).setVisibility(View.GONE);
                findViewById(R.id.boardtext).setVisibility(View.GONE);
                findViewById(R.id.textView2).setVisibility(View.GONE);
                findViewById(R.id.battlerecordll).setVisibility(View.GONE);
                findViewById(R.id.collectrecordll).setVisibility(View.GONE);
                UIUtil.setViewSize_Linear(this, R.id.dungeonimage, 0.7, 0.35);
                // Columns in order: dungeon id, name, exp per phase, gold per phase, country.
                Cursor cursor2 = db.rawQuery("select dungeonid,dungeonname,expunit,goldunit,country from DUNGEON_MISSION where mainid="+adventureMainId, null);
                // Stay 0 when no dungeon row exists, so the labels show 0 and a claim pays only
                // battleExp and collectGold.
                int remdungeonexp = 0;
                int remdungeongold = 0;
                if(cursor2.getCount()!=0){
                    cursor2.moveToFirst();

                    // The image name is "dungeon_" plus the dungeon id; the same id is kept in
                    // dungeonId for the server post.
                    int resId = getResources().getIdentifier("dungeon_"+cursor2.getInt(0), "drawable", this.getPackageName());
                    ((ImageView)findViewById(R.id.dungeonimage)).setImageResource(resId);
                    dungeonId = cursor2.getInt(0);

                    // Countries 1 to 3 add a region label after the name; other values add
                    // nothing.
                    int country = cursor2.getInt(4);
                    String countryName="";
                    if(country==1){
                        countryName = "(雪之大陸)";
                    }
                    else if(country==2){
                        countryName = "(風之大陸)";
                    }
                    else if(country==3){
                        countryName = "(火之大陸)";
                    }

                    ((TextView)findViewById(R.id.dungeontext)).setText(cursor2.getString(1)+countryName);


                    remdungeonexp = cursor2.getInt(2);
                    remdungeongold = cursor2.getInt(3);
                }
                cursor2.close();

                TextView dungeonexp = new TextView(this);
                dungeonexp.setText("關卡經驗值："+(remdungeonexp*totalPhase));
                dungeonexp.setTextColor(Color.BLACK);
                TextView dungeongold = new TextView(this);
                dungeongold.setText("關卡獎金："+(remdungeongold*totalPhase));
                dungeongold.setTextColor(Color.BLACK);
                rewardLL.addView(dungeonexp);
                rewardLL.addView(dungeongold);

                // These totals are set whether or not a dungeon row exists; in that case they are
                // 0.
                totalExp = remdungeonexp*totalPhase;
                totalGold = remdungeongold*totalPhase;

                // Unlike the cross and boss claims, the dungeon claim does not clear helpers or
                // sister state and does not change farm cleanliness.
                getRewardBt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        //給獎勵
                        SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                        updateLv(totalExp+battleExp);
                        System.out.println("update ATTRIBUTE set gold=(case when (gold+"+(totalGold+collectGold)+")<999999999 then (gold+"+(totalGold+collectGold)+") else 999999999 end)");
                        db.execSQL("update ATTRIBUTE set gold=(case when (gold+"+(totalGold+collectGold)+")<999999999 then (gold+"+(totalGold+collectGold)+") else 999999999 end)");

                        // The received flag is written in the same handle after gold, so a reload
                        // shows the reward as claimed.
                        db.execSQL("update ADVENTURE_MAIN set received=1 where id="+ adventureMainId);
                        db.close();

                        msgText.setVisibility(View.GONE);
                        getRewardBt.setEnabled(false);
                        getRewardBt.setText("獎勵已領取");
                        getRewardBt.setTextColor(Color.WHITE);
                        getRewardBt.setBackgroundResource(R.drawable.button_pressed);


                        //送完成次數到伺服器
                        Handler currentHandler = new Handler() {

                            // For dungeons the contribution dialog opens only after the server
                            // replies, so offline claims show only the toast.
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                System.out.println("-----------------------------------------");
                                String jsonData = msg.getData().getString("jsonOutput");
                                System.out.println(jsonData);
                                System.out.println("-----------------------------------------");


                                //提示訊息
                                AlertDialog alertDialog = new AlertDialog.Builder(AdventureRecordActivity.this).create();
                                // totalPhase/12 is integer division, so Math.round gets a whole
                                // number already: 30 phases show 2.
                                alertDialog.setMessage("貢獻國家活躍度："+(Math.round((totalPhase/12))));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertDialog.show();
                            }

                        };
                        //打開連線
                        ConnectivityManager conManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo info = conManager.getActiveNetworkInfo();
                        if (info != null && info.isConnectedOrConnecting()) {
                            String account=CommonUtil.getAccount(AdventureRecordActivity.this);
                            // dungeonId is passed in and becomes the "mission" field of the post.
                            DungeonDataSender dataSender = new DungeonDataSender(dungeonId, AdventureRecordActivity.this, currentHandler, account);
                            Thread dataSendThread = new Thread(dataSender);
                            dataSendThread.start();
                        } else {
                            Toast.makeText(AdventureRecordActivity.this, "未連接網路", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Same confirm-then-end flow as the cross-mission cancel, including the alarm
                // cancel and reload.
                cancelBt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog alertDialog = new AlertDialog.Builder(AdventureRecordActivity.this).create();
                        alertDialog.setTitle("中斷探險？");
                        alertDialog.setMessage("仍可領取已完成部分獎勵");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                                        db.execSQL("update ADVENTURE_MAIN set isend=1 where id="+ adventureMainId);
                                        db.close();

                                        cancelBt.setVisibility(View.GONE);
                                        msgText.setVisibility(View.GONE);
                                        getRewardBt.setEnabled(true);
                                        getRewardBt.setText("領取獎勵");
                                        getRewardBt.setTextColor(Color.BLACK);
                                        getRewardBt.setBackgroundResource(R.drawable.imgbuttonstyle);

                                        Intent intent = new Intent(AdventureRecordActivity.this, AlarmReceiver.class);
                                        PendingIntent sender = PendingIntent.getBroadcast(AdventureRecordActivity.this, 123636203, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                        alarmManager.cancel(sender);
                                        System.out.println("中止計時");

                                        loadRecord();
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                });

            }
            else if(mapStr.equals("9902")){//boss任務
                // Boss mission: layout handling matches the cross branch, but the data comes from
                // BOSS_MISSION for this adventure.
                findViewById(R.id.dungeonll).setVisibility(View.GONE);
                findViewById(R.id.boardtext).setVisibility(View.GONE);
                findViewById(R.id.textView2).setVisibility(View.GONE);
                findViewById(R.id.battlerecordll).setVisibility(View.GONE);
                findViewById(R.id.collectrecordll).setVisibility(View.GONE);
                UIUtil.setViewSize_Linear(this, R.id.missionimage, 0.6, 0.3);

                findViewById(R.id.textView2).setVisibility(View.GONE);

                // Columns used by position: 2 boss id, 3 name, 4 exp per phase, 5 gold per phase,
                // 6 nature, 7 max hp, 8 current hp, 10 base completion rate, 11 level.
                Cursor cursor2 = db.rawQuery("select * from BOSS_MISSION where mainid="+adventureMainId, null);
                if(cursor2.getCount()!=0){
                    cursor2.moveToFirst();

                    // Kept in bossId so BossDataSender can post it as the mission id.
                    bossId = cursor2.getInt(2);
                    int missionId = cursor2.getInt(2);
                    String missionName = cursor2.getString(3);
                    int lv = cursor2.getInt(11);
                    int natureId = cursor2.getInt(6);
                    // The stored nature is remapped before display: 1 becomes 2, 2 becomes 3, and
                    // any other value becomes 1, so only the 火, 水 and 風 labels can appear here.
                    if(natureId==1){
                        natureId=2;
                    }
                    else if(natureId==2){
                        natureId=3;
                    }
                    else{
                        natureId=1;
                    }

                    double maxHp=0, currHp=0;
                    maxHp = cursor2.getDouble(7);
                    currHp = cursor2.getDouble(8);

                    String nature = "";
                    switch(natureId){
                        case 0:nature="無";break;
                        case 1:nature="火 ";break;
                        case 2:nature="水 ";break;
                        case 3:nature="風 ";break;
                        case 4:nature="光 ";break;
                        case 5:nature="闇 ";break;
                    }

                    TextView monsterName = (TextView)findViewById(R.id.nametext);
                    monsterName.setText(missionName);
                    TextView monsterLv = (TextView)findViewById(R.id.lvtext);
                    monsterLv.setText(""+lv);
                    TextView monsterNature = (TextView)findViewById(R.id.naturetext);
                    monsterNature.setText(nature);

                    int resId = getResources().getIdentifier("dungeon_boss_"+missionId, "drawable", this.getPackageName());
                    ((ImageView)findViewById(R.id.missionimage)).setImageResource(resId);


                    // Same clamped remaining-hp bar as the cross mission; the image name is
                    // "dungeon_boss_" plus the boss id.
                    if(currHp>maxHp) currHp=maxHp;
                    UIUtil.setViewSize_Relative(this, R.id.fullhpll, 0.6, 0.1);
                    UIUtil.setViewSize_Relative(this, R.id.currhpll, 0.6*((maxHp-currHp)/maxHp), 0.1);
                    TextView hptext = (TextView)findViewById(R.id.hptext);
                    hptext.setText(((int)maxHp-(int)currHp)+"/"+(int)maxHp);

                    int remdungeonexp = cursor2.getInt(4);
                    int remdungeongold = cursor2.getInt(5);

                    // Same bonus order as the cross mission: base × job buff × cow factor, plus
                    // the attack term, plus the sister bonus.
                    completeUnit = cursor2.getDouble(10);
                    completeUnit*=swordsmanBuff;
                    if(cowFound==true) completeUnit*=factor;

                    System.out.println("單位時間完成率(+牧場)="+completeUnit);
                    completeUnit+=totalAtk*CommonUtil.PLAYERATKBONUS;

                    System.out.println("單位時間完成率(+攻擊力)="+completeUnit);

                    if(sisterLv>0) completeUnit+=0.1+0.2*(sisterLv-1);

                    System.out.println("單位時間完成率(+摸頭)="+completeUnit);


                    // Exp and gold per phase times totalPhase; paid on claim along with battleExp
                    // and collectGold.
                    totalExp = remdungeonexp*totalPhase;
                    totalGold = remdungeongold*totalPhase;

                    TextView dungeonexp = new TextView(this);
                    dungeonexp.setText("關卡經驗值："+(totalExp));
                    dungeonexp.setTextColor(Color.BLACK);
                    TextView dungeongold = new TextView(this);
                    dungeongold.setText("關卡獎金："+(totalGold));
                    dungeongold.setTextColor(Color.BLACK);
                    rewardLL.addView(dungeonexp);
                    rewardLL.addView(dungeongold);


                    // Boss claim: state resets, exp and capped gold, received flag, farm regain,
                    // server post, a damage dialog, then completeUnit is stored on the mission
                    // row.
                    getRewardBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            //重置姊妹加成(撫摸行為)
                            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                            db.execSQL("delete from  HELPER");
                            db.execSQL("delete from  ONLINE_HELPER");

                            db.execSQL("update SISTER_STATUS set nowlv=0");
                            db.execSQL("update FRIEND_STATUS set flag=0");
                            db.execSQL("update BACKPACK set itemid=0");

                            //給獎勵
                            updateLv(totalExp+battleExp);
                            System.out.println("update ATTRIBUTE set gold=(case when (gold+"+(totalGold+collectGold)+")<999999999 then (gold+"+(totalGold+collectGold)+") else 999999999 end)");
                            db.execSQL("update ATTRIBUTE set gold=(case when (gold+"+(totalGold+collectGold)+")<999999999 then (gold+"+(totalGold+collectGold)+") else 999999999 end)");
                            db.execSQL("update ADVENTURE_MAIN set received=1 where id="+ adventureMainId);

                            // Same clean-regain rule: 0.005 per started 12-phase block, times farm
                            // level, floored at 0.
                            double cleanRegain = 0.005;
                            double tempPhase = totalPhase / 12 + (totalPhase % 12 == 0 ? 0 : 1);
                            cleanRegain *= tempPhase;
                            db.execSQL("update FARM_STATUS set cleanrate=(cleanrate-("+cleanRegain+"*level)) where opened=1");
                            db.execSQL("update FARM_STATUS set cleanrate=0 where cleanrate<0 and opened=1");


                            db.close();

                            //送完成數值到伺服器
                            Handler currentHandler = new Handler() {

                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    System.out.println("-----------------------------------------");
                                    String jsonData = msg.getData().getString("jsonOutput");
                                    System.out.println(jsonData);
                                    System.out.println("-----------------------------------------");
                                }

                            };
                            //打開連線
                            ConnectivityManager conManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                            NetworkInfo info = conManager.getActiveNetworkInfo();
                            if (info != null && info.isConnectedOrConnecting()) {
                                String account=CommonUtil.getAccount(AdventureRecordActivity.this);
                                // BossDataSender ignores its first two arguments and posts bossId
                                // with the rounded damage.
                                BossDataSender dataSender = new BossDataSender(0, AdventureRecordActivity.this, currentHandler, account);
                                Thread dataSendThread = new Thread(dataSender);
                                dataSendThread.start();
                            } else {
                                Toast.makeText(AdventureRecordActivity.this, "未連接網路", Toast.LENGTH_SHORT).show();
                            }


                            //提示訊息
                            AlertDialog alertDialog = new AlertDialog.Builder(AdventureRecordActivity.this).create();
                            // The dialog shows round(totalPhase × completeUnit), the same value
                            // the sender posts.
                            alertDialog.setMessage("本次傷害值："+Math.round(totalPhase*completeUnit));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                            //記錄單位時間完成率
                            SQLiteDatabase db2 = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                            // completeUnit, including every bonus applied above, is written to the
                            // BOSS_MISSION row after claiming.
                            db2.execSQL("update BOSS_MISSION set completeunit="+completeUnit+" where mainid="+adventureMainId);
                            db2.close();

                            //改變按鈕狀態
                            msgText.setVisibility(View.GONE);
                            getRewardBt.setEnabled(false);
                            getRewardBt.setText("獎勵已領取");
                            getRewardBt.setTextColor(Color.WHITE);
                            getRewardBt.setBackgroundResource(R.drawable.button_pressed);
                        }
                    });
                    // Confirm-then-end cancel, identical in effect to the other mission layouts.
                    cancelBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AlertDialog alertDialog = new AlertDialog.Builder(AdventureRecordActivity.this).create();
                            alertDialog.setTitle("中斷探險？");
                            alertDialog.setMessage("仍可領取已完成部分獎勵");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                                            db.execSQL("update ADVENTURE_MAIN set isend=1 where id="+ adventureMainId);
                                            db.close();

                                            cancelBt.setVisibility(View.GONE);
                                            msgText.setVisibility(View.GONE);
                                            getRewardBt.setEnabled(true);
                                            getRewardBt.setText("領取獎勵");
                                            getRewardBt.setTextColor(Color.BLACK);
                                            getRewardBt.setBackgroundResource(R.drawable.imgbuttonstyle);

                                            Intent intent = new Intent(AdventureRecordActivity.this, AlarmReceiver.class);
                                            PendingIntent sender = PendingIntent.getBroadcast(AdventureRecordActivity.this, 123636203, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                            alarmManager.cancel(sender);
                                            System.out.println("中止計時");

                                            loadRecord();
                                        }
                                    });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    });

                }
                //else沒有boss任務資料
                else{
                    // Without a boss row the claim only resets state, marks the adventure received
                    // and applies farm regain; no exp or gold is paid.
                    getRewardBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            //重置姊妹加成(撫摸行為)
                            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                            db.execSQL("delete from  HELPER");
                            db.execSQL("delete from  ONLINE_HELPER");

                            db.execSQL("update SISTER_STATUS set nowlv=0");
                            db.execSQL("update FRIEND_STATUS set flag=0");
                            db.execSQL("update BACKPACK set itemid=0");
                            db.execSQL("update ADVENTURE_MAIN set received=1 where id="+ adventureMainId);

                            double cleanRegain = 0.005;
                            double tempPhase = totalPhase / 12 + (totalPhase % 12 == 0 ? 0 : 1);
                            cleanRegain *= tempPhase;
                            db.execSQL("update FARM_STATUS set cleanrate=(cleanrate-("+cleanRegain+"*level)) where opened=1");
                            db.execSQL("update FARM_STATUS set cleanrate=0 where cleanrate<0 and opened=1");

                            db.close();
                            msgText.setVisibility(View.GONE);
                            getRewardBt.setEnabled(false);
                            getRewardBt.setText("獎勵已領取");
                            getRewardBt.setTextColor(Color.WHITE);
                            getRewardBt.setBackgroundResource(R.drawable.button_pressed);
                        }
                    });
                    cancelBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                            // As with cross missions, cancelling without a row marks the adventure
                            // both ended and received.
                            db.execSQL("update ADVENTURE_MAIN set isend=1, received=1 where id="+ adventureMainId);
                            db.close();

                            cancelBt.setVisibility(View.GONE);
                            msgText.setVisibility(View.GONE);

                            Intent intent = new Intent(AdventureRecordActivity.this, AlarmReceiver.class);
                            PendingIntent sender = PendingIntent.getBroadcast(AdventureRecordActivity.this, 123636203, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                            alarmManager.cancel(sender);
                            System.out.println("中止計時");

                            loadRecord();
                        }
                    });
                }
                cursor2.close();
            }
            //else正常遭遇戰
            else{
                // Normal stage: dungeon and cross panels are hidden; mapStr minus "_n" must parse
                // as an int, otherwise parseInt throws NumberFormatException.
                findViewById(R.id.dungeonll).setVisibility(View.GONE);
                findViewById(R.id.crossll).setVisibility(View.GONE);

                //----取得地圖id----
                map = Integer.parseInt(mapStr.replace("_n", ""));

                //----取得關卡獎金和經驗並變更關卡資料----
                SQLiteDatabase db2 = DbUtil.getDbAsset("idlebrave_asset",this);
                //取得現在關卡
                Cursor cursor2 = db2.rawQuery("select expunit,goldunit,completeunit,openshop,bonus50,bonus100,name from STAGE_SUB where id="+ map, null);

                // STAGE_SUB in the asset database supplies exp and gold per phase, the base
                // completion rate, the shop to unlock, the 50% and 100% bonuses and the stage
                // name.
                if(cursor2.getCount()!=0){
                    cursor2.moveToFirst();
                    int remexp = cursor2.getInt(0);
                    int remgold = cursor2.getInt(1);

                    // Bonus order for stages is the same as for missions: job buff, then cow
                    // factor, then the attack term, then the sister bonus.
                    completeUnit = cursor2.getDouble(2);
                    completeUnit*=swordsmanBuff;
                    System.out.println("單位時間完成率(+法師)="+completeUnit);

                    if(cowFound==true) completeUnit*=factor;

                    System.out.println("單位時間完成率(+牧場)="+completeUnit);
                    completeUnit+=CommonUtil.PLAYERATKBONUS*totalAtk;

                    System.out.println("單位時間完成率(+攻擊力"+totalAtk+")="+completeUnit);

                    //妹妹額外加成
                    if(sisterLv>0){//有撫摸
                        completeUnit+=0.1+0.2*(sisterLv-1);
                    }
                    System.out.println("單位時間完成率(+摸頭)="+completeUnit);

                    // The shop id and bonus amounts are kept in fields so the claim can clear them
                    // and alertOtherReward can read them later.
                    openShop = cursor2.getInt(3);
                    bonus50 = cursor2.getInt(4);
                    bonus100 = cursor2.getInt(5);
                    recordStageName = cursor2.getString(6);
                    // The chapter is the text before the first "-" of the stage name: "3-2" gives
                    // chapter 3 and the button text "3章"; a name whose prefix is not a number
                    // throws here.
                    chapter = Integer.parseInt(cursor2.getString(6).split("-")[0]);
                    ((Button)findViewById(R.id.chapterbt)).setText(cursor2.getString(6).split("-")[0]+"章");

                    // Stage exp and gold scale with phases; example: 50 exp per phase over 24
                    // phases gives 1200.
                    totalExp = remexp*totalPhase;
                    totalGold = remgold*totalPhase;

                    // Night stages double both stage exp and battle exp (after the horse factor);
                    // gold is not doubled.
                    if(mapStr.contains("_n")){
                        totalExp*=2;
                        battleExp*=2;
                    }


                    // Four reward lines: stage exp, battle exp, stage gold, collection gold, in
                    // that order.
                    TextView ruinexp = new TextView(this);
                    ruinexp.setText("關卡經驗值："+(totalExp));
                    ruinexp.setTextColor(Color.BLACK);
                    TextView battleexp = new TextView(this);
                    battleexp.setText("戰鬥經驗值："+battleExp);
                    battleexp.setTextColor(Color.BLACK);
                    TextView ruingold = new TextView(this);
                    ruingold.setText("關卡獎金："+(totalGold));
                    ruingold.setTextColor(Color.BLACK);
                    TextView collectgold = new TextView(this);
                    collectgold.setText("採集獎金："+collectGold);
                    collectgold.setTextColor(Color.BLACK);
                    rewardLL.addView(ruinexp);
                    rewardLL.addView(battleexp);
                    rewardLL.addView(ruingold);
                    rewardLL.addView(collectgold);


                    // Normal-stage claim: state resets, map progress with threshold rewards, exp
                    // and gold, farm regain, an optional counter bump, then the button and redo
                    // block are updated.
                    getRewardBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            //重置姊妹加成(撫摸行為)
                            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                            db.execSQL("delete from  HELPER");
                            db.execSQL("delete from  ONLINE_HELPER");

                            db.execSQL("update SISTER_STATUS set nowlv=0");
                            db.execSQL("update FRIEND_STATUS set flag=0");
                            db.execSQL("update BACKPACK set itemid=0");

                            //----變更地圖進度狀態----
                            //增加地圖完成率
                            Cursor cursor = db.rawQuery("select complete from MAP_STATUS where mapid="+ map, null);
                            // When the stage has no MAP_STATUS row, no threshold is checked and
                            // the shop and bonus fields keep their loaded values.
                            if(cursor.getCount()!=0){

                                cursor.moveToFirst();
                                double before = cursor.getDouble(0);
                                // Progress gained is completeUnit × totalPhase; example: 25%
                                // before, 0.5 per phase over 24 phases gives 37%.
                                double after = before+completeUnit*totalPhase;

                                System.out.println("before:"+before+"   after:"+after);
                                //完成率跨過30%時開啟商店
                                if((before<30)&(after>=30)){
                                    // Crossing 30% opens the stage's shop; in the example (25 →
                                    // 37) it opens, and openShop keeps its id for the dialog.
                                    db.execSQL("update SHOP_STATUS set opened=1 where id="+openShop);
                                }
                                else{
                                    // Zeroing marks this reward as not earned, which
                                    // alertOtherReward relies on when it builds its message.
                                    openShop=0;
                                }
                                //50%獎金
                                if(before<50 && after>=50){
                                    // Crossing 50% pays bonus50 straight into gold; if it was not
                                    // crossed, bonus50 is set to 0 so no message lists it.
                                    db.execSQL("update ATTRIBUTE set gold=(gold+"+bonus50+")");
                                }
                                else{
                                    bonus50=0;
                                }
                                //100%獎金
                                if(before<100 && after>=100){
                                    // Crossing 100% pays bonus100; a single claim can cross 30, 50
                                    // and 100 at once and earn all three.
                                    db.execSQL("update ATTRIBUTE set gold=(gold+"+bonus100+")");
                                }
                                else{
                                    bonus100=0;
                                }
                                System.out.println("50:"+bonus50+"   100:"+bonus100);
                            }
                            // These threshold checks and field resets must finish before updateLv
                            // below, because its dialog chain ends in alertOtherReward, which
                            // reads these fields.
                            cursor.close();


                            //計算完成量
                            DecimalFormat df = new DecimalFormat("#.##");
                            // "#.##" rounds to at most two decimals before the value is put into
                            // the SQL text; example: 12.345 becomes "12.35".
                            String completeunit = df.format(completeUnit*totalPhase);


                            System.out.println("單位時間完成率="+completeUnit);
                            // Stored completion is clamped at 100 in SQL, while the thresholds
                            // above compare the unclamped sum.
                            db.execSQL("update MAP_STATUS set complete=(case when complete+"+completeunit+">100 then 100 else complete+"+completeunit+" end) where mapid="+map);

                            //給獎勵
                            updateLv(totalExp+battleExp);
                            System.out.println("update ATTRIBUTE set gold=(case when (gold+"+(totalGold+collectGold)+")<999999999 then (gold+"+(totalGold+collectGold)+") else 999999999 end)");
                            // Gold is capped at 999999999 here; the threshold bonuses above were
                            // added by separate updates that have no such cap.
                            db.execSQL("update ATTRIBUTE set gold=(case when (gold+"+(totalGold+collectGold)+")<999999999 then (gold+"+(totalGold+collectGold)+") else 999999999 end)");
                            db.execSQL("update ADVENTURE_MAIN set received=1 where id="+ adventureMainId);

                            // Same farm regain rule as the mission layouts, applied only to opened
                            // farms.
                            double cleanRegain = 0.005;
                            double tempPhase = totalPhase / 12 + (totalPhase % 12 == 0 ? 0 : 1);
                            cleanRegain *= tempPhase;
                            db.execSQL("update FARM_STATUS set cleanrate=(cleanrate-("+cleanRegain+"*level)) where opened=1");
                            db.execSQL("update FARM_STATUS set cleanrate=0 where cleanrate<0 and opened=1");


                            // When OTHER_ATTRIBUTE id 3 holds a nonzero value, the counter in
                            // OTHER_ATTRIBUTE id 4 grows by the number of phases.
                            Cursor cursorshop = db.rawQuery("select * from OTHER_ATTRIBUTE where id=3 and value!=0", null);
                            if(cursorshop.getCount()!=0){
                                db.execSQL("update OTHER_ATTRIBUTE set value=(value+"+totalPhase+") where id=4");
                            }
                            cursorshop.close();

                            db.close();


                            msgText.setVisibility(View.GONE);
                            getRewardBt.setEnabled(false);
                            getRewardBt.setText("獎勵已領取");
                            getRewardBt.setTextColor(Color.WHITE);
                            getRewardBt.setBackgroundResource(R.drawable.button_pressed);

                            // After a claim the redo block is shown, whatever the visibility
                            // checks below chose earlier.
                            findViewById(R.id.redoll).setVisibility(View.VISIBLE);
                        }
                    });
                    // Redo opens PrepareActivity for the same stage with its name and dayNight 2
                    // for night ("_n") or 1 for day.
                    redoBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {


                            Intent intent = new Intent(AdventureRecordActivity.this, PrepareActivity.class);
                            Bundle mBundle = new Bundle();
                            mBundle.putInt("stage", Integer.parseInt(mapStr.replace("_n","")));
                            mBundle.putString("stageName", recordStageName);
                            mBundle.putInt("dayNight", mapStr.contains("_n")?2:1);
                            intent.putExtras(mBundle);
                            // Request code 1 lets onActivityResult finish this screen when the
                            // started activity reports RESULT_OK.
                            startActivityForResult(intent, 1);
                        }
                    });
                    // Opens stage selection at the chapter parsed from the stage name.
                    chapterBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {


                            Intent intent = new Intent(AdventureRecordActivity.this, SelectStageActivity.class);
                            Bundle mBundle = new Bundle();
                            mBundle.putInt("chapter",chapter);
                            intent.putExtras(mBundle);
                            startActivityForResult(intent, 1);
                        }
                    });
                    // Opens the map with fromRecord=true, also under request code 1.
                    mapBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {


                            Intent intent = new Intent(AdventureRecordActivity.this, MapActivity.class);
                            Bundle mBundle = new Bundle();
                            mBundle.putBoolean("fromRecord", true);
                            intent.putExtras(mBundle);
                            startActivityForResult(intent, 1);
                        }
                    });
                    // Redo block visibility rules run in order and later ones win: shown when no
                    // adventure is still unreceived, hidden when a SKILL row has learned 2, 12 or
                    // 112, and hidden unless OTHER_ATTRIBUTE_2 id 3 has value 0.
                    SQLiteDatabase dbPrvCheck = DbUtil.getDb("idlebrave",this);
                    //沒有未領取的探險則顯示重做區塊
                    Cursor cursor4 = dbPrvCheck.rawQuery("select * from ADVENTURE_MAIN where received=0", null);
                    if(cursor4.getCount() == 0){
                        findViewById(R.id.redoll).setVisibility(View.VISIBLE);
                    }
                    cursor4.close();

                    //已學會指定技能則隱藏重做區塊
                    Cursor cursor3 = dbPrvCheck.rawQuery("select * from SKILL where learned in (2,12,112)", null);
                    // INVISIBLE hides the block but keeps its space in the layout, unlike the GONE
                    // used elsewhere.
                    if(cursor3.getCount()!=0){
                        findViewById(R.id.redoll).setVisibility(View.INVISIBLE);
                    }
                    cursor3.close();

                    Cursor cursor5 = dbPrvCheck.rawQuery("select * from OTHER_ATTRIBUTE_2 where id=3 and value=0", null);
                    if(cursor5.getCount()==0){
                        findViewById(R.id.redoll).setVisibility(View.INVISIBLE);
                    }
                    cursor5.close();
                    dbPrvCheck.close();


                    // Confirm-then-end cancel for normal stages; the reload then shows the reward
                    // button enabled with partial rewards.
                    cancelBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AlertDialog alertDialog = new AlertDialog.Builder(AdventureRecordActivity.this).create();
                            alertDialog.setTitle("中斷探險？");
                            alertDialog.setMessage("仍可領取已完成部分獎勵");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
                                            db.execSQL("update ADVENTURE_MAIN set isend=1 where id="+ adventureMainId);
                                            db.close();

                                            cancelBt.setVisibility(View.GONE);
                                            msgText.setVisibility(View.GONE);
                                            getRewardBt.setEnabled(true);
                                            getRewardBt.setText("領取獎勵");
                                            getRewardBt.setTextColor(Color.BLACK);
                                            getRewardBt.setBackgroundResource(R.drawable.imgbuttonstyle);

                                            Intent intent = new Intent(AdventureRecordActivity.this, AlarmReceiver.class);
                                            PendingIntent sender = PendingIntent.getBroadcast(AdventureRecordActivity.this, 123636203, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                            alarmManager.cancel(sender);
                                            System.out.println("中止計時");

                                            loadRecord();

                                        }
                                    });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    });
                }
                // The asset database used for STAGE_SUB is closed here whether or not the stage
                // row existed.
                cursor2.close();
                db2.close();

            }

            //更改按鈕
            if(isEnd==0){
                // Final button state: isEnd 0 means in progress (reward disabled); ended and not
                // received leaves the reward enabled and hides cancel; ended and received shows
                // the claimed state. The listeners attached above stay registered but act only
                // when the button is enabled.
                msgText.setVisibility(View.GONE);
                getRewardBt.setEnabled(false);
                getRewardBt.setText("探險進行中");
                getRewardBt.setTextColor(Color.WHITE);
                getRewardBt.setBackgroundResource(R.drawable.button_pressed);
            }
            else{
                if(received==0){
                    msgText.setVisibility(View.GONE);
                    cancelBt.setVisibility(View.GONE);
                }
                else{
                    msgText.setVisibility(View.GONE);
                    getRewardBt.setEnabled(false);
                    getRewardBt.setText("獎勵已領取");
                    getRewardBt.setTextColor(Color.WHITE);
                    getRewardBt.setBackgroundResource(R.drawable.button_pressed);
                    cancelBt.setVisibility(View.GONE);
                }
            }
        }
        // The outer ADVENTURE_MAIN cursor is closed only after every branch, because the branches
        // read its values through the fields set above.
        cursor.close();
        db.close();
    }

    /**
     * Looks up the display name of an id in the given asset table; it returns an empty string when
     * no row matches.
     */
    public String translateAttribute(String tableName, int id){
        SQLiteDatabase db = DbUtil.getDbAsset("idlebrave_asset",this);
        //取得該id的名稱
        String attributeItem="";
        // The table name is concatenated into the SQL, so callers pass fixed names such as
        // "MONSTER" or "MATERIAL".
        Cursor cursor = db.rawQuery("select * from "+tableName+" where id="+id, null);
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            // The name is read from column 1 by position, so the table must keep its name in the
            // second column.
            attributeItem = cursor.getString(1);
        }
        cursor.close();
        db.close();
        return attributeItem;
    }


    /**
     * Adds exp to the player, raising the level while the exp covers the remaining requirement,
     * then applies stat growth, backpack slots and the reward dialog chain.
     */
    public void updateLv(int exp){
        //---------------------加入經驗值---------------------
        SQLiteDatabase db = DbUtil.getDb("idlebrave",this);
        // The needexp column holds the exp still missing for the next level, not a running total.
        Cursor attributes = db.rawQuery("select lv,needexp,job from ATTRIBUTE", null);
        if(attributes.getCount()!=0){
            attributes.moveToFirst();
            int lv = attributes.getInt(0);
            int needexp = attributes.getInt(1);
            int job = attributes.getInt(2);
            // changelv counts the levels gained; every needexp after the first comes from
            // calculateNeedExp for the level after the one reached.
            int changelv = 0;

            // Jobs above 10 can reach level 150; other jobs stop at 99, and leftover exp beyond
            // the cap is dropped.
            if(job>10){
                while(exp>0&&lv+changelv<150){
                    // Example: level 10 with 500 still needed and 2000 exp gives level 11 with
                    // 1500 left, and needexp becomes calculateNeedExp(12); if 1500 is less than
                    // that, needexp shrinks by 1500 and the loop ends.
                    if(exp>=needexp){
                        exp-=needexp;
                        changelv++;
                        needexp = calculateNeedExp(lv+changelv+1, charaJob);

                    }
                    else{
                        // A partial gain lowers the remaining requirement, so the next reward
                        // continues from where this one stopped.
                        needexp-=exp;
                        exp=0;
                    }
                }

            }
            else{
                while(exp>0&&lv+changelv<99){
                    if(exp>=needexp){
                        exp-=needexp;
                        changelv++;
                        needexp = calculateNeedExp(lv+changelv+1, charaJob);
                    }
                    else{
                        needexp-=exp;
                        exp=0;
                    }
                }
            }


            // needexp is cleared only when the stored level was already at the cap for the job in
            // charaJob.
            int newlv = lv+changelv;
            if(lv==99&&charaJob<10){
                needexp = 0;
            }
            if(lv==150&&charaJob>10){
                needexp = 0;
            }
            // This update has no WHERE clause, so every ATTRIBUTE row receives the new level and
            // requirement.
            db.execSQL("update ATTRIBUTE set lv="+newlv+",needexp="+needexp);

            //加上職業升級時所得之能力值
            System.out.println("select hpunit,mpunit,atkunit,defunit,fireunit,waterunit,windunit,lightunit,darkunit from JOB where id="+job);
            // Stat growth applies only when at least one level was gained, using the per-job
            // increments from the JOB table.
            int hpunit,mpunit,atkunit,defunit,fireunit,waterunit,windunit,lightunit,darkunit;
            //依職業不同需計算之單位值不同
            if(changelv!=0){
                SQLiteDatabase d2 = DbUtil.getDbAsset("idlebrave_asset",this);
                Cursor cursor = d2.rawQuery("select hpunit,mpunit,atkunit,defunit,fireunit,waterunit,windunit,lightunit,darkunit from JOB where id="+job, null);
                if(cursor.getCount()!=0){
                    cursor.moveToFirst();
                    int addtime;
                    // Stats grow each time an even level is reached: from 9 gaining 3 (to 10, 11,
                    // 12) gives (3+1)/2 = 2 increments; from 10 gaining 3 (to 11, 12, 13) gives
                    // 3/2 = 1.
                    if(lv%2==1) addtime = (changelv+1)/2;//每兩級增加一次
                    else addtime = (changelv)/2;
                    System.out.println("add time="+addtime);
                    // Each stat increment is its JOB unit times the number of growth steps.
                    hpunit = cursor.getInt(0)*addtime;
                    mpunit = cursor.getInt(1)*addtime;
                    atkunit = cursor.getInt(2)*addtime;
                    defunit = cursor.getInt(3)*addtime;
                    fireunit = cursor.getInt(4)*addtime;
                    waterunit = cursor.getInt(5)*addtime;
                    windunit = cursor.getInt(6)*addtime;
                    lightunit = cursor.getInt(7)*addtime;
                    darkunit = cursor.getInt(8)*addtime;

                    System.out.println("update ATTRIBUTE set hp=(hp+"+hpunit+"),mp=(mp+"+mpunit+"),atk=(atk+"+atkunit+
                            "),def=(def+"+defunit+"),fire=(fire+"+fireunit+"),water=(water+"+waterunit+
                            "),wind=(wind+"+windunit+"),light=(light+"+lightunit+"),dark=(dark+"+darkunit+")");
                    db.execSQL("update ATTRIBUTE set hp=(hp+"+hpunit+"),mp=(mp+"+mpunit+"),atk=(atk+"+atkunit+
                            "),def=(def+"+defunit+"),fire=(fire+"+fireunit+"),water=(water+"+waterunit+
                            "),wind=(wind+"+windunit+"),light=(light+"+lightunit+"),dark=(dark+"+darkunit+")");
                }
                cursor.close();
                d2.close();
            }

            if(newlv>=10){
                // Backpack slots with id up to 3 + level/10 are unlocked; example: level 27
                // unlocks ids 1 to 5.
                db.execSQL("update BACKPACK set available=1 where id<="+(3+(newlv/10)));
            }



            // Dialog order: level-up, then backpack growth if the tens digit changed and the new
            // level is under 70, then the pet roll on night stages with stage exp, otherwise
            // alertOtherReward.
            if(newlv>lv){
                final int finallv = lv;
                // Despite its name this holds the new level; the backpack dialog compares tens
                // digits of old and new level.
                final int finalchangelv = newlv;

                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("等級提升！");
                alertDialog.setMessage("等級 "+lv+"->"+newlv);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if(finallv/10!=finalchangelv/10&&finalchangelv<70){
                                    AlertDialog alertDialog2 = new AlertDialog.Builder(AdventureRecordActivity.this).create();
                                    alertDialog2.setTitle("背包容量提升！");
                                    // Example: going from level 28 to 31 shows backpack capacity 5
                                    // -> 6.
                                    alertDialog2.setMessage("背包容量 "+(3+(finallv/10))+"->"+(3+(finalchangelv/10)));
                                    alertDialog2.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                    //Pet
                                                    if(mapStr.contains("_n") && totalExp!=0) checkPet();
                                                    else alertOtherReward();
                                                }
                                            });
                                    alertDialog2.show();
                                }
                                //Pet
                                else if(mapStr.contains("_n") && totalExp!=0) checkPet();
                                else alertOtherReward();
                            }
                        });
                alertDialog.show();
            }
            else{
                // With no level gained the chain skips to the same pet-or-extra-reward step; the
                // pet path does not go on to alertOtherReward.
                if(mapStr.contains("_n") && totalExp!=0){
                    checkPet();
                }
                else{
                    alertOtherReward();
                }
            }
        }
        attributes.close();
        db.close();
    }


    /**
     * Battle exp of one defeated monster: MONSTER.exp, or 0 when there is no such monster.
     */
    int findMonsterExp(int monsterId){
        return new MonsterInfo(monsterId, this).exp;
    }

    /**
     * Gold of one collected material: MATERIAL.gold, or 0 when there is no such material.
     */
    int findMaterialGold(int materialId){
        // Material gold comes from the asset database; a fresh handle is opened and closed on each
        // call.
        SQLiteDatabase db = DbUtil.getDbAsset("idlebrave_asset",this);
        int gold = 0;
        // The id is bound as a query argument instead of being concatenated into the SQL.
        Cursor cursor = db.rawQuery("select gold from MATERIAL where id=?", new String[]{String.valueOf(materialId)});
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            gold = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return gold;
    }

    /**
     * Exp needed to reach a level: fixed values at anchor levels, and for other levels a weighted
     * sum of the two previous levels, with weights that change by level range.
     */
    public static int calculateNeedExp(int lv, int job){
        System.out.println("charaJob="+job);

        // Each unlisted level recurses until it reaches anchors; lv is expected to be at least 1,
        // since the recursion stops only at the table entries.
        if(lv==1) return 100;
        else if(lv==2) return 100;
        else if(lv==5) return 300;
        else if(lv==10) return 1800;
        else if(lv==15) return 9800;
        else if(lv==20) return 50000;
        else if(lv==25) return 80000;
        else if(lv==30) return 150000;

        else if(lv==34) return 230000;
        else if(lv==35) return 265000;
        else if(lv==40) return 450000;
        else if(lv==45) return 650000;
        else if(lv==50) return 950000;

        else if(lv==54) return 1100000;
        else if(lv==55) return 1200000;
        else if(lv==60) return 1600000;
        else if(lv==65) return 1850000;
        else if(lv==70) return 2300000;

        else if(lv==74) return 2500000;
        else if(lv==75) return 2600000;
        else if(lv==80) return 3000000;
        else if(lv==85) return 3200000;
        else if(lv==90) return 3800000;

        else if(lv==94) return 3900000;
        else if(lv==95) return 4000000;
        else if(lv==99) return 4800000;
        else if(lv==100){
            // Level 100 needs 5000000 for jobs above 10 and 0 for others; levels 101 to 104 are
            // derived from this value, so they depend on the job too.
            if(job>10){
                System.out.println("return 5000000");
                return 5000000;
            }

            else return 0;
        }
        else if(lv==105) return 5600000;
        else if(lv==110) return 6100000;
        else if(lv==115) return 6600000;
        else if(lv==120) return 7200000;

        else if(lv==124) return 7600000;
        else if(lv==125) return 7750000;
        else if(lv==130) return 8300000;
        else if(lv==135) return 9000000;
        else if(lv==140) return 9500000;

        else if(lv==145) return 10200000;
        else if(lv==150) return 11000000;
        else if(lv==151) return 0;
        else{
            //未列出的等級由前兩級遞推
            if(lv>80){
                // Above 80 the weights are 0.5 and 0.52, each term truncated to int separately
                // before adding.
                return (int)(calculateNeedExp(lv-1, job)*0.5)+(int)(calculateNeedExp(lv-2, job)*0.52);
            }
            else if(lv>60){
                return (int)(calculateNeedExp(lv-1, job)*0.5)+(int)(calculateNeedExp(lv-2, job)*0.55);
            }
            else if(lv>40){
                return (int)(calculateNeedExp(lv-1, job)*0.5)+(int)(calculateNeedExp(lv-2, job)*0.6);
            }
            else if(lv>20){
                return (int)(calculateNeedExp(lv-1, job)*0.5)+(int)(calculateNeedExp(lv-2, job)*0.7);
            }
            else{
                // Up to 20 the weights are 0.7 on the previous level and 1 on the one before:
                // level 3 = 70 + 100 = 170, level 4 = 119 + 100 = 219, level 6 = 210 + 219 = 429.
                return (int)(calculateNeedExp(lv-1, job)*0.7)+calculateNeedExp(lv-2, job);
            }

        }
    }

    /**
     * Shows the name of the shop in openShop as newly opened; it does nothing when openShop is 0.
     */
    public void checkOpenShop(){

        if(openShop!=0){

            String name="";
            SQLiteDatabase db = DbUtil.getDbAsset("idlebrave_asset",this);
            // An unknown shop id leaves the name empty, but the dialog is still shown.
            Cursor cursor = db.rawQuery("select name from SHOP where id="+ openShop, null);
            if(cursor.getCount()!=0){
                cursor.moveToFirst();
                name = cursor.getString(0);
            }
            cursor.close();
            db.close();

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("開啟新功能！");
            alertDialog.setMessage("「"+name+"」開啟了");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }

    }

    /**
     * Lists the shop unlock and the 50% and 100% bonuses still set after a claim, then continues
     * to alertRareItem; when all three are 0 it goes straight to alertRareItem.
     */
    public void alertOtherReward(){
        if(openShop==0 && bonus50==0 && bonus100==0){
            alertRareItem();
        }
        else{

            String msg="";

            // Outside normal stages these fields keep their default 0, so cross, dungeon and boss
            // claims skip straight to the rare-item check.
            if(openShop!=0){
                SQLiteDatabase db = DbUtil.getDbAsset("idlebrave_asset",this);
                Cursor cursor = db.rawQuery("select name from SHOP where id="+ openShop, null);
                if(cursor.getCount()!=0){
                    cursor.moveToFirst();
                    msg = "開啟功能："+cursor.getString(0)+"\n";
                }
                cursor.close();
                db.close();
            }
            // Lines are appended in the order shop, 50% bonus, 100% bonus, each ending with a
            // newline.
            if(bonus50!=0){
                msg += "關卡50%獎勵："+"$"+bonus50+"\n";
            }
            if(bonus100!=0){
                msg += "關卡100%獎勵："+"$"+bonus100+"\n";
            }
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("額外獎勵");
            alertDialog.setMessage(msg);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The rare-item check runs only after this dialog is dismissed, so the
                            // two dialogs do not stack.
                            alertRareItem();
                        }
                    });
            alertDialog.show();
        }

    }

    /**
     * Pet roll for night stages: shop 11 must be open, then the stage's pet rate decides whether a
     * catch happens, and a weighted pick chooses which monster.
     */
    public void checkPet(){
        SQLiteDatabase db = DbUtil.getDb("idlebrave",this);
        //商店id=11開啟否
        Cursor cursorItem = db.rawQuery("select * from SHOP_STATUS where id=11 and opened=1", null);
        // When shop 11 is not open, the method closes its cursor and database and returns before
        // any roll.
        if(cursorItem.getCount()==0){
            cursorItem.close();
            db.close();
            return;
        }
        cursorItem.close();

        SQLiteDatabase db2 = DbUtil.getDbAsset("idlebrave_asset",this);
        System.out.println("select petrate from STAGE_SUB where id="+ map);
        // petrate is a probability compared against Math.random(); 0 never catches and 1 or more
        // always rolls a monster.
        Cursor cursor2 = db2.rawQuery("select petrate from STAGE_SUB where id="+ map, null);
        if(cursor2.getCount()!=0){
            cursor2.moveToFirst();
            double rate = cursor2.getDouble(0);
            if(Math.random()<rate){
                double rare = Math.random();
                System.out.println("select A.monsterid,A.rare,B.name,B.forpet from STAGE_MONSTER A,MONSTER B where A.monsterid=B.id and stageId="+ map+" order by rare");
                // Stage monsters are sorted by the rare column, which the loop below treats as
                // ascending cumulative thresholds.
                Cursor cursor3 = db2.rawQuery("select A.monsterid,A.rare,B.name,B.forpet from STAGE_MONSTER A,MONSTER B where A.monsterid=B.id and stageId="+ map+" order by rare", null);
                if(cursor3.getCount()!=0){
                    int[] id = new int[cursor3.getCount()],
                            rarity = new int[cursor3.getCount()],
                            forpet = new int[cursor3.getCount()];
                    String[] name = new String[cursor3.getCount()];

                    cursor3.moveToFirst();

                    for(int q=0;q<cursor3.getCount();q++){
                        id[q] = cursor3.getInt(0);
                        rarity[q] = cursor3.getInt(1);
                        name[q] = cursor3.getString(2);
                        forpet[q] = cursor3.getInt(3);
                        System.out.println(id[q] +"  " +rarity[q] +"  " +name[q]+"  " +forpet[q]+"  ");

                        cursor3.moveToNext();

                    }
                    // The pick is random × the largest threshold; example: thresholds 50, 80, 100
                    // and random 0.6 give 60, which first falls below 80.
                    double rate2 = rare*rarity[cursor3.getCount()-1];
                    System.out.println("rate=0~"+rarity[cursor3.getCount()-1]);
                    System.out.println("pick="+rate2);

                    for(int q3=0;q3<rarity.length;q3++){
                        if(rate2<rarity[q3]){
                            // An entry that is not flagged for pets is skipped; because thresholds
                            // ascend, the first later pet-flagged entry is taken instead, and if
                            // none exists there is no catch.
                            if(forpet[q3]==1){

                                // A monster without a PET_STATUS row becomes a new pet with extra
                                // 0; an existing pet gains one extra level.
                                Cursor cursor4 = db.rawQuery("select * from PET_STATUS where monsterid="+ id[q3], null);
                                //新寵物
                                if(cursor4.getCount()==0){
                                    db.execSQL("insert into PET_STATUS (monsterId,extra,equiped,justfound)"+
                                            " values("+id[q3]+",0,0,0)");

                                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                                    alertDialog.setTitle("捕獲寵物");
                                    alertDialog.setMessage(name[q3]+"");
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    alertDialog.show();
                                }
                                //extra level +1
                                else{
                                    cursor4.moveToFirst();
                                    String levelinfo;

                                    // Extra levels stop at 10: from 9 the dialog shows "(MAX)",
                                    // and a pet already at 10 gets neither an update nor a dialog.
                                    if(cursor4.getInt(1)<10){//尚未達到最大extra等級

                                        if(cursor4.getInt(1)==9){
                                            levelinfo = "\n\n    "+name[q3]+"(+"+cursor4.getInt(1)+") -> (MAX)";
                                        }
                                        else{

                                            levelinfo = "\n\n    "+name[q3]+"(+"+cursor4.getInt(1)+") -> (+"+(cursor4.getInt(1)+1)+")";
                                        }
                                        db.execSQL("update PET_STATUS set extra=(extra+1) where monsterid="+id[q3]);


                                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                                        alertDialog.setTitle("捕獲寵物");
                                        alertDialog.setMessage(name[q3]+levelinfo);
                                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.show();
                                    }

                                }
                                cursor4.close();

                                // Stops at the first pet-flagged match so one roll yields at most
                                // one pet.
                                break;
                            }


                        }
                    }
                }
                cursor3.close();
            }
        }
        // Both handles are closed here on every path past the shop check.
        cursor2.close();
        db2.close();
        db.close();
    }

    /**
     * Reports a rare item found during this adventure: any record of type 'rareitem' marks the
     * current map's rareitem flag and shows the item name from the asset table.
     */
    public void alertRareItem(){
        SQLiteDatabase db = DbUtil.getDb("idlebrave",this);
        // The join follows main id to sub-records to records of type 'rareitem' for this adventure
        // only.
        Cursor cursor = db.rawQuery("select A.id,B.id,C.typeid from ADVENTURE_MAIN A,ADVENTURE_SUB B,ADVENTURE_RECORD C where A.id=B.mainid and B.id=c.subid and C.type='rareitem' and A.id="+this.adventureMainId, null);
        System.out.println("select A.id,B.id,C.typeid from ADVENTURE_MAIN A,ADVENTURE_SUB B,ADVENTURE_RECORD C where A.id=B.mainid and B.id=c.subid and C.type='rareitem' and A.id="+this.adventureMainId);
        System.out.println("getCount()="+cursor.getCount());
        if(cursor.getCount()!=0){
            // map is the normal-stage id; in the other layouts it stays 0.
            db.execSQL("update MAP_STATUS set rareitem=1 where mapid="+this.map);
            System.out.println("update MAP_STATUS set rareitem=1 where mapid="+this.map);
            String name="";
            SQLiteDatabase db2 = DbUtil.getDbAsset("idlebrave_asset",this);
            // The item name is looked up by stage id; with no match the dialog still appears with
            // an empty name.
            Cursor cursor2 = db2.rawQuery("select name from RAREITEM where stage="+this.map, null);
            if(cursor2.getCount()!=0){
                cursor2.moveToFirst();
                name = cursor2.getString(0);
            }
            cursor2.close();
            db2.close();
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("稀有道具");
            alertDialog.setMessage("獲得稀有道具\n"+"「"+name+"」\n可至公佈欄領取獎勵");
            // AlertDialog buttons dismiss the dialog after their listener runs, so the empty
            // listener still closes it.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "確定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.show();
        }
        cursor.close();
        db.close();
    }

    /**
     * Screens started from here with request code 1 that return RESULT_OK close this screen too,
     * passing RESULT_OK up to whatever opened it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==1&&resultCode==Activity.RESULT_OK){
            setResult(Activity.RESULT_OK);
            AdventureRecordActivity.this.finish();
        }
    }



    /**
     * Worker-thread task that posts a cross-mission result and hands the response body to the
     * UI-thread Handler; it reads this activity's fields when run, not when built.
     */
    class MyDataSender implements Runnable{

        Handler handler;
        String user;

        /**
         * The first two arguments are accepted but not kept.
         */
        public MyDataSender(int dayNight,AdventureRecordActivity activity,Handler handler, String user){
            this.handler = handler;//接受传递过来的handler
            this.user = user;//接收user的名字
        }

        @Override
        public void run() {

            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
            // Player name, avatar and title come from the first ATTRIBUTE row; when there is no
            // row, empty strings are posted.
            Cursor cursormsg = db.rawQuery("select name,job,lv,avatar,title from ATTRIBUTE", null);
            String jpnChara="",charAvatar="",charTitle="", charTitleMsg="",chara="";
            int job;
            if(cursormsg.getCount()!=0){
                cursormsg.moveToFirst();
                jpnChara = cursormsg.getString(0);
                job = cursormsg.getInt(1);
                cursormsg.getString(2);
                charAvatar= cursormsg.getString(3);
                charTitle=  cursormsg.getString(4);

                // A null or empty title is sent as an empty string.
                if(charTitle ==null || "".equals(charTitle)){
                    charTitle="";
                    charTitleMsg = "";
                }
                else{
                    charTitleMsg = "["+charTitle+"] ";
                }
                chara = charTitleMsg+jpnChara;
                // With a row present, user is replaced by the account from CommonUtil whatever the
                // job value is.
                switch(job){
                    default:
                        user = CommonUtil.getAccount(AdventureRecordActivity.this);
                }



            }
            cursormsg.close();
            db.close();



            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost;
                // CommonUtil.debugMode chooses between the test and production script paths on the
                // configured server.
                if(CommonUtil.debugMode){
                    //測試用腳本
                    httppost = new HttpPost("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/sendmissiondata.jsp");
                }
                else{
                    //正式腳本
                    httppost = new HttpPost("http://"+CommonUtil.SERVERIP+"/idlebrave_web/sendmissiondata.jsp");
                }

                List< BasicNameValuePair> nameValuePairs = new ArrayList< BasicNameValuePair>();
                System.out.println("send avatar="+charAvatar);
                System.out.println("send title="+charTitle);
                System.out.println("send chara="+jpnChara);
                System.out.println("send user="+user);


                nameValuePairs.add(new BasicNameValuePair("avatar",charAvatar));
                nameValuePairs.add(new BasicNameValuePair("title",charTitle));
                nameValuePairs.add(new BasicNameValuePair("chara",jpnChara));
                nameValuePairs.add(new BasicNameValuePair("user",user));

                // The mission field is the cross-mission id without the "_c" suffix.
                String map = mapStr.replace("_c", "");
                nameValuePairs.add(new BasicNameValuePair("mission",map));

                // complete is round(totalPhase × completeUnit), the same damage figure shown in
                // the claim dialog.
                String complete = Math.round(totalPhase*completeUnit)+"";
                nameValuePairs.add(new BasicNameValuePair("complete",complete));

                // Form fields are encoded as UTF-8 so names and titles in non-ASCII text survive
                // the post.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                String jsonOutput = EntityUtils.toString(response.getEntity());

                //回到主線程更新UI
                Message msg = new Message();
                // The response body travels under the key "jsonOutput", which the Handler in the
                // claim listener reads back.
                Bundle bundle = new Bundle();
                bundle.putString("jsonOutput", jsonOutput);
                msg.setData(bundle);
                // Sending through the Handler moves processing of the reply back to the UI thread
                // where the Handler was created.
                handler.sendMessage(msg);



            } catch (Exception e) {
                // Any network or parsing failure is only printed; no message is sent, so the UI
                // gets no reply for that attempt.
                System.out.println(e.toString());
            }
        }
    };

    /**
     * Same flow as MyDataSender for dungeons; the reply triggers the contribution dialog in the
     * dungeon claim handler.
     */
    class DungeonDataSender implements Runnable{

        Handler handler;
        String user;
        int dungeonId;

        /**
         * Unlike the other senders, the id passed in is kept and posted as the mission.
         */
        public DungeonDataSender(int dungeonId,AdventureRecordActivity activity,Handler handler, String user){
            this.handler = handler;//接受传递过来的handler
            this.user = user;//接收user的名字
            this.dungeonId = dungeonId;//接收迷宮id
        }

        @Override
        public void run() {

            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
            // OTHER_ATTRIBUTE_2 id 2 is joined in to supply the playerId field; without that row
            // the cursor is empty and empty strings are posted.
            Cursor cursormsg = db.rawQuery("select A.name,A.job,A.lv,A.avatar,A.title,B.value from ATTRIBUTE A,OTHER_ATTRIBUTE_2 B where B.id=2", null);
            String jpnChara="",charAvatar="",charTitle="", charTitleMsg="",chara="",playerId="";
            int job;
            if(cursormsg.getCount()!=0){
                cursormsg.moveToFirst();
                jpnChara = cursormsg.getString(0);
                job = cursormsg.getInt(1);
                cursormsg.getString(2);
                charAvatar= cursormsg.getString(3);
                charTitle=  cursormsg.getString(4);
                playerId = cursormsg.getString(5);

                if(charTitle ==null || "".equals(charTitle)){
                    charTitle="";
                    charTitleMsg = "";
                }
                else{
                    charTitleMsg = "["+charTitle+"] ";
                }
                chara = charTitleMsg+jpnChara;
                switch(job){
                    default:
                        user = CommonUtil.getAccount(AdventureRecordActivity.this);
                }



            }
            cursormsg.close();
            db.close();



            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost;
                if(CommonUtil.debugMode){
                    //測試用腳本
                    httppost = new HttpPost("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/senddungeonmissiondata.jsp");
                }
                else{
                    //正式腳本
                    httppost = new HttpPost("http://"+CommonUtil.SERVERIP+"/idlebrave_web/senddungeonmissiondata.jsp");
                }

                List< BasicNameValuePair> nameValuePairs = new ArrayList< BasicNameValuePair>();
                System.out.println("send avatar="+charAvatar);
                System.out.println("send title="+charTitle);
                System.out.println("send chara="+jpnChara);
                System.out.println("send user="+user);


                nameValuePairs.add(new BasicNameValuePair("avatar",charAvatar));
                nameValuePairs.add(new BasicNameValuePair("title",charTitle));
                nameValuePairs.add(new BasicNameValuePair("chara",jpnChara));
                nameValuePairs.add(new BasicNameValuePair("user",user));
                nameValuePairs.add(new BasicNameValuePair("playerId",playerId));
                nameValuePairs.add(new BasicNameValuePair("mission",dungeonId+""));

                // complete here is the phase count, not damage.
                nameValuePairs.add(new BasicNameValuePair("complete",Math.round(totalPhase)+""));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                String jsonOutput = EntityUtils.toString(response.getEntity());

                //回到主線程更新UI
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("jsonOutput", jsonOutput);
                msg.setData(bundle);
                handler.sendMessage(msg);



            } catch (Exception e) {
                // On failure no message is posted, so the contribution dialog never appears for
                // that claim.
                System.out.println(e.toString());
            }
        }
    };

    /**
     * Same flow as MyDataSender for boss missions, posting bossId and the rounded damage.
     */
    class BossDataSender implements Runnable{

        Handler handler;
        String user;

        /**
         * The first two arguments are accepted but not kept.
         */
        public BossDataSender(int dayNight,AdventureRecordActivity activity,Handler handler, String user){
            this.handler = handler;//接受传递过来的handler
            this.user = user;//接收user的名字
        }

        @Override
        public void run() {

            SQLiteDatabase db = DbUtil.getDb("idlebrave",AdventureRecordActivity.this);
            Cursor cursormsg = db.rawQuery("select name,job,lv,avatar,title from ATTRIBUTE", null);
            String jpnChara="",charAvatar="",charTitle="", charTitleMsg="",chara="";
            int job;
            if(cursormsg.getCount()!=0){
                cursormsg.moveToFirst();
                jpnChara = cursormsg.getString(0);
                job = cursormsg.getInt(1);
                cursormsg.getString(2);
                charAvatar= cursormsg.getString(3);
                charTitle=  cursormsg.getString(4);

                if(charTitle ==null || "".equals(charTitle)){
                    charTitle="";
                    charTitleMsg = "";
                }
                else{
                    charTitleMsg = "["+charTitle+"] ";
                }
                chara = charTitleMsg+jpnChara;
                switch(job){
                    default:
                        user = CommonUtil.getAccount(AdventureRecordActivity.this);
                }



            }
            cursormsg.close();
            db.close();



            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost;
                if(CommonUtil.debugMode){
                    //測試用腳本
                    httppost = new HttpPost("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/sendbossmissiondata.jsp");
                }
                else{
                    //正式腳本
                    httppost = new HttpPost("http://"+CommonUtil.SERVERIP+"/idlebrave_web/sendbossmissiondata.jsp");
                }

                List< BasicNameValuePair> nameValuePairs = new ArrayList< BasicNameValuePair>();
                System.out.println("send avatar="+charAvatar);
                System.out.println("send title="+charTitle);
                System.out.println("send chara="+jpnChara);
                System.out.println("send user="+user);


                nameValuePairs.add(new BasicNameValuePair("avatar",charAvatar));
                nameValuePairs.add(new BasicNameValuePair("title",charTitle));
                nameValuePairs.add(new BasicNameValuePair("chara",jpnChara));
                nameValuePairs.add(new BasicNameValuePair("user",user));
                // bossId was set by loadRecord from BOSS_MISSION column 2; it stays -1 if no row
                // was found.
                nameValuePairs.add(new BasicNameValuePair("mission",bossId+""));

                System.out.println("send complete="+totalPhase*completeUnit);
                // The damage posted matches the value in the boss claim dialog and uses
                // completeUnit with every bonus applied.
                nameValuePairs.add(new BasicNameValuePair("complete",Math.round(totalPhase*completeUnit)+""));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                String jsonOutput = EntityUtils.toString(response.getEntity());

                //回到主線程更新UI
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("jsonOutput", jsonOutput);
                msg.setData(bundle);
                handler.sendMessage(msg);



            } catch (Exception e) {
                // Failures are only printed; the Handler gets no message.
                System.out.println(e.toString());
            }
        }
    };
}
