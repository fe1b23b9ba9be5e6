/*
 * Shows the character's equipped weapon, armor and accessory with their effects in a centered,
 * dialog-sized window, and lets the player swap each one. Each change button opens
 * EquipTabActivity with the slot name under "type" and request code 1. Any return with that code
 * reloads all three slots from the database through loadEquip, whatever the result code. loadEquip
 * reads the three item ids, resolves each through EquipInfo and formats its effects with
 * CommonUtil.transEffect.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class ChangeEquipActivity extends Activity implements View.OnClickListener{

	/**
	 * Bound once in onCreate and rewritten by every loadEquip call.
	 */
	TextView weaponText,armorText,accessoryText,
			 weaponEffectText,armorEffectText,accessoryEffectText;
	Button changeWeaponBt,changeArmorBt,changeAccessoryBt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_changeequip);

		weaponText=(TextView)findViewById(R.id.weapontext);
		armorText=(TextView)findViewById(R.id.armortext);
		accessoryText=(TextView)findViewById(R.id.accessorytext);
		weaponEffectText=(TextView)findViewById(R.id.weaponeffecttext);
		armorEffectText=(TextView)findViewById(R.id.armoreffecttext);
		accessoryEffectText=(TextView)findViewById(R.id.accessoryeffecttext);
		changeWeaponBt=(Button)findViewById(R.id.changeweaponbt);
		changeArmorBt=(Button)findViewById(R.id.changearmorbt);
		changeAccessoryBt=(Button)findViewById(R.id.changeaccessorybt);				
		
		changeWeaponBt.setOnClickListener(this);
		changeArmorBt.setOnClickListener(this);
		changeAccessoryBt.setOnClickListener(this);
		
		UIUtil.setViewSize_Linear(this,R.id.changeweaponbt,0.17,0.06);		
		UIUtil.setViewSize_Linear(this,R.id.changearmorbt,0.17,0.06);		
		UIUtil.setViewSize_Linear(this,R.id.changeaccessorybt,0.17,0.06);
	
		loadEquip();
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.changeweaponbt){
			Intent intent = new Intent(this,EquipTabActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("type", "weapon");
			intent.putExtras(bundle);
			startActivityForResult(intent,1);
		}
		if(v.getId()==R.id.changearmorbt){
			Intent intent = new Intent(this,EquipTabActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("type", "armor");
			intent.putExtras(bundle);
			startActivityForResult(intent,1);
		}
		if(v.getId()==R.id.changeaccessorybt){
			Intent intent = new Intent(this,EquipTabActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("type", "accessory");
			intent.putExtras(bundle);
			startActivityForResult(intent,1);
		}
		
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Reloads even when the result is not OK, because the equipped items are read back from
		// ATTRIBUTE and the returned Intent is not used.
		if(requestCode==1){
			loadEquip();
		}
	}
	public void loadEquip(){
		SQLiteDatabase db=DbUtil.getDb("idlebrave", this);
		// Only the first ATTRIBUTE row is read; with no rows the texts keep their layout values.
		Cursor cursor=db.rawQuery("select weapon,armor,accessory from ATTRIBUTE", null);
		if(cursor.getCount()!=0){
			cursor.moveToFirst();
			
			EquipInfo equip1=new EquipInfo(cursor.getInt(0),this);
			weaponText.setText(equip1.name);
			String effectStr="";
			// Joins type and value pairs with "; " and puts no separator after the last: types a
			// and b with values 5 and 3 give "a 5; b 3". An item with no effects yields an empty
			// string.
			for(int i=0;i<equip1.effectTypeArr.length;i++){
				effectStr+=equip1.effectTypeArr[i]+" "+equip1.effectValueArr[i];
				if(i!=equip1.effectTypeArr.length-1) effectStr+="; ";
			}
			effectStr=CommonUtil.transEffect(effectStr);
			weaponEffectText.setText(effectStr);
			
			EquipInfo equip2=new EquipInfo(cursor.getInt(1),this);
			armorText.setText(equip2.name);
			effectStr="";
			for(int i=0;i<equip2.effectTypeArr.length;i++){
				effectStr+=equip2.effectTypeArr[i]+" "+equip2.effectValueArr[i];
				if(i!=equip2.effectTypeArr.length-1) effectStr+="; ";
			}
			effectStr=CommonUtil.transEffect(effectStr);
			armorEffectText.setText(effectStr);
			
			EquipInfo equip3=new EquipInfo(cursor.getInt(2),this);
			accessoryText.setText(equip3.name);
			effectStr="";
			for(int i=0;i<equip3.effectTypeArr.length;i++){
				effectStr+=equip3.effectTypeArr[i]+" "+equip3.effectValueArr[i];
				if(i!=equip3.effectTypeArr.length-1) effectStr+="; ";
			}
			effectStr=CommonUtil.transEffect(effectStr);
			accessoryEffectText.setText(effectStr);
			
		}
		cursor.close();		
		db.close();
	}
	/**
	 * Runs once the window exists, because its decor view's layout params are needed to center and
	 * resize it.
	 */
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    View decorView = getWindow().getDecorView();
	    WindowManager.LayoutParams params = (WindowManager.LayoutParams) decorView.getLayoutParams();

	    //將這個視窗對象_主窗口的中心 
	    params.gravity = Gravity.CENTER;

	    //跟據(對象的)螢幕實際參數值調整佈局 
	    params.width = 1*getResources().getDisplayMetrics().widthPixels;        
	    // The window spans the full screen width and 40% of its height: on a 1920-pixel-tall
	    // screen the height is 768.
	    params.height = (int)(0.4*getResources().getDisplayMetrics().heightPixels);

	    //設置好params物件 
	    //然後依照params中的調整,更新螢幕上的佈局 
	    getWindowManager().updateViewLayout(decorView, params);
	}
}
