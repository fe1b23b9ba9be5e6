/*
 * Runs the item shop screen, which has a regular tab and a special tab. The screen greets the
 * player with a random NPC line and shows an item list filtered by the player's ATTRIBUTE row. On
 * the regular tab, tapping an item opens a quantity dialog (0 to 30). Buying inserts one player
 * ITEM row per unit and subtracts price times amount from gold. On the special tab, items are
 * filtered by opened BOOK_STATUS entries, and tapping one starts BuildActivity. haveGold and the
 * pressed* fields are shared between the list handlers and the dialog buttons, and each method
 * opens and closes its own database handles.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ItemShopActivity extends Activity {
	TextView msgText,haveGoldText;
	Button filterSpecialBt2;
	Button buyItemBt;
	MediaPlayer errorMp;
	MediaPlayer buyMp;
	/**
	 * Gold cached by the last refreshGold call; the dialog amount buttons compare totals against
	 * it, so it must be refreshed after every gold change.
	 */
	int haveGold;
	/**
	 * pressedItem, pressedPrice and pressedLevel are set when a row is tapped in loadItem and read
	 * later by that dialog's Buy button; the next tap overwrites them.
	 */
	int pressedItem = 0;
	int pressedPrice = 0;
	int pressedLevel = 0;
	/**
	 * Stays true until onCreate reads the setting from CommonUtil.sndOnOff; it only gates the buy
	 * sound.
	 */
	boolean sndOn = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_shop);
		// Hides the layout's filter rows, empty-list text and hint text, leaving the item list and
		// its tab controls.
		findViewById(R.id.filterll).setVisibility(View.GONE);
		findViewById(R.id.filterll3).setVisibility(View.GONE);
		findViewById(R.id.noitemtext).setVisibility(View.GONE);
		findViewById(R.id.hinttext).setVisibility(View.GONE);
		msgText = (TextView) this.findViewById(R.id.msgtext);
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		SQLiteDatabase assetDb = DbUtil.getDbAsset("idlebrave_asset",this);
		// order by random() makes the first row a random active itemshop line on each visit;
		// column 3 holds the text.
		Cursor cr = assetDb.rawQuery("select * from NPC_LINES where npc='itemshop' and status=1 order by random()", null);
		if(cr.getCount()!=0){
			cr.moveToFirst();
			// "@#@" marks a line break in the stored NPC line
			msgText.setText(cr.getString(3).replace("@#@", "\n"));
		}
		cr.close();
		buyItemBt = (Button) this.findViewById(R.id.buyitembt);
		buyItemBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadItem();
			}
		});
		filterSpecialBt2 = (Button) this.findViewById(R.id.filterspecialbt2);
		filterSpecialBt2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadSpecialItem();
			}
		});		
		haveGoldText = (TextView) this.findViewById(R.id.havegoldtext);
		// Must come after haveGoldText is assigned, because refreshGold writes into that view.
		refreshGold();
		loadItem();
		((ImageView)this.findViewById(R.id.npcimg)).setImageResource(R.drawable.npc_itemshop);
		UIUtil.setViewBounds(this, R.id.npcimg, 0, 0, -1d, 0.5);
		UIUtil.setViewBounds(this, R.id.listll, 0, 0.5, 1d, 0.5);
		UIUtil.setViewBounds(this, R.id.msgtext, 0.05, 0.35, 0.9, 0.15);
		UIUtil.setViewBounds(this, R.id.backgroundimg, 0, 0,1d, 1d);	
		UIUtil.setViewBounds(this, R.id.filterll2, 0.6, 0.1,0.38, 0.25);	
		errorMp = MediaPlayer.create(this, R.raw.error);
		// The special tab row stays visible only if some opened BOOK_STATUS row has an id
		// divisible by 3, or in debug mode; for example, opened ids 1 and 2 hide it, and opened id
		// 3 shows it.
		Cursor crTmp = db.rawQuery("select* from BOOK_STATUS where id%3=0 and opened=1", null);
		if(crTmp.getCount()==0&&!CommonUtil.debugMode){
			findViewById(R.id.filterll2).setVisibility(View.GONE);
		}	
		crTmp.close();
		assetDb.close();
		db.close();
		sndOn = CommonUtil.sndOnOff(this);		
	}
	@Override
	protected void onDestroy() {
		// Releasing and nulling each player frees its resources once and keeps a later null check
		// from touching a released player.
		if(errorMp!=null){
			errorMp.release();
			errorMp = null;
		}
		if(buyMp!=null){
			buyMp.release();
			buyMp = null;
		}
		super.onDestroy();
	}
	/**
	 * Fills the list with regular items and installs a click handler that opens the quantity
	 * dialog; each call replaces the previous adapter and listener.
	 */
	public void loadItem(){
		refreshGold();
		findViewById(R.id.tagll1).setVisibility(View.VISIBLE);
		findViewById(R.id.tagll2).setVisibility(View.GONE);
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		SQLiteDatabase assetDb = DbUtil.getDbAsset("idlebrave_asset", this);
		String sqlCont = "";
        Cursor cr = db.rawQuery("select job,lv from ATTRIBUTE", null);
        // Outside debug mode, the first ATTRIBUTE row limits the list to job 0 plus the player's
        // job and to levels up to the player's; for example, job 2 and lv 15 give " and job in
        // (0,2) and level<=15".
        if(cr.getCount()!=0&&!CommonUtil.debugMode){
        	cr.moveToFirst();
        	sqlCont = " and job in (0,"+cr.getString(0)+") and level<="+cr.getString(1);
        }    		
        cr.close();    	
		// need_recipe = 0 keeps recipe items out of this tab; loadSpecialItem lists those.
		cr = assetDb.rawQuery("select * from ITEM where 1=1 and need_recipe =0 "+sqlCont+" order by level,id", null);
		System.out.println("select * from ITEM where 1=1 and need_recipe =0 "+sqlCont+" order by level,id");
		cr.moveToFirst();
		final String[] itemNameArr = new String[cr.getCount()];
		final Integer[] resIdArr = new Integer[cr.getCount()];
		final String[] itemSerialArr = new String[cr.getCount()];
		final Integer[] priceArr = new Integer[cr.getCount()];
		String[] effectArr = new String[cr.getCount()];
		// Reads columns by position: 0 is the id, 1 the name, 3 and 4 the effect parts, 5 the
		// price and 6 the drawable name; an empty result gives zero-length arrays and an empty
		// list.
		for(int i=0;i<cr.getCount();i++){
			itemNameArr[i] = cr.getString(1);
			itemSerialArr[i] = cr.getString(0);
			priceArr[i] = cr.getInt(5);
			effectArr[i] = CommonUtil.buildEffectString(cr.getString(3), cr.getString(4));
			// getIdentifier returns 0 when no drawable with that name exists.
			resIdArr[i] = getResources().
					getIdentifier(cr.getString(6),"drawable", getPackageName());
			cr.moveToNext();
		}
		cr.close();
		ListView matList = (ListView) this.findViewById(R.id.shoplist);
		matList.setAdapter(new ShopListAdapter(this, itemSerialArr, itemNameArr, resIdArr ,priceArr, effectArr));
		matList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				
				String itemSerial = itemSerialArr[position];
				final View subView = LayoutInflater.from(ItemShopActivity.this).inflate(R.layout.layout_shopwindow, null);
				UIUtil.setViewSize_Relative(ItemShopActivity.this, subView, 0.9, 0.4);	
				UIUtil.setViewSize_Relative(ItemShopActivity.this, subView.findViewById(R.id.frameimg), 0.9, 0.4);	
				UIUtil.setViewSize_Linear(ItemShopActivity.this, subView.findViewById(R.id.addbt), 0.12, 0.0675);
				UIUtil.setViewSize_Linear(ItemShopActivity.this, subView.findViewById(R.id.minusbt), 0.12, 0.0675);
				UIUtil.setViewSize_Linear(ItemShopActivity.this, subView.findViewById(R.id.add10bt), 0.12, 0.0675);
				UIUtil.setViewSize_Linear(ItemShopActivity.this, subView.findViewById(R.id.minus10bt), 0.12, 0.0675);	
				UIUtil.setViewSize_Linear(ItemShopActivity.this, subView.findViewById(R.id.amounttext), 0.25, -1);	
				UIUtil.setViewSize_Linear(ItemShopActivity.this, subView.findViewById(R.id.buybt), 0.5, 0.07);	
				UIUtil.setViewSize_Linear(ItemShopActivity.this, subView.findViewById(R.id.needtext), 0.4, -1);	
				UIUtil.setViewSize_Linear(ItemShopActivity.this, subView.findViewById(R.id.totaltext), 0.4, -1);	
				((TextView)subView.findViewById(R.id.totaltext)).setText(String.valueOf(haveGold));
				((TextView)subView.findViewById(R.id.needtext)).setText(String.valueOf(0));
				// The id comes from the tapped row; price and level are then re-read from the
				// asset ITEM table and kept for the Buy button.
				pressedItem = Integer.parseInt(itemSerialArr[position]);
				SQLiteDatabase assetDb = DbUtil.getDbAsset("idlebrave_asset", ItemShopActivity.this);
				Cursor cr = assetDb.rawQuery("select price,level from ITEM where id="+pressedItem, null);
				if(cr.getCount()!=0){
					cr.moveToFirst();
					pressedPrice = cr.getInt(0);
					pressedLevel = cr.getInt(1);
				}
				cr.close();
				assetDb.close();
				SQLiteDatabase itemDb = DbUtil.getDb("idlebrave", ItemShopActivity.this);
				// SQLite table names are case-insensitive, so this counts the player's ITEM rows
				// for the item; because each bought unit is one row, the count is the quantity
				// owned.
				Cursor cr3 = itemDb.rawQuery("select count(*) from Item where itemid="+pressedItem, null);
				if(cr3.getCount()!=0){
					cr3.moveToFirst();
					((TextView)subView.findViewById(R.id.currtext)).setText(cr3.getInt(0)+"");
				}
				cr3.close();
				itemDb.close();
				final AlertDialog dlg = new AlertDialog.Builder(ItemShopActivity.this).
						setView(subView).show();
				subView.findViewById(R.id.buybt).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// An amount of zero leaves the dialog open and changes nothing.
						int currAmount = Integer.parseInt(((TextView)subView.findViewById(R.id.amounttext)).getText().toString());
						if(currAmount==0)
							return;
						SQLiteDatabase db = DbUtil.getDb("idlebrave", ItemShopActivity.this);
						// Writes one row per unit, then applies a single gold update of price
						// times amount; for example, price 50 and amount 3 add three rows and take
						// 150 gold. Gold is not rechecked here; the amount buttons disable Buy
						// when the total exceeds haveGold.
						for(int j=0;j<currAmount;j++)
							db.execSQL("insert into  ITEM (itemid,level) values ("+pressedItem+","+pressedLevel+")");
						db.execSQL("update ATTRIBUTE set gold=(gold-"+pressedPrice*currAmount+")");
						db.close();
						// Updates haveGold and the gold label before the dialog closes, so the
						// next dialog starts from the new balance.
						refreshGold();
						// The previous buy sound player is released before a new one is created,
						// so at most one is held at a time.
						if(buyMp!=null)
							buyMp.release();
						if(sndOn){
							buyMp = MediaPlayer.create(ItemShopActivity.this, R.raw.buystuff);	
							buyMp.start();
						}
						dlg.dismiss();
					}				
				});
				subView.findViewById(R.id.addbt).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						int currAmount = Integer.parseInt(((TextView)subView.findViewById(R.id.amounttext)).getText().toString());
						// +1 stops at 30; at 30 the tap does nothing.
						if(currAmount>=30){
							return;
						}
						else{
							currAmount+=1;
							((TextView)subView.findViewById(R.id.amounttext)).setText(String.valueOf(currAmount));
							((TextView)subView.findViewById(R.id.needtext)).setText(String.valueOf(pressedPrice*currAmount));	
							// When the new total exceeds the cached haveGold, Buy is disabled and
							// relabeled with the pressed style; otherwise it is re-enabled with
							// its normal label and style.
							if(currAmount*pressedPrice>haveGold){
								((Button)subView.findViewById(R.id.buybt)).setText("錢不夠喔");
								((Button)subView.findViewById(R.id.buybt)).setTextColor(Color.WHITE);
								((Button)subView.findViewById(R.id.buybt)).setEnabled(false);
								((Button)subView.findViewById(R.id.buybt)).setBackgroundResource(R.drawable.button_pressed);
							}
							else{
								((Button)subView.findViewById(R.id.buybt)).setText("購買");
								((Button)subView.findViewById(R.id.buybt)).setTextColor(Color.BLACK);
								((Button)subView.findViewById(R.id.buybt)).setEnabled(true);
								((Button)subView.findViewById(R.id.buybt)).setBackgroundResource(R.drawable.imgbuttonstyle);
							}
						}
					}					
				});
				subView.findViewById(R.id.minusbt).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						int currAmount = Integer.parseInt(((TextView)subView.findViewById(R.id.amounttext)).getText().toString());
						// -1 stops at 0.
						if(currAmount<=0){
							return;
						}
						else{
							currAmount-=1;
							((TextView)subView.findViewById(R.id.amounttext)).setText(String.valueOf(currAmount));
							((TextView)subView.findViewById(R.id.needtext)).setText(String.valueOf(pressedPrice*currAmount));	
							if(currAmount*pressedPrice>haveGold){
								((Button)subView.findViewById(R.id.buybt)).setText("錢不夠喔");
								((Button)subView.findViewById(R.id.buybt)).setTextColor(Color.WHITE);
								((Button)subView.findViewById(R.id.buybt)).setEnabled(false);
								((Button)subView.findViewById(R.id.buybt)).setBackgroundResource(R.drawable.button_pressed);
							}
							else{
								((Button)subView.findViewById(R.id.buybt)).setText("購買");
								((Button)subView.findViewById(R.id.buybt)).setTextColor(Color.BLACK);
								((Button)subView.findViewById(R.id.buybt)).setEnabled(true);
								((Button)subView.findViewById(R.id.buybt)).setBackgroundResource(R.drawable.imgbuttonstyle);
							}
						}
					}					
				});
				subView.findViewById(R.id.add10bt).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						int currAmount = Integer.parseInt(((TextView)subView.findViewById(R.id.amounttext)).getText().toString());
						// +10 clamps at 30; for example, 25 becomes 35 and is then set to 30.
						currAmount+=10;
						if(currAmount>=30)
							currAmount = 30;
						((TextView)subView.findViewById(R.id.amounttext)).setText(String.valueOf(currAmount));
						((TextView)subView.findViewById(R.id.needtext)).setText(String.valueOf(pressedPrice*currAmount));
						if(currAmount*pressedPrice>haveGold){
							((Button)subView.findViewById(R.id.buybt)).setText("錢不夠喔");
							((Button)subView.findViewById(R.id.buybt)).setTextColor(Color.WHITE);
							((Button)subView.findViewById(R.id.buybt)).setEnabled(false);
							((Button)subView.findViewById(R.id.buybt)).setBackgroundResource(R.drawable.button_pressed);
						}
						else{
							((Button)subView.findViewById(R.id.buybt)).setText("購買");
							((Button)subView.findViewById(R.id.buybt)).setTextColor(Color.BLACK);
							((Button)subView.findViewById(R.id.buybt)).setEnabled(true);
							((Button)subView.findViewById(R.id.buybt)).setBackgroundResource(R.drawable.imgbuttonstyle);
						}			
					}					
				});
				subView.findViewById(R.id.minus10bt).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						int currAmount = Integer.parseInt(((TextView)subView.findViewById(R.id.amounttext)).getText().toString());
						// -10 floors at 0; for example, 7 becomes 0 and 15 becomes 5.
						if(currAmount-10<=0)
							currAmount = 0;
						else
							currAmount-=10;
						((TextView)subView.findViewById(R.id.amounttext)).setText(String.valueOf(currAmount));
						((TextView)subView.findViewById(R.id.needtext)).setText(String.valueOf(pressedPrice*currAmount));
						if(currAmount*pressedPrice>haveGold){
							((Button)subView.findViewById(R.id.buybt)).setText("錢不夠喔");
							((Button)subView.findViewById(R.id.buybt)).setTextColor(Color.WHITE);
							((Button)subView.findViewById(R.id.buybt)).setEnabled(false);
							((Button)subView.findViewById(R.id.buybt)).setBackgroundResource(R.drawable.button_pressed);
						}
						else{
							((Button)subView.findViewById(R.id.buybt)).setText("購買");
							((Button)subView.findViewById(R.id.buybt)).setTextColor(Color.BLACK);
							((Button)subView.findViewById(R.id.buybt)).setEnabled(true);
							((Button)subView.findViewById(R.id.buybt)).setBackgroundResource(R.drawable.imgbuttonstyle);
						}
					}					
				});
			}}				
		);
		// These handles serve only the list load; the click handlers open their own connections
		// when they run.
		assetDb.close();
		db.close();
	}
	
	/**
	 * Lists recipe items tied to opened books, shown at price 0; tapping one opens BuildActivity
	 * instead of the quantity dialog.
	 */
	public void loadSpecialItem(){
		refreshGold();
		findViewById(R.id.tagll2).setVisibility(View.VISIBLE);
		findViewById(R.id.tagll1).setVisibility(View.GONE);
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		SQLiteDatabase assetDb = DbUtil.getDbAsset("idlebrave_asset", this);
		String sqlCont = "";
        Cursor cr = db.rawQuery("select job,lv from ATTRIBUTE", null);
        if(cr.getCount()!=0&&!CommonUtil.debugMode){
        	cr.moveToFirst();
        	// Applies only the job filter; unlike loadItem, there is no level cap.
        	sqlCont = " and job in (0,"+cr.getString(0)+") ";
        }    		
        cr.close();    	
    	// Adds column 0 of each opened BOOK_STATUS row to a need_recipe list; for example, ids 3
    	// and 6 give " and need_recipe in(3,6)". With no opened rows, no need_recipe filter is
    	// added, so every item passing the job filter is listed.
    	cr = db.rawQuery("select * from BOOK_STATUS where opened=1", null);
    	if(cr.getCount()!=0){
    		sqlCont+=" and need_recipe in(";
    		cr.moveToFirst();
    		for(int j=0;j<cr.getCount();j++){
    			sqlCont+=cr.getString(0)+",";
    			cr.moveToNext();
    		}
    		// Drops the trailing comma left by the loop before closing the parenthesis.
    		sqlCont = sqlCont.substring(0, sqlCont.length()-1)+")";
    	}
    	cr.close();
		cr = assetDb.rawQuery("select * from ITEM where 1=1 "+sqlCont+" order by level,id", null);
		System.out.println("select * from ITEM where 1=1 "+sqlCont+" order by level,id");
		cr.moveToFirst();
		final String[] itemNameArr = new String[cr.getCount()];
		final Integer[] resIdArr = new Integer[cr.getCount()];
		final String[] itemSerialArr = new String[cr.getCount()];
		final Integer[] priceArr = new Integer[cr.getCount()];
		String[] effectArr = new String[cr.getCount()];
		for(int i=0;i<cr.getCount();i++){
			itemNameArr[i] = cr.getString(1);
			itemSerialArr[i] = cr.getString(0);
			// Every price on this tab is shown as 0.
			priceArr[i] = 0;
			effectArr[i] = CommonUtil.buildEffectString(cr.getString(3), cr.getString(4));
			resIdArr[i] = getResources().
					getIdentifier(cr.getString(6),"drawable", getPackageName());
			cr.moveToNext();
		}
		cr.close();
		ListView matList = (ListView) this.findViewById(R.id.shoplist);
		matList.setAdapter(new ShopListAdapter(this, itemSerialArr, itemNameArr, resIdArr ,priceArr, effectArr));
		matList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				Intent intent = new Intent(ItemShopActivity.this, BuildActivity.class);
				Bundle bd = new Bundle();
				// BuildActivity receives the item id under "equipId" and objType "item", and is
				// started with request code 1.
				bd.putString("equipId", itemSerialArr[position]);
				bd.putString("objType", "item");	
				intent.putExtras(bd);	
				ItemShopActivity.this.startActivityForResult(intent, 1);
			}
		}		
		);
		assetDb.close();
		db.close();
	}
	
	/**
	 * Reads gold from the first ATTRIBUTE row into both the label and haveGold; with no rows, both
	 * keep their previous values.
	 */
	public void refreshGold(){
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		Cursor cursor = db.rawQuery("select gold from ATTRIBUTE ", null);
		if(cursor.getCount()!=0){
        	cursor.moveToFirst();
        	haveGoldText.setText(cursor.getString(0));
        	haveGold = cursor.getInt(0);
        }	
		cursor.close();
		db.close();
	}
	/**
	 * Buys one unit of the given item id. Outside debug mode, a price above haveGold shows a
	 * dialog and plays the error sound instead of buying.
	 */
	public void buyItem(int serialCode){
		SQLiteDatabase assetDb = DbUtil.getDbAsset("idlebrave_asset", this);
		Cursor cr = assetDb.rawQuery("select price,level from ITEM where id="+serialCode, null);
		if(cr.getCount()!=0){
			cr.moveToFirst();
			int price = cr.getInt(0);
			int level = cr.getInt(1);
			if(price>haveGold&&!CommonUtil.debugMode){
				AlertDialog alertDialog = new AlertDialog.Builder(ItemShopActivity.this).create();
				alertDialog.setMessage("錢不夠喔");
				 alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				    new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				    }
				 }); 
				alertDialog.show(); 
				// The error sound plays whether or not sndOn is set; only the buy sound checks it.
				errorMp.start();
			}
			else{
				SQLiteDatabase db = DbUtil.getDb("idlebrave", ItemShopActivity.this);
				try {    				
					// Gold is subtracted before the row is inserted; an exception from either
					// statement is printed and ends the try block.
					db.execSQL("update ATTRIBUTE set gold=(gold-"+price+")");
					System.out.println("update ATTRIBUTE set gold=(gold-"+price+")");
					db.execSQL("insert into  ITEM (itemid,level) values ("+serialCode+","+
							level+")");
					System.out.println("insert into  ITEM (itemid,level) values ("+serialCode+","+
							level+")");
    				refreshGold();
					if(buyMp!=null)
						buyMp.release();
					if(sndOn){
						buyMp = MediaPlayer.create(this, R.raw.buystuff);	
						buyMp.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Closing after the try block lets the handle close even when a statement throws.
				db.close();
			}
		}
		cr.close();
		assetDb.close();
		// Runs even when the id matches no asset row, so the label always reflects the stored gold
		// after the call.
		refreshGold();
	}	
}
