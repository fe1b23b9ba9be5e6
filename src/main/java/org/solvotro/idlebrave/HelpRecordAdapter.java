/*
 * A list adapter that shows help records from parallel arrays indexed by row position, and lets
 * the player claim each unclaimed record's team reward. Tapping a row's button disables it,
 * records the position in pendingPos and starts a CheckRecordSender thread with the record id. The
 * reply handler either restores the button on error, or calls updateLv with triple the record's
 * exp, shows a reward dialog and marks the row claimed. updateLv reads the ATTRIBUTE row, uses
 * calculateNeedExp for level thresholds, adds job stat growth from the asset JOB table and unlocks
 * BACKPACK slots.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class HelpRecordAdapter extends ArrayAdapter<String>
{
	private final Activity context;
	/**
	 * Every array is indexed by list position; timeArr also sets the row count, so each of the
	 * others must be at least as long.
	 */
	String[] avatarArr,titleArr,nameArr,userArr,timeArr,stageArr,helperArr;
	/**
	 * checkedArr 0 marks an unclaimed record whose button is shown; recoIdArr is the id sent on
	 * claim; expArr is the base exp, tripled when awarded.
	 */
	int[] checkedArr,recoIdArr,expArr;
	private int pressed=-1;
	/**
	 * Positions whose claim is in flight; kept here because each getView call builds a fresh row,
	 * so a button's disabled state would otherwise be lost.
	 */
	private final Set<Integer> pendingPos=new HashSet<Integer>();
    /**
     * Static, so it is shared by every adapter instance and overwritten by each constructor; a
     * value above 10 raises the level cap to 150.
     */
    static int charaJob;
	
	public HelpRecordAdapter(Activity context,String[] avatarArr,String[] titleArr,String[] nameArr,String[] userArr,String[] timeArr,String[] stageArr,String[] helperArr,int[] checkedArr,int[] recoIdArr,int[] expArr) {
		super(context, R.layout.layout_helprecord, timeArr);
		this.context=context;
		this.avatarArr=avatarArr;
		this.titleArr=titleArr;
		this.nameArr=nameArr;
		this.userArr=userArr;
		this.timeArr=timeArr;
		this.stageArr=stageArr;
		this.helperArr=helperArr;
		this.checkedArr=checkedArr;
		this.recoIdArr=recoIdArr;
		this.expArr=expArr;
		this.charaJob=CommonUtil.getCharaJob(context);
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater=context.getLayoutInflater();
		// The recycled view is ignored and a new row is inflated every time, so all row state must
		// come from the arrays and pendingPos.
		View rowView=inflater.inflate(R.layout.layout_helprecord, null, true);
		
		TextView dateTv=(TextView)rowView.findViewById(R.id.datetext);
		TextView timeTv=(TextView)rowView.findViewById(R.id.timetext);
		TextView stageNameTv=(TextView)rowView.findViewById(R.id.stagenametext);
		TextView memberNameTv=(TextView)rowView.findViewById(R.id.membernametext);
		final Button checkBt=(Button)rowView.findViewById(R.id.checkbt);
		UIUtil.setViewSize_Linear(context, checkBt, 0.16, 0.06);
		
		// Each time entry is expected as a date and a time separated by a space, e.g. "D T" gives
		// date "D" and time "T"; an entry without a space makes index 1 throw.
		dateTv.setText(timeArr[position].split(" ")[0]);
		timeTv.setText(timeArr[position].split(" ")[1]);
		System.out.println("stage="+stageArr[position]);
		stageNameTv.setText("進行 "+stageArr[position]);
		// An empty or null title gives "協助 name"; otherwise the title is bracketed before the
		// name, as "協助 [T] name".
		memberNameTv.setText("協助 "+(titleArr[position]==null||"".equals(titleArr[position])?"":"["+titleArr[position]+"] ")+nameArr[position]);
		if (checkedArr[position]==0){
			checkBt.setVisibility(View.VISIBLE);
		}else{
			checkBt.setVisibility(View.GONE);
		}
		// A row rebuilt while its claim is pending stays disabled, so scrolling cannot trigger a
		// second send.
		checkBt.setEnabled(!pendingPos.contains(position));
		checkBt.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
            	checkBt.setBackgroundResource(R.drawable.button_3_pressed);
            	// Disabling and marking pending before the thread starts stops a quick second tap
            	// from sending the same record twice.
            	checkBt.setEnabled(false);
            	pendingPos.add(position);
				// Created on the UI thread inside onClick, so handleMessage runs there and may
				// touch views and show dialogs.
				Handler handler=new Handler(){
					@Override
					public void handleMessage(Message msg){
						super.handleMessage(msg);
						// A failed send gives the button back, with no reward.
						if(msg.getData().getString("error")!=null){
							checkBt.setBackgroundResource(R.drawable.imgbuttonstyle);
							checkBt.setEnabled(true);
							pendingPos.remove(position);
							return;
						}
						System.out.println("-----------------------------------------");
						String out=msg.getData().getString("jsonOutput");
						System.out.println(out);
						System.out.println("-----------------------------------------");
						System.out.println("獲得經驗值="+expArr[position]*3);
				    	// The reward is three times the record's exp, e.g. expArr 40 gives 120 exp
				    	// to updateLv.
				    	updateLv(expArr[position]*3);
						
						final AlertDialog reward=new AlertDialog.Builder(context).create();
						reward.setMessage("獲得組隊經驗值:"+expArr[position]*3);
						
						reward.setButton(AlertDialog.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                    dialog.dismiss();
		                }});
						reward.show();
						checkBt.setVisibility(View.GONE);
						// Setting the flag keeps the button hidden when the row is rebuilt later.
						checkedArr[position]=1;
						pendingPos.remove(position);
					}};
				CheckRecordSender recordSender=new CheckRecordSender(recoIdArr[position],handler);
				Thread t1=new Thread(recordSender);
				t1.start();
			}});
		return rowView;
	}
    
    /**
     * Adds gainExp to the character, where needexp holds the exp still missing for the next level.
     * Example with job at most 10: lv 5, needexp 50, gain 120 reaches level 6 with 70 left; the
     * next requirement is calculateNeedExp(7)=600, so needexp becomes 530 and lv 6 is stored.
     */
    public void updateLv(int gainExp){
    	int maxAlw=charaJob>10?150:99;
    	// Base backpack size; unlocked slots are this plus one per ten levels.
    	int addAlw=3;
    	
    	SQLiteDatabase db=DbUtil.getDb("idlebrave",context);
    	Cursor cur1=db.rawQuery("select lv,needexp,job from ATTRIBUTE",null);
    	if(cur1.getCount()!=0){
    		cur1.moveToFirst();
    		int lv=cur1.getInt(0);
    		int needExp=cur1.getInt(1);
    		int job=cur1.getInt(2);
    		int addLv=0;
			// Levels stop at 99 (150 for the advanced jobs); exp left over at the cap is dropped.
			while (gainExp>0&&lv+addLv<maxAlw){
				if (gainExp>=needExp){
					addLv++;
					gainExp-=needExp;
					needExp=calculateNeedExp(lv+addLv+1,charaJob);
				}else{
					needExp-=gainExp;
					gainExp=0;
				}
			}
			int finalAlw=lv+addLv;
			if (lv==99&&charaJob<10){
				needExp=0;
			}
			// The update has no WHERE, so it writes every ATTRIBUTE row, while the values came
			// from the first one.
			db.execSQL("update ATTRIBUTE set lv="+finalAlw+",needexp="+((lv==150&&charaJob>10)?0:needExp));
    		// stats grow on every even level reached
    		if (addLv!=0){
    			SQLiteDatabase db2=DbUtil.getDbAsset("idlebrave_asset",context);
    			Cursor cur2=db2.rawQuery("select hpunit,mpunit,atkunit,defunit,fireunit,waterunit,windunit,lightunit,darkunit from JOB where id="+job,null);
    			if(cur2.getCount()!=0){
    				cur2.moveToFirst();
    				int eleCount;
    				// eleCount counts even levels among lv+1..lv+addLv: lv 5 gaining 3 passes
    				// 6,7,8 for (3+1)/2=2; lv 6 gaining 3 passes 7,8,9 for 3/2=1.
    				if (lv%2==1) {
    					eleCount=(addLv+1)/2;
    				}else{
    					eleCount=addLv/2;
    				}
    				int hpAdd=eleCount*cur2.getInt(0);
    				int mpAdd=eleCount*cur2.getInt(1);
    				int atkAdd=eleCount*cur2.getInt(2);
    				int defAdd=eleCount*cur2.getInt(3);
    				int fireAdd=eleCount*cur2.getInt(4);
    				int waterAdd=eleCount*cur2.getInt(5);
    				int windAdd=eleCount*cur2.getInt(6);
    				int lightAdd=eleCount*cur2.getInt(7);
    				int darkAdd=eleCount*cur2.getInt(8);
    				System.out.println("update ATTRIBUTE set hp=(hp+"+hpAdd+"),mp=(mp+"+mpAdd+"),atk=(atk+"+atkAdd+"),def=(def+"+defAdd+"),fire=(fire+"+fireAdd+"),water=(water+"+waterAdd+"),wind=(wind+"+windAdd+"),light=(light+"+lightAdd+"),dark=(dark+"+darkAdd+")");
    				db.execSQL("update ATTRIBUTE set hp=(hp+"+hpAdd+"),mp=(mp+"+mpAdd+"),atk=(atk+"+atkAdd+"),def=(def+"+defAdd+"),fire=(fire+"+fireAdd+"),water=(water+"+waterAdd+"),wind=(wind+"+windAdd+"),light=(light+"+lightAdd+"),dark=(dark+"+darkAdd+")");
    			}
    			cur2.close();
    			db2.close();
    		}
    		// Unlocks backpack ids up to 3 plus level/10, e.g. level 27 unlocks ids 1 to 5; below
    		// level 10 nothing is changed.
    		if (finalAlw>=10) db.execSQL("update BACKPACK set available=1 where id<="+(addAlw+(finalAlw)/10));
    		final int beforeLv=lv;
    		final int afterLv=finalAlw;
    		if (afterLv>beforeLv){
    			AlertDialog al=new AlertDialog.Builder(context).create();
    			al.setTitle("等級提升！");
    			al.setMessage("等級 "+beforeLv+"->"+afterLv);
    			al.setButton(AlertDialog.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	dialog.dismiss();
                	// The capacity dialog follows only when a tens boundary is crossed below 70,
                	// e.g. 18 to 21 shows 4->5.
                	if ((beforeLv/10)!=(afterLv/10)&&afterLv<70){
                		AlertDialog al1=new AlertDialog.Builder(context).create();
                		al1.setTitle("背包容量提升！");
                		al1.setMessage("背包容量 "+(addAlw+beforeLv/10)+"->"+(addAlw+afterLv/10));
                		al1.setButton(AlertDialog.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	dialog.dismiss();
                        }});
                		al1.show();
                	}
                }});
                al.show();
    		}
    	}
    	cur1.close();
    	db.close();
    }
    
    /**
     * Returns the full exp needed to reach level a. Listed levels are fixed; others combine the
     * two previous levels with band weights, e.g. calculateNeedExp(3) is (int)(100*0.7)+100=170.
     * Level 100 needs 0 unless job_in is above 10, and 151 needs 0.
     */
    public static int calculateNeedExp(int a,int job_in){
    	if (a==1) return 100;
    	if (a==2) return 100;
    	else if (a==5) return 300;
    	else if (a==10) return 1800;
    	else if (a==15) return 9800;
    	else if (a==20) return 50000;
    	else if (a==25) return 80000;
    	else if (a==30) return 150000;
    	else if (a==34) return 230000;
    	else if (a==35) return 265000;
    	else if (a==40) return 450000;
    	else if (a==45) return 650000;
    	else if (a==50) return 950000;
    	else if (a==54) return 1100000;
    	else if (a==55) return 1200000;
    	else if (a==60) return 1600000;
    	else if (a==65) return 1850000;
    	else if (a==70) return 2300000;
    	else if (a==74) return 2500000;
    	else if (a==75) return 2600000;
    	else if (a==80) return 3000000;
    	else if (a==85) return 3200000;
    	else if (a==90) return 3800000;
    	else if (a==94) return 3900000;
    	else if (a==95) return 4000000;
    	else if (a==99) return 4800000;
    	else if (a==100) return job_in>10?5000000:0;
    	else if (a==105) return 5600000;
    	else if (a==110) return 6100000;
    	else if (a==115) return 6600000;
    	else if (a==120) return 7200000;
    	else if (a==125) return 7750000;
    	else if (a==130) return 8300000;
    	else if (a==135) return 9000000;
    	else if (a==140) return 9500000;
    	else if (a==145) return 10200000;
    	else if (a==150) return 11000000;
    	else if (a==151) return 0;
    	else if (a>80) return (int)(calculateNeedExp(a-1,job_in)*0.5)+(int)(calculateNeedExp(a-2,job_in)*0.52);
    	else if (a>60) return (int)(calculateNeedExp(a-1,job_in)*0.5)+(int)(calculateNeedExp(a-2,job_in)*0.55);
    	else if (a>40) return (int)(calculateNeedExp(a-1,job_in)*0.5)+(int)(calculateNeedExp(a-2,job_in)*0.6);
    	else if (a>20) return (int)(calculateNeedExp(a-1,job_in)*0.5)+(int)(calculateNeedExp(a-2,job_in)*0.7);
    	else return (int)(calculateNeedExp(a-1,job_in)*0.7)+calculateNeedExp(a-2,job_in);
    }
}
