/*
 * Shows the cost, time and effect of training one skill and, on confirmation, pays for it, marks
 * the skill as in training and schedules an alarm for when training ends. onCreate reads the skill
 * row from the asset database by the skillSerial extra. When lvup is set, it also reads the
 * player's SKILL row to choose level 2 or 3. That level decides which costs and texts are shown
 * and which learned value the start button's handler writes. The handler deducts gold, stores the
 * finish time in OTHER_ATTRIBUTE and sets an alarm that fires AlarmTrainingReceiver.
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
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class LearnSkillActivity extends Activity {
    /**
     * Training time shown in minutes; it is multiplied by CommonUtil.TIMEUNIT to give the
     * millisecond offset used for the finish time and the alarm.
     */
    int timeNeed=0;
    /**
     * Level being trained: 1 by default, and 2 or 3 only on the lvup path.
     */
    int lv = 1;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_learnskill);
        UIUtil.setViewSize_Linear(this,R.id.startbt,0.375,0.06);
        Bundle bundle = getIntent().getExtras();
        String skillSerial = bundle.getString("skillSerial");
        boolean lvup=false;
        try{
            // getBoolean returns false when the key is absent, so lvup defaults to false.
            lvup = bundle.getBoolean("lvup");
        }catch(Exception ex){}
        SQLiteDatabase db_asset;
        db_asset = DbUtil.getDbAsset("idlebrave_asset",LearnSkillActivity.this);
        Cursor cursor = db_asset.rawQuery("select * from SKILL where id=?",new String[]{skillSerial});
        if(lvup){
            SQLiteDatabase db;
            db = DbUtil.getDbAsset("idlebrave",LearnSkillActivity.this);
            // The id arrives as text and is cast, so it compares against the integer id column.
            Cursor cursor2 = db.rawQuery("select * from SKILL where id=cast(? as integer)",new String[]{skillSerial});
            if(cursor2.getCount()!=0){
                cursor2.moveToFirst();
                // Column 1 holds the learned value: 1 leads to training level 2 and 11 to level 3.
                // Any other value, or no row at all, keeps lv at 1.
                int learned = cursor2.getInt(1);
                if(learned==1){
                    lv=2;
                }else if(learned==11){
                    lv=3;
                }
            }
            cursor2.close();
            db.close();
        }
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            TextView skillserial = (TextView)findViewById(R.id.skillserial);
            TextView skillname = (TextView)findViewById(R.id.skillname);
            ImageView skillweapon = (ImageView)findViewById(R.id.skillweapon);
            TextView skilleffect = (TextView)findViewById(R.id.skilleffect);
            TextView skillmp = (TextView)findViewById(R.id.skillmp);
            TextView needmoney = (TextView)findViewById(R.id.needmoneytext);
            TextView needtime = (TextView)findViewById(R.id.needtimetext);
            TextView description = (TextView)findViewById(R.id.descriptiontext);
            skillserial.setVisibility(View.GONE);
            skillserial.setText(String.valueOf(cursor.getInt(0)));
            skillname.setText(cursor.getString(1));
            if(lv>1){
                skillname.setText(cursor.getString(1)+" LV"+lv);
            }
            // Column 6 names a weapon drawable, with "0" meaning none, in which case the image is
            // hidden.
            if(!cursor.getString(6).equals("0")){
                skillweapon.setImageResource(getResources().getIdentifier(cursor.getString(6),"drawable",getPackageName()));
            }else{
                skillweapon.setVisibility(View.GONE);
            }
            // Column 7 is the fee, 8 the time and 10 the MP. For levels 2 and 3, each is raised by
            // half its value using integer division, so a fee of 25 becomes 25 + 12 = 37 and a
            // time of 5 becomes 7.
            int needMoney;
            if(lv==1){
                skilleffect.setText(CommonUtil.transEffect(CommonUtil.buildEffectString(cursor.getString(2),cursor.getString(3))));
                skillmp.setText("需求MP："+cursor.getInt(10));
                needMoney=cursor.getInt(7);
                needmoney.setText("訓練費用：$"+needMoney);
                timeNeed = cursor.getInt(8);
                needtime.setText("訓練時間："+timeNeed+"min");
                description.setText(cursor.getString(9));
            }else{
                // Levels above 1 pass lv to buildEffectString as well.
                skilleffect.setText(CommonUtil.transEffect(CommonUtil.buildEffectString(cursor.getString(2),cursor.getString(3),lv)));
                skillmp.setText("需求MP："+(cursor.getInt(10)+cursor.getInt(10)/2));
                needMoney=(cursor.getInt(7)+cursor.getInt(7)/2);
                needmoney.setText("訓練費用：$"+needMoney);
                timeNeed = cursor.getInt(8)+cursor.getInt(8)/2;
                needtime.setText("訓練時間："+timeNeed+"min");
                description.setText(cursor.getString(9));
            }
            // Copied into a local so the click listener can read it; it always equals timeNeed.
            int needTime = timeNeed;
            ((Button)findViewById(R.id.startbt)).setOnClickListener(new View.OnClickListener(){
                public void onClick(View arg0) {
                    SQLiteDatabase db;
                    db = DbUtil.getDb("idlebrave",LearnSkillActivity.this);
                    // The gold check reads the first ATTRIBUTE row. If the table has no rows, the
                    // check is skipped and the deduction below still runs.
                    Cursor rateCur = db.rawQuery("select gold from ATTRIBUTE",null);
                    if(rateCur.getCount()!=0){
                        rateCur.moveToFirst();
                        int gold = rateCur.getInt(0);
                        // With too little gold, a dialog is shown, the cursor and database are
                        // closed, and the handler returns before anything is written.
                        if(needMoney>gold){
                            AlertDialog alertDialog = new AlertDialog.Builder(LearnSkillActivity.this).create();
                            alertDialog.setMessage("錢不夠喔！");
                            alertDialog.setButton(-1, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            rateCur.close();
                            db.close();
                            return;
                        }
                    }
                    rateCur.close();
                    // The update has no WHERE clause, so every ATTRIBUTE row is reduced by the
                    // fee.
                    db.execSQL("update ATTRIBUTE set gold=(gold-"+needMoney+")");
                    // The learned value written depends on the level: 2, 12 or 112 for levels 1, 2
                    // and 3.
                    if(lv==1){
                        db.execSQL("update SKILL set learned=2 where id=?",new Object[]{Integer.valueOf(skillSerial)});
                    }else if(lv==2){
                        db.execSQL("update SKILL set learned=12 where id=?",new Object[]{Integer.valueOf(skillSerial)});
                    }else if(lv==3){
                        db.execSQL("update SKILL set learned=112 where id=?",new Object[]{Integer.valueOf(skillSerial)});
                    }
                    // Stores the absolute finish time in milliseconds (now plus timeNeed times
                    // TIMEUNIT) in the OTHER_ATTRIBUTE row with id 18.
                    db.execSQL("update OTHER_ATTRIBUTE set value="+(Calendar.getInstance().getTimeInMillis()+timeNeed*CommonUtil.TIMEUNIT)+" where id=18");
                    db.close();
                    // A second clock reading, so the alarm time can trail the stored finish time
                    // by a few milliseconds.
                    long now = Calendar.getInstance().getTimeInMillis();
                    Intent alarmintent = new Intent(LearnSkillActivity.this,AlarmTrainingReceiver.class);
                    // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent
                    // each time. A new alarm therefore replaces any pending one for this receiver.
                    PendingIntent sender = PendingIntent.getBroadcast(LearnSkillActivity.this, 123636203, alarmintent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager)LearnSkillActivity.this.getSystemService(LearnSkillActivity.ALARM_SERVICE);
                    // API 21 and above use setAlarmClock, 19 and above use setExact, and older
                    // versions use set, which is exact on those versions. All three target the
                    // same finish time and wake the device.
                    if(android.os.Build.VERSION.SDK_INT >= 21){
                        System.out.println("(Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT+")");
                        AlarmManager.AlarmClockInfo alarmClockStartWorkTime = new AlarmManager.AlarmClockInfo((long) (now + (needTime * CommonUtil.TIMEUNIT)), null);
                        am.setAlarmClock(alarmClockStartWorkTime, sender);
                    }else if(android.os.Build.VERSION.SDK_INT >= 19 ){
                        System.out.println("(Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT+")");
                        am.setExact(AlarmManager.RTC_WAKEUP, (long) (now + (needTime * CommonUtil.TIMEUNIT)), sender);
                    }else{
                        System.out.println("(Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT+")");
                        am.set(AlarmManager.RTC_WAKEUP, (long) (now + (needTime * CommonUtil.TIMEUNIT)), sender);
                    }
                    // RESULT_OK reports to the caller that training started; the short-of-gold
                    // path finishes nothing and sets no result.
                    setResult(RESULT_OK);
                    LearnSkillActivity.this.finish();
                }
            });
        }
        cursor.close();
        db_asset.close();
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Once the window is attached, it is resized to a centred panel of 90% of the screen width
        // and 60% of its height.
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams)view.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = (int)(getResources().getDisplayMetrics().widthPixels*0.9);
        lp.height = (int)(getResources().getDisplayMetrics().heightPixels*0.60);
        getWindowManager().updateViewLayout(view, lp);
    }
}
