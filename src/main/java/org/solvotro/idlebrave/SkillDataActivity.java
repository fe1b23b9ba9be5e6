/*
 * Shows the details of one skill from the bundled asset database and lets the player equip it into
 * the player database. onCreate reads the skill id, level, MP totals and weapon type from the
 * Intent extras, then fills the text and image views from one SKILL row. It scales the MP cost by
 * level and disables the equip button when free MP is too low or the weapon does not match,
 * listing each reason in the alert text. Pressing the enabled button marks the skill equipped when
 * fewer than three are equipped, then returns RESULT_OK and closes.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SkillDataActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       setContentView(R.layout.activity_skilldata);
       // Sizes the equip button as a fraction of the screen (0.375 of the width, 0.06 of the
       // height), as the helper's arguments suggest.
       UIUtil.setViewSize_Linear(this, R.id.startbt, 0.375, 0.06);

       
       //讀取Intent傳過來的參數值
	   Bundle extras = getIntent().getExtras();
	   // The id is joined directly into the SQL below, so it must be a plain numeric id; it is
	   // final so the click listener can reuse it.
	   final String skillSerial = extras.getString("skillSerial");  
	   final int skillLv = extras.getInt("skillLv");
	   // Free MP is totalMp minus useMp; the checks further down compare the level-scaled cost
	   // against this difference.
	   int totalMp = extras.getInt("totalMp");
	   int useMp = extras.getInt("useMp");	  
	   String weaponType = extras.getString("weaponType");
	   


	   //開啟assets DB
	   SQLiteDatabase myDb = DbUtil.getDbAsset("idlebrave_asset",this);         
	   //讀取 skill table
	   
	   Cursor c = myDb.rawQuery("select * from SKILL" + " where id=" + skillSerial, null);
	   
	   
	   // All view filling and the button listener live inside this branch, so an unknown id leaves
	   // the layout untouched and the button without a listener.
	   if(c.getCount() != 0){
		   
		   c.moveToFirst();
		   
		   TextView skSerial = (TextView) findViewById(R.id.skillserial);
		   TextView skName = (TextView) findViewById(R.id.skillname);		 		
		   ImageView skWeapon = (ImageView) findViewById(R.id.skillweapon); 
		   TextView skEffect = (TextView) findViewById(R.id.skilleffect); 
		   TextView skMp = (TextView) findViewById(R.id.skillmp); 
		   TextView skDescription = (TextView) findViewById(R.id.descriptiontext);		 
		   
		   //傳入各欄位的值;
		   skSerial.setVisibility(View.GONE);
		   // Columns are read by position: 0 is the id, 1 the name, 2 and 3 the effect type and
		   // value, 6 the weapon code, 9 the description and 10 the base MP cost.
		   skSerial.setText( String.valueOf( c.getInt(0) ));//skillSerial
		   
		   
		   // Levels 1 and below show only the name; for example level 3 shows the name followed by
		   // " LV3".
		   skName.setText( c.getString(1) + (skillLv <= 1? "" : (" LV" +skillLv)));
		   
		   // A weapon code of "0" marks a skill with no weapon requirement, so the icon is hidden;
		   // any other code is looked up as a drawable resource name.
		   if(!c.getString(6).equals("0") ){			   
			   skWeapon.setImageResource( getResources().getIdentifier(c.getString(6), "drawable", getPackageName()));
		   }else{
			   skWeapon.setVisibility(View.GONE);//weaponid
		   }
		   
		   
		   skEffect.setText( CommonUtil.transEffect(CommonUtil.buildEffectString(c.getString(2), c.getString(3), skillLv)));//effectvalue		   
		   
		   
		   // Cost per level with integer division: a base of 15 gives 15, 15 + 7 = 22, and 30 for
		   // levels 1 to 3. Levels outside 1 to 3 leave the MP text unchanged.
		   if(skillLv == 1){
			   skMp.setText("需求MP：" + (c.getInt(10)));//needmp
		   }else if( (skillLv == 2) ) {
			   skMp.setText("需求MP：" + (c.getInt(10)+c.getInt(10)/2));//needmp
		   }else if( (skillLv == 3) ){
			   skMp.setText("需求MP：" + (c.getInt(10)*2));//needmp
		   }
		   
		   
		   
		   
		   skDescription.setText( c.getString(9) );//primoDescrip		   
		   
		   
		   
		   
		   final Button startbt = (Button) findViewById(R.id.startbt);
		   startbt.setOnClickListener(new OnClickListener() {
	            
	           @Override
	           public void onClick(View arg0) { 	          

	               // Writes go to the player database, not the read-only asset copy opened above.
	               SQLiteDatabase myDb = DbUtil.getDb("idlebrave",SkillDataActivity.this);

	    		   //技能最多只能有三項同時裝備
	    		   Cursor c = myDb.rawQuery("select * from SKILL where equiped=1", null);
	    		   // The limit counts every row with equiped=1, including this skill if it is
	    		   // already equipped.
	    		   if(c.getCount() <3 ){
	    			   myDb.execSQL("update SKILL set equiped=1 where id="+skillSerial);    			   
	    		   }
	    		   c.close();
	    		   myDb.close();

	               // RESULT_OK is sent whether or not the update ran, so the caller cannot tell a
	               // full slot list from a successful equip.
	               setResult(RESULT_OK);
	               finish();
	           }
	       });
		   
		   
		   
		   
		   String alertMsg = "";
		   if(skillLv == 3){
			   // This must match the level 3 cost shown above; free MP is totalMp - useMp.
			   if(c.getInt(10)*2 > totalMp - useMp){
		           startbt.setEnabled(false);//設成不可按
		           startbt.setTextColor(Color.WHITE);
		           startbt.setBackgroundResource(R.drawable.button_pressed);
		           alertMsg = alertMsg + " MP不足 ";
			   }
		   }
		   if(skillLv == 2){		   
			   // Same level 2 cost as displayed: base + base/2.
			   if(c.getInt(10)+c.getInt(10)/2 > totalMp - useMp){
		           startbt.setEnabled(false);//設成不可按
		           startbt.setTextColor(Color.WHITE);
		           startbt.setBackgroundResource(R.drawable.button_pressed);
		           alertMsg = alertMsg + "" + " MP不足 ";	            
			   }
		   }
		   if(skillLv == 1){		   
			   if(c.getInt(10) > totalMp - useMp){
		           startbt.setEnabled(false);//設成不可按
		           startbt.setTextColor(Color.WHITE);
		           startbt.setBackgroundResource(R.drawable.button_pressed);
		           alertMsg = alertMsg + " MP不足 ";	            
			   }
		   }
		   
		   
		   
		   // Passes when the player's weapon type starts with the skill's weapon code, or when the
		   // skill has no requirement ("0").
		   if(weaponType.startsWith( c.getString(6)) || c.getString(6).equals("0") ){
			   
		   }else{
	           startbt.setEnabled(false);//設成不可按
	           startbt.setTextColor(Color.WHITE);
	           startbt.setBackgroundResource(R.drawable.button_pressed);
	           alertMsg = alertMsg + " 武器不符 ";	            
		   }

		   
		   // Reasons are wrapped in parentheses only when at least one check failed; otherwise the
		   // alert text is set to an empty string.
		   if(alertMsg.equals("")){
			   
		   }else{
			   alertMsg = "(" + alertMsg + ")";
		   }
		   TextView atext = (TextView) findViewById(R.id.alertmsgtext);
		   atext.setText(alertMsg);
		   
		   
	   }
	   c.close();
	   myDb.close();
    }
    

    /**
     * Shapes the activity as a centered dialog; 17 is the value of Gravity.CENTER.
     */
    @Override
    public void onAttachedToWindow() {
      super.onAttachedToWindow();

      WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getWindow().getDecorView()
          .getLayoutParams();
      lp.gravity = 17;
      // The window covers 90% of the screen width and 50% of its height; this runs after the decor
      // view has layout params.
      lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);//0.9 width
      lp.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.5);//0.5 height
      getWindowManager().updateViewLayout(getWindow().getDecorView(), lp);
    }
}
