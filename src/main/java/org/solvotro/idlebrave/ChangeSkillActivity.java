/*
 * Shows the player's up to three equipped skills and a list of learned skills, and keeps the MP
 * used by equipped skills up to date. Each load first reads ids and learned codes from the
 * writable "idlebrave" database, then looks up name, MP cost, effect and icon for those ids in the
 * "idlebrave_asset" database. A remove button clears one slot's equipped flag and reloads the
 * equipped panel. Tapping a learned skill opens SkillDataActivity for a result, and an OK result
 * reloads the panel. The slot ids and useMp are shared between the load methods and the listeners.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class ChangeSkillActivity extends Activity{
	TextView useMpText;
	Button remove1Bt,remove2Bt,remove3Bt;
	/**
	 * Skill id shown in each of the three slots, where 0 means the slot is empty; the remove
	 * buttons read it when clicked.
	 */
	int equipedSkillId[];
	
	/**
	 * totalMp comes from the launching intent; useMp is recomputed by loadEquipedSkill and passed
	 * on to SkillDataActivity.
	 */
	int totalMp,useMp;
	String weaponType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	        
		// Must run before setContentView, or Android throws when the feature is requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_changeskill);
		
		// Allocated before the listeners and loadEquipedSkill can index it.
		equipedSkillId=new int[3];
		remove1Bt=(Button)findViewById(R.id.remove1bt);
		remove1Bt.setOnClickListener(new OnClickListener() { 
            @Override
            public void onClick(View v) { 
            	SQLiteDatabase db = DbUtil.getDb("idlebrave",ChangeSkillActivity.this);
		    	// Unequips whatever skill id slot 1 holds at click time, then the reload refreshes
		    	// the labels, buttons and MP total.
		    	String sql="update SKILL set equiped=0 where id="+equipedSkillId[0];
		    	db.execSQL(sql);
		    	db.close();
		    	loadEquipedSkill();
            } 
	    });
		remove2Bt=(Button)findViewById(R.id.remove2bt);
		remove2Bt.setOnClickListener(new OnClickListener() { 
            @Override
            public void onClick(View v) { 
            	SQLiteDatabase db = DbUtil.getDb("idlebrave",ChangeSkillActivity.this);
		    	String sql="update SKILL set equiped=0 where id="+equipedSkillId[1];
		    	db.execSQL(sql);		    	
		    	db.close();
		    	loadEquipedSkill();
            } 
	    });
		remove3Bt=(Button)findViewById(R.id.remove3bt);
		remove3Bt.setOnClickListener(new OnClickListener() { 
            @Override
            public void onClick(View v) { 
            	SQLiteDatabase db = DbUtil.getDb("idlebrave",ChangeSkillActivity.this);
		    	String sql="update SKILL set equiped=0 where id="+equipedSkillId[2];
		    	db.execSQL(sql);
		    	db.close();
		    	loadEquipedSkill();
            } 
	    });
		
		UIUtil.setViewSize_Linear(this,R.id.remove1bt,0.16,0.06);
		UIUtil.setViewSize_Linear(this,R.id.remove2bt,0.16,0.06);
		UIUtil.setViewSize_Linear(this,R.id.remove3bt,0.16,0.06);
		
		totalMp=0;
		useMp=0;
		weaponType="";		
		useMpText = (TextView)findViewById(R.id.usemptext);
		// Expects the launching intent to carry extras with "totalMp" and "weaponType"; a missing
		// extras bundle would fail here.
		Bundle extras = this.getIntent().getExtras();
		totalMp = extras.getInt("totalMp");
		weaponType = extras.getString("weaponType");		
    	
		// Runs before loadLearnedSkill so useMp is already set by the time a list item can be
		// tapped and pass it on.
		loadEquipedSkill();
		loadLearnedSkill();
	}
	
	public void loadEquipedSkill(){		
		// Hides all remove buttons first; only slots filled by the loop below become visible
		// again.
		remove1Bt.setVisibility(View.INVISIBLE);
		remove2Bt.setVisibility(View.INVISIBLE);
		remove3Bt.setVisibility(View.INVISIBLE);
		
		useMp=0;
		SQLiteDatabase db = DbUtil.getDb("idlebrave",ChangeSkillActivity.this);
        // Ordering by id here and in the asset query below makes row i of both cursors refer to
        // the same skill, so skillLv[i] lines up with the asset row.
        Cursor c = db.rawQuery("select id,learned from SKILL where equiped=1 order by id", null);
        
        String skillitemidlist="";
        int skillLv[]=null;
        if(c.getCount()!=0){
        	skillLv=new int[c.getCount()];
	        skillitemidlist+=" and id in(";
	        c.moveToFirst();
	        for(int i=0;i<c.getCount();i++){
	        	skillitemidlist+=c.getString(0)+",";
	        	int learned=c.getInt(1);
	        	// Learned codes map to levels: 1 to LV1, 11 to LV2, 111 to LV3; any other code
	        	// leaves the level at 0.
	        	switch(learned){
	    		case 1:	    			
	    			skillLv[i]=1;
	    			break;
	    		case 11:
	    			skillLv[i]=2;
	    			break;
	    		case 111:
	    			skillLv[i]=3;
	    			break;
	    		default:;    			
	    		}
	        	System.out.println("skillLv["+i+"]"+skillLv[i]);
	        	
	            c.moveToNext();
	        }
	        // Drops the trailing comma, e.g. " and id in(3,7," becomes " and id in(3,7)".
	        skillitemidlist= skillitemidlist.substring(0, skillitemidlist.length()-1);
			skillitemidlist+=")";
	    }else{
	    	// With nothing equipped, a fixed single-id list keeps the appended in() clause valid
	    	// SQL.
	    	skillitemidlist=" and id in (999) ";
	    }
        c.close();
        
        db.close();
        db = DbUtil.getDbAsset("idlebrave_asset", ChangeSkillActivity.this);
        Cursor cursor = db.rawQuery("select * from SKILL where 1=1 "+skillitemidlist+" order by id ", null);
        cursor.moveToFirst();
        
        // Reset to 0 so slots not filled by this load count as empty in the checks below.
        equipedSkillId[0]=0;
        equipedSkillId[1]=0;
        equipedSkillId[2]=0;
        
		// Only the first three rows fill slots, but MP is summed over every returned row.
		for(int i=0;i< cursor.getCount();i++){
        	System.out.println("skillLv["+i+"]"+skillLv[i]);
			if(i==0){
				((TextView)findViewById(R.id.skillname1)).setText(cursor.getString(1)+(skillLv[i]<=1? "" : " LV"+skillLv[i]));
				equipedSkillId[0]= cursor.getInt(0);
				remove1Bt.setVisibility(View.VISIBLE);
			}else if(i==1){
				((TextView)findViewById(R.id.skillname2)).setText(cursor.getString(1)+(skillLv[i]<=1? "" : " LV"+skillLv[i]));
				equipedSkillId[1]= cursor.getInt(0);
				remove2Bt.setVisibility(View.VISIBLE);
			}else if(i==2){
				((TextView)findViewById(R.id.skillname3)).setText(cursor.getString(1)+(skillLv[i]<=1? "" : " LV"+skillLv[i]));
				equipedSkillId[2]= cursor.getInt(0);	
				remove3Bt.setVisibility(View.VISIBLE);
			}
			
			// Column 10 is the base MP cost: with base 10, LV1 adds 10, LV2 adds 10+5=15, and any
			// other level adds 10+10+5=25 (integer division).
			if(skillLv[i]==1){
				useMp+=cursor.getInt(10);
			}else if(skillLv[i]==2){
				useMp+=cursor.getInt(10)+(cursor.getInt(10)/2);
			}else{
				useMp+=cursor.getInt(10)+cursor.getInt(10)+(cursor.getInt(10)/2);
			}
			cursor.moveToNext();
		}
		// A slot still at id 0 gets the empty-slot placeholder text.
		if(equipedSkillId[0]==0){
			((TextView)findViewById(R.id.skillname1)).setText("(未裝備)");		
		}
		if(equipedSkillId[1]==0){
			((TextView)findViewById(R.id.skillname2)).setText("(未裝備)");		
		}
		if(equipedSkillId[2]==0){
			((TextView)findViewById(R.id.skillname3)).setText("(未裝備)");
		}
		
		cursor.close();
        db.close();
        
        useMpText.setText("已配置MP："+useMp+"/"+totalMp+"(含道具增量MP)");   
        
        // filterSkill returns one code per slot: 1 shows the MP warning, 2 the weapon warning, 3
        // both, and any other value clears the alert.
        int filterSkillCode[]=CommonUtil.filterSkill(this);
        if(filterSkillCode[0]==1){
        	((TextView)findViewById(R.id.alert1text)).setText("  (MP不足"+")");
        }else if(filterSkillCode[0]==2){
        	((TextView)findViewById(R.id.alert1text)).setText("  (武器不符"+")");
        }else if(filterSkillCode[0]==3){
        	((TextView)findViewById(R.id.alert1text)).setText("  (MP不足 "+" 武器不符"+")");
        }else{
        	((TextView)findViewById(R.id.alert1text)).setText("");
        }
        
        if(filterSkillCode[1]==1){
        	((TextView)findViewById(R.id.alert2text)).setText("  (MP不足"+")");
        }else if(filterSkillCode[1]==2){
        	((TextView)findViewById(R.id.alert2text)).setText("  (武器不符"+")");
        }else if(filterSkillCode[1]==3){
        	((TextView)findViewById(R.id.alert2text)).setText("  (MP不足 "+" 武器不符"+")");
        }else{
        	((TextView)findViewById(R.id.alert2text)).setText("");
        }
        
        if(filterSkillCode[2]==1){
        	((TextView)findViewById(R.id.alert3text)).setText("(MP不足"+")");
        }else if(filterSkillCode[2]==2){
        	((TextView)findViewById(R.id.alert3text)).setText("(武器不符"+")");
        }else if(filterSkillCode[2]==3){
        	((TextView)findViewById(R.id.alert3text)).setText("(MP不足 "+" 武器不符"+")");
        }else{
        	((TextView)findViewById(R.id.alert3text)).setText("");
        }
	}
	
	/**
	 * Builds the learned-skill list with the same two-database lookup as loadEquipedSkill and
	 * wires item taps to open the skill detail screen.
	 */
	public void loadLearnedSkill(){
		SQLiteDatabase db = DbUtil.getDb("idlebrave",ChangeSkillActivity.this);
        Cursor c = db.rawQuery("select id,learned from SKILL where learned in (1,11,111) order by id", null);
        
        String skillitemidlist="";
        // Final so the item click listener can read each row's level later.
        final int skillLv[]=new int[c.getCount()];
        if(c.getCount()!=0){
        	// The "no skill" text is hidden only when at least one learned row exists.
        	findViewById(R.id.noskilltext).setVisibility(View.GONE);
	        skillitemidlist+=" and id in(";
	        c.moveToFirst();
	        for(int i=0;i<c.getCount();i++){
	        	skillitemidlist+=c.getString(0)+",";
	        	int learned=c.getInt(1);
	        	switch(learned){
	    		case 1:	    			
	    			skillLv[i]=1;
	    			break;
	    		case 11:
	    			skillLv[i]=2;
	    			break;
	    		case 111:
	    			skillLv[i]=3;
	    			break;
	    		default:;    			
	    		}
	    			        	
	            c.moveToNext();
	        }
	        skillitemidlist= skillitemidlist.substring(0, skillitemidlist.length()-1);
			skillitemidlist+=")";
	    }else{
	    	skillitemidlist=" and id in (999) ";
	    }
        c.close();
        
        db.close();
        db = DbUtil.getDbAsset("idlebrave_asset", ChangeSkillActivity.this);
        Cursor cursor = db.rawQuery("select * from SKILL where 1=1 "+skillitemidlist+" order by id ", null);
        cursor.moveToFirst();
		// Parallel arrays indexed by list position feed the adapter and the click handler.
		String skillNameArr[]=new String[cursor.getCount()];
		Integer skillIconIdArr[]=new Integer[cursor.getCount()];		
		final String skillSerialArr[]=new String[cursor.getCount()];
		Integer  skillMpArr[]=new Integer[cursor.getCount()];
        String  skillEffectArr[]=new String[cursor.getCount()];
		for(int i=0;i< cursor.getCount();i++){				
			skillNameArr[i]=cursor.getString(1)+(skillLv[i]<=1? "" : " LV"+skillLv[i]);
			skillSerialArr[i]= cursor.getString(0);			
			skillMpArr[i]= cursor.getInt(10);
			
			// With base cost 10: LV1 stays 10, LV2 becomes 10+5=15, LV3 becomes 10+20=30.
			if(skillLv[i]==2){
				skillMpArr[i]+=cursor.getInt(10)/2;
			}else if(skillLv[i]==3){
				skillMpArr[i]+=cursor.getInt(10)*2;
			}

			skillEffectArr[i]=CommonUtil.buildEffectString(cursor.getString(2),cursor.getString(3),skillLv[i]);
			
			// Column 6 names a drawable; getIdentifier returns 0 if no drawable has that name.
			skillIconIdArr[i] = getResources().getIdentifier(cursor.getString(6), "drawable", 
					getPackageName());					        	
        	
			cursor.moveToNext();
		}		
		
		cursor.close();
        db.close();
        
		ListView learnedSkillList = (ListView) findViewById(R.id.learnedskilllist);
		SkillListAdapter madapter=new SkillListAdapter(this,skillSerialArr,skillNameArr,skillIconIdArr,skillMpArr,skillEffectArr);
		learnedSkillList.setAdapter(madapter);
				
		learnedSkillList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) { 
				
				String skillSerial = skillSerialArr[position];
				Intent skillDataAcIntent = new Intent(ChangeSkillActivity.this, SkillDataActivity.class);
				Bundle skillDataAcBundle = new Bundle();
				skillDataAcBundle.putString("skillSerial", skillSerial);
				// Passes the row's level, the MP budget, the current used MP and the weapon type
				// so the detail screen can judge the skill.
				skillDataAcBundle.putInt("skillLv",skillLv[position]);
				skillDataAcBundle.putInt("totalMp",totalMp);
				skillDataAcBundle.putInt("useMp",useMp);
				skillDataAcBundle.putString("weaponType",weaponType);
				skillDataAcIntent.putExtras(skillDataAcBundle);
				// Request code 1; onActivityResult reacts to RESULT_OK without checking the code.
				startActivityForResult(skillDataAcIntent,1);
			}
		});	
	}	
				
	@Override
	public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	View view = getWindow().getDecorView();
    	WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();  
    	lp.gravity = Gravity.CENTER;
    	lp.width = (int) (getResources().getDisplayMetrics().widthPixels);
    	lp.height = (int) (getResources().getDisplayMetrics().heightPixels*0.9);
      	getWindowManager().updateViewLayout(view, lp);  
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(RESULT_OK==resultCode){				
			loadEquipedSkill();
		}
	}
}
