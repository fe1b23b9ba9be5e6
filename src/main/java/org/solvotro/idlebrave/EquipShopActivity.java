/*
 * Runs the equipment shop screen, using item data from the bundled asset database and the player's
 * owned equipment, job, level and gold from the game database. Five parallel lists hold one shown
 * item per index, and the same list objects are handed to ShopListAdapter. refreshEquip fills them
 * with buyable items and routes clicks to buyEquip, which deducts gold and inserts an owned EQUIP
 * row. refreshSpecialEquip fills them with recipe items and routes clicks to BuildActivity, and an
 * OK result from that screen removes the clicked row in onActivityResult. haveGold caches the
 * stored gold, and refreshGold keeps it current for the purchase checks.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EquipShopActivity extends Activity implements View.OnClickListener{
	/**
	 * These five lists must stay the same length and index-aligned. Every removal in this class
	 * takes the same position out of all five before notifyDataSetChanged is called.
	 */
	final List<String> itemSerialList = new ArrayList<String>();
	final List<String> itemNameList = new ArrayList<String>();
	final List<Integer> itemIconList = new ArrayList<Integer>();
	final List<Integer> itemPriceList= new ArrayList<Integer>();
	final List<String> effectList = new ArrayList<String>();
	TextView msgText;
	Button filterAllBt,filterWeaponBt,filterArmorBt,filterAccessoryBt,filterSpecialBt;
	TextView haveGoldText;
	ImageView backgroundImg;
	/**
	 * An empty string means all types. Any other value is matched against the asset EQUIP type
	 * column. The special view leaves it unchanged.
	 */
	String typeFilter;
	/**
	 * Compared with item prices both before a clicked row is removed and inside buyEquip, so it
	 * must be refreshed after any gold change.
	 */
	int haveGold;
	MediaPlayer errorMp,buyMp;
	ShopListAdapter listAdapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);

		// tagll2 is shown again only by refreshSpecialEquip, and refreshEquip switches back to
		// tagll1.
		findViewById(R.id.tagll2).setVisibility(View.GONE);
		findViewById(R.id.filterll2).setVisibility(View.GONE);
		findViewById(R.id.filterll3).setVisibility(View.GONE);
		
		msgText = (TextView) findViewById(R.id.msgtext);
		filterAllBt = (Button) findViewById(R.id.filterallbt);
		filterWeaponBt = (Button) findViewById(R.id.filterweaponbt);
		filterArmorBt = (Button) findViewById(R.id.filterarmorbt);
		filterAccessoryBt = (Button) findViewById(R.id.filteraccessorybt);
		filterSpecialBt = (Button) findViewById(R.id.filterspecialbt);
		
		filterAllBt.setOnClickListener(this);
		filterWeaponBt.setOnClickListener(this);
		filterArmorBt.setOnClickListener(this);
		filterAccessoryBt.setOnClickListener(this);
		filterSpecialBt.setOnClickListener(this);
		
		SQLiteDatabase guildDb = DbUtil.getDbAsset("idlebrave", this);
		SQLiteDatabase assetDb = DbUtil.getDbAsset("idlebrave_asset", this);

		// Random ordering plus taking the first row picks one line per visit. Column 3 holds the
		// text, with "@#@" turned into a line break. With no matching row, the layout's own text
		// stays.
		Cursor msgCursor = assetDb.rawQuery("select * from NPC_LINES where npc='equipshop' "+
				"and status=1 order by random()", null);//get random line
		if(msgCursor.getCount() != 0) {
			msgCursor.moveToFirst();
			msgText.setText(msgCursor.getString(3).replace("@#@", "\n"));
		}
		msgCursor.close();
		
		// refreshGold writes to haveGoldText, so this lookup has to come before the first
		// refreshGold call.
		haveGoldText = (TextView) findViewById(R.id.havegoldtext);
		refreshGold();
		
		backgroundImg = (ImageView) findViewById(R.id.backgroundimg);
		backgroundImg.setImageResource(R.drawable.background_equipshop);
		
		
		typeFilter = "";
		refreshEquip(typeFilter);
		
		((ImageView) findViewById(R.id.npcimg)).setImageResource(R.drawable.npc_equipshop);
		UIUtil.setViewBounds(this, R.id.npcimg, 0, 0, -1, 0.5);
		UIUtil.setViewBounds(this, R.id.listll, 0, 0.5, 1, 0.5);
		UIUtil.setViewBounds(this, R.id.msgtext, 0.05, 0.35, 0.9, 0.15);
		
		UIUtil.setViewSize_Linear(this,R.id.filterallbt, 0.19, 0.07);
		UIUtil.setViewSize_Linear(this,R.id.filterweaponbt, 0.19, 0.07);
		UIUtil.setViewSize_Linear(this,R.id.filterarmorbt, 0.19, 0.07);
		UIUtil.setViewSize_Linear(this,R.id.filteraccessorybt, 0.19, 0.07);
		UIUtil.setViewSize_Linear(this,R.id.filterspecialbt, 0.39, 0.07);
		UIUtil.setViewBounds(this, R.id.filterll, 0.6, 0.1, 0.38, 0.25);
		
		// Both players are released in onDestroy. buyMp is also replaced on every successful
		// purchase.
		errorMp = MediaPlayer.create(this, R.raw.error);
		buyMp = MediaPlayer.create(this, R.raw.buystuff);
		
		// The Special filter stays visible only if an opened book has an id whose remainder mod 3
		// is 1 or 2, or in debug mode. For example, id 4 (4%3=1) counts, but id 6 (6%3=0) does
		// not.
		Cursor c = guildDb.rawQuery("select* from BOOK_STATUS where (id%3=1 or id%3=2) and opened=1", null);
		if(c.getCount()==0 && !CommonUtil.debugMode) findViewById(R.id.filterspecialbt).setVisibility(View.GONE);
		c.close();
		
		guildDb.close();
		assetDb.close();
	}
	@Override
	public void onClick(View v) {
		// Each type button stores its filter and rebuilds the list. The special button switches
		// views without touching typeFilter.
		if(v.getId() == R.id.filterallbt) {
			typeFilter = "";
			refreshEquip(typeFilter);
		}
		else if(v.getId() == R.id.filterweaponbt) {
			typeFilter = "weapon";
			refreshEquip(typeFilter);
		}
		else if(v.getId() == R.id.filterarmorbt) {
			typeFilter = "armor";
			refreshEquip(typeFilter);
		}
		else if(v.getId() == R.id.filteraccessorybt) {
			typeFilter = "accessory";
			refreshEquip(typeFilter);
		}
		else if(v.getId() == R.id.filterspecialbt) {
			refreshSpecialEquip();
		}
	}
	/**
	 * Builds a WHERE tail from game state, then lists non-recipe items (need_recipe=0) sorted by
	 * type then level, both descending. Owned ids are excluded, for example owned 5 and 12 give "
	 * and id not in(5,12)". The first ATTRIBUTE row then limits job and level: job 12 at lv 8
	 * gives " and job in (0,12,2) and level<=8". Debug mode skips the job and level part.
	 */
	public void refreshEquip(String type) {
		refreshGold();
		itemNameList.clear();
		itemSerialList.clear();
		itemPriceList.clear();
		effectList.clear();
		itemIconList.clear();
		
		findViewById(R.id.tagll1).setVisibility(View.VISIBLE);
		findViewById(R.id.tagll2).setVisibility(View.GONE);
		
		String onlySql = "";
		SQLiteDatabase guildDb = DbUtil.getDb("idlebrave", this);
		Cursor equipCursor = guildDb.rawQuery("select equipid from EQUIP",null);
		if(equipCursor.getCount() != 0) {
			String extra = "";
			extra+=" and id not in(";
			equipCursor.moveToFirst();
			for(int i=0;i<equipCursor.getCount();i++) {
				extra+=equipCursor.getString(0)+",";
				equipCursor.moveToNext();
			}
			// Drops the trailing comma left by the loop before closing the parenthesis.
			extra = extra.substring(0,extra.length()-1)+")";
			onlySql = extra;
		}
		equipCursor.close();
		
		Cursor enemyCursor = guildDb.rawQuery("select job,lv from ATTRIBUTE",null);
		if(enemyCursor.getCount() != 0 && (!CommonUtil.debugMode)) {
			enemyCursor.moveToFirst();
			onlySql += " and job in (0,"+enemyCursor.getString(0)+","+(enemyCursor.getInt(0)-10)+") "+
					"and level<="+enemyCursor.getString(1);
		}
		enemyCursor.close();
		guildDb.close();
		
		SQLiteDatabase db = DbUtil.getDbAsset("idlebrave_asset", this);
		Cursor cursor = db.rawQuery("select * from EQUIP where 1=1 and need_recipe =0 "+
				onlySql+" "+(type.equals("") ? "" : " and type='"+type+"'")+
				" order by type desc,level desc", null);
		// noitemtext is shown only when the query returns no rows.
		findViewById(R.id.noitemtext).setVisibility(cursor.getCount() != 0 ? View.GONE : View.VISIBLE);
		
		// Asset columns used: 0 id, 1 name, 3 and 4 effect parts, 5 price, 6 drawable name.
		// getIdentifier yields 0 when no drawable has that name.
		cursor.moveToFirst();
		for(int i=0;i<cursor.getCount();i++) {
			itemNameList.add(cursor.getString(1));
			itemSerialList.add(cursor.getString(0));
			itemPriceList.add(cursor.getInt(5));
			effectList.add(CommonUtil.buildEffectString(cursor.getString(3),cursor.getString(4)));
			int resourceID = getResources().getIdentifier(cursor.getString(6) , "drawable", getPackageName());
			itemIconList.add(resourceID);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		
		ListView list = (ListView) findViewById(R.id.shoplist);
		// A new adapter and a new click listener replace the previous ones on every refresh.
		listAdapter = new ShopListAdapter(this,itemSerialList,itemNameList,itemIconList,
				itemPriceList,effectList);
		list.setAdapter(listAdapter);		
		list.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,
						long arg3) {
					System.out.println("position="+position+" name="+itemNameList.get(position));
					String serialNum = itemSerialList.get(position);
					
					// The row leaves the lists only when buyEquip's gold check will pass, so an
					// item the player cannot afford stays listed. buyEquip then calls
					// notifyDataSetChanged.
					if(itemPriceList.get(position)<=haveGold || CommonUtil.debugMode) {
						itemSerialList.remove(position);
						itemNameList.remove(position);
						itemIconList.remove(position);
						itemPriceList.remove(position);
						effectList.remove(position);
					}
					// The id was stored as text, so it is parsed back to an int. A non-numeric id
					// would make parseInt throw.
					buyEquip(Integer.parseInt(serialNum));
				}
			}
		);
	}
	/**
	 * Holds -1 when no BuildActivity result is pending. The special-list click sets it, and
	 * onActivityResult consumes it.
	 */
	int lastClickPosition = -1;

	/**
	 * Uses the same owned-id and job filters as refreshEquip, but with no level cap and no
	 * need_recipe=0 condition. Instead, need_recipe must match an opened book id, for example
	 * opened books 2 and 7 give " and need_recipe in(2,7)". With no opened books, no need_recipe
	 * condition is added.
	 */
	public void refreshSpecialEquip() {
		refreshGold();
		itemNameList.clear();
		itemSerialList.clear();
		itemPriceList.clear();
		effectList.clear();
		itemIconList.clear();
		
		findViewById(R.id.tagll2).setVisibility(View.VISIBLE);
		findViewById(R.id.tagll1).setVisibility(View.GONE);
		
		String onlySql = "";
		SQLiteDatabase guildDb = DbUtil.getDb("idlebrave", this);
		SQLiteDatabase assetDb = DbUtil.getDbAsset("idlebrave_asset", this);
		
		Cursor equipCursor = guildDb.rawQuery("select equipid from EQUIP",null);
		if(equipCursor.getCount() != 0) {
			String extra = "";
			extra+=" and id not in(";
			equipCursor.moveToFirst();
			for(int i=0;i<equipCursor.getCount();i++) {
				extra+=equipCursor.getString(0)+",";
				equipCursor.moveToNext();
			}
			extra = extra.substring(0,extra.length()-1)+")";
			onlySql = extra;
		}
		equipCursor.close();
		
		Cursor enemyCursor = guildDb.rawQuery("select job,lv from ATTRIBUTE",null);
		if(enemyCursor.getCount() != 0 && (!CommonUtil.debugMode)) {
			enemyCursor.moveToFirst();
			onlySql += " and job in (0,"+enemyCursor.getString(0)+","+(enemyCursor.getInt(0)-10)+") ";
		}
		enemyCursor.close();
		
		Cursor bookCursor = guildDb.rawQuery("select * from BOOK_STATUS where opened=1",null);
		if(bookCursor.getCount() != 0) {
			String extra = " and need_recipe in(";
			bookCursor.moveToFirst();
			for(int i=0;i<bookCursor.getCount();i++) {
				extra+=bookCursor.getString(0)+",";
				bookCursor.moveToNext();
			}
			extra = extra.substring(0,extra.length()-1)+")";
			onlySql += extra;
		}
		bookCursor.close();
		
		Cursor cursor = assetDb.rawQuery("select * from EQUIP where 1=1  "+
				onlySql+" order by type desc,level desc", null);
		findViewById(R.id.noitemtext).setVisibility(cursor.getCount() != 0 ? View.GONE : View.VISIBLE);
		
		cursor.moveToFirst();
		for(int i=0;i<cursor.getCount();i++) {
			itemNameList.add(cursor.getString(1));
			itemSerialList.add(cursor.getString(0));
			// Stored as 0 because these items are not bought with gold on this screen. Clicks open
			// BuildActivity instead.
			itemPriceList.add(0);
			effectList.add(CommonUtil.buildEffectString(cursor.getString(3),cursor.getString(4)));
			int resourceID = getResources().getIdentifier(cursor.getString(6) , "drawable", getPackageName());
			itemIconList.add(resourceID);
			cursor.moveToNext();
		}
		cursor.close();
		
		
		ListView list = (ListView) findViewById(R.id.shoplist);
		listAdapter = new ShopListAdapter(this ,itemSerialList,itemNameList,itemIconList,
				itemPriceList,effectList);	

		list.setAdapter(listAdapter);		
		list.setOnItemClickListener(			
				new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int position,
								long arg3) {
							Intent intent = new Intent(
									EquipShopActivity.this , BuildActivity.class);
			
							Bundle b = new Bundle();
							// Saved so that a RESULT_OK from BuildActivity can remove this exact
							// row.
							lastClickPosition = position;
							b.putString("equipId",itemSerialList.get(position));
							b.putString("objType", "equip");
							intent.putExtras(b);
							
							// Request code 1 is the only one onActivityResult acts on.
							startActivityForResult(intent , 1);
						}
					}
				);
		guildDb.close();
		assetDb.close();
	}
	
	/**
	 * Reads gold from the first ATTRIBUTE row into both the label and haveGold. With no row, both
	 * keep their previous values, and haveGold starts at 0.
	 */
	public void refreshGold() {
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		Cursor cursor = db.rawQuery("select gold from ATTRIBUTE ", null);
		if(cursor.getCount() != 0) {
			cursor.moveToFirst();
			haveGoldText.setText(cursor.getString(0));
			haveGold=cursor.getInt(0);
		}
		cursor.close();
		db.close();
	}
	
	/**
	 * Re-reads the price by id from the asset database. If it exceeds haveGold outside debug mode,
	 * a dialog and the error sound are shown and nothing is written. Otherwise gold is reduced in
	 * SQL, for example 500 gold and price 120 leave 380. An owned row is then inserted,
	 * unequipped, with type and level copied from the asset item. An id missing from the asset
	 * table skips both branches.
	 */
	public void buyEquip(int equipId) {
		SQLiteDatabase dbAss = DbUtil.getDbAsset("idlebrave_asset", this);
		Cursor checkEquipCursor = dbAss.rawQuery("select price from EQUIP where id="+equipId, null);
		if(checkEquipCursor.getCount() != 0) {
			checkEquipCursor.moveToFirst();	
			int price = checkEquipCursor.getInt(0);
			if(price>haveGold && !CommonUtil.debugMode) {
				
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage("錢不夠喔");
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK", 
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,
							int which) {
							dialog.dismiss();
						}
					}
			    );
			    alertDialog.show();
				
				errorMp.start();
				
			}else {
				SQLiteDatabase guildDb = DbUtil.getDb("idlebrave", this);
				try {
					// The subtraction is done on the stored value, not on haveGold.
					guildDb.execSQL("update ATTRIBUTE set "+
							"gold=(gold-"+price+")");
					
					Cursor equipCursor = dbAss.rawQuery(
							"select type,level from EQUIP where id="+equipId, null);
					equipCursor.moveToFirst();
					
					// A failed insert is only printed. The gold already deducted stays deducted.
					try{
						guildDb.execSQL("insert into  EQUIP "+
							"(equipid,type,equiped,level) values ("+equipId+",'"+
							equipCursor.getString(0)+"',"+
							0
							+","+equipCursor.getString(1)+")");
					}catch(Exception e) {
						e.printStackTrace();
					}
					
					equipCursor.close();
					dbAss.close();
					guildDb.close();
					refreshGold();
					// The previous player is released and a new one created, so each purchase
					// plays the sound from its start.
					if(buyMp != null) buyMp.release();
					buyMp = MediaPlayer.create(this, R.raw.buystuff);
					buyMp.start();		
					
				}catch(Exception e) {
					e.printStackTrace();
				}
				guildDb.close();
			}
		}
		checkEquipCursor.close();
		dbAss.close();
		refreshGold();
		// Lets the list show the row the click handler removed before calling this method.
		listAdapter.notifyDataSetChanged();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Acts only on BuildActivity's request code with RESULT_OK and a pending position. It
		// removes that row from all five lists and then clears the pending position.
		if(requestCode==1 && resultCode == Activity.RESULT_OK && lastClickPosition >= 0)
		{
			itemSerialList.remove(lastClickPosition);
			itemNameList.remove(lastClickPosition);
			itemIconList.remove(lastClickPosition);
			itemPriceList.remove(lastClickPosition);
			effectList.remove(lastClickPosition);
			lastClickPosition = -1;
			listAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onDestroy() {
		// Frees both players and nulls the fields after the screen is gone.
		if(errorMp != null) errorMp.release();
		if(buyMp != null) buyMp.release();
		errorMp = null;
		buyMp = null;
		super.onDestroy();
	}
}
