/*
 * Lists the player's owned equipment from the game database's EQUIP rows with equipid>0, looking
 * up each item's name, effect and icon in the asset database by that id. A "type" extra in the
 * launching intent restricts the list to that type. In that case the screen also shows the
 * currently equipped item of the type, with a button that unequips it, clears the ATTRIBUTE column
 * of the same name, and closes the screen.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EquipTabActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_itemtab);	
		loadEquip();
	}
	
	public void loadEquip() {
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		String filter ="";
		try {
			// With no extras, getExtras returns null and the call throws. The exception is
			// swallowed, so filter stays empty and all types are listed.
			Bundle bundle = this.getIntent().getExtras();
			filter = " and type='"+bundle.getString("type")+"'";
		}catch(Exception e1) {
		}

		try {
			// Sorted by type descending, then level ascending.
			Cursor cursor = db.rawQuery("select * from EQUIP where equipid>0 "+filter+" order by type desc,level ",
					null);
			System.out.println("cursor.getCount()="+cursor.getCount());
			if(cursor.getCount() == 0) {
				((TextView)findViewById(R.id.msgtext)).setText("沒有裝備");
			}else {
				((TextView)findViewById(R.id.msgtext)).setText("裝備清單");
			}
			Integer[] serials = new Integer[cursor.getCount()];
			String[] names = new String[cursor.getCount()];
			Integer[] icons = new Integer[cursor.getCount()];
			String[] effects = new String[cursor.getCount()];
			// Only these lists reach ItemListAdapter. Serial comes from column 0, and status from
			// column 3 (equiped).
			List<Integer> serialList = new ArrayList<Integer>();
			List<String> nameList = new ArrayList<String>();
			List<Integer> iconList = new ArrayList<Integer>();
			List<Integer> statusList = new ArrayList<Integer>();
			List<String> effectList = new ArrayList<String>();
			
			cursor.moveToFirst();
			for(int i=0;i<names.length;i++) {
				// Column 1 is the id looked up in the asset table. Column 0 feeds the serial list
				// and column 3 (equiped) the status list.
				int id = cursor.getInt(1);//id;
				serials[i] = cursor.getInt(0);
				serialList.add(cursor.getInt(0));
				statusList.add(cursor.getInt(3));
				
				// The asset database is opened and closed once per owned row.
				SQLiteDatabase assetDb = DbUtil.getDbAsset("idlebrave_asset", this);
				Cursor equipCursor = assetDb.rawQuery("select * from EQUIP where id="+id, null);
				System.out.println("select * from EQUIP where id="+id);
				if(equipCursor.getCount() != 0) {
					equipCursor.moveToFirst();
					names[i] = equipCursor.getString(1);
					nameList.add(equipCursor.getString(1));//name;
					effects[i] = CommonUtil.buildEffectString(
							equipCursor.getString(3),equipCursor.getString(4));
					effectList.add(CommonUtil.buildEffectString(
							equipCursor.getString(3),equipCursor.getString(4)));
					int resourceID = getResources().getIdentifier(equipCursor.getString(6) , "drawable", getPackageName());
					icons[i] = resourceID;
					iconList.add(resourceID);
				}
				equipCursor.close();
				assetDb.close();
				cursor.moveToNext();
			}
			cursor.close();
			
			ListView list = (ListView) findViewById(R.id.itemlist);
			UIUtil.setViewSize_Linear(this, R.id.itemlist, 0.9, 0.75);
			// An empty filter selects the adapter's "equip" mode. A type filter selects
			// "equipwithtype" and adds the current-equipment panel.
			if(filter.equals("")) {
				list.setAdapter(new ItemListAdapter(this ,
						serialList,nameList,iconList,effectList,statusList,"equip"));
				
			}else {
				findViewById(R.id.currequipll).setVisibility(View.VISIBLE);
				list.setAdapter(new ItemListAdapter(this ,
						serialList,nameList,iconList,effectList,statusList,"equipwithtype"));

				// If several rows of the type are marked equipped, only the first is shown and
				// offered for removal.
				Cursor equiped = db.rawQuery("select * from EQUIP where equipid>0 and equiped=1 "+filter, null);
				if(equiped.getCount() != 0) {
					equiped.moveToFirst();
					int currWeaponId = equiped.getInt(1);
					// Taking off empties the slot column named by the "type" extra.
					final int offId = currWeaponId;
					final String slot = this.getIntent().getExtras().getString("type");
					findViewById(R.id.equipoffbt).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", EquipTabActivity.this);
							dbUser.execSQL("update EQUIP set equiped=0 where equipid=?", new Object[]{offId});
							// The slot column is named by the "type" extra, so the extra must be a
							// valid ATTRIBUTE column name.
							dbUser.execSQL("update ATTRIBUTE set "+slot+"=0");
							dbUser.close();
							finish();
						}
					});
					
					SQLiteDatabase assetDb = DbUtil.getDbAsset("idlebrave_asset", this);
					Cursor eCursor = assetDb.rawQuery("select * from EQUIP "+
							"where id="+currWeaponId, null);
					
					if(eCursor.getCount() != 0) {
						eCursor.moveToFirst();
						String name = eCursor.getString(1);
						String effect= CommonUtil.buildEffectString(eCursor.getString(3),eCursor.getString(4));
						((TextView)findViewById(R.id.currnametext)).setText(name);
						((TextView)findViewById(R.id.curreffecttext)).setText(CommonUtil.transEffect(effect));
						
						UIUtil.setViewSize_Linear(this, R.id.equipoffbt, 0.16, 0.09);
						UIUtil.setViewSize_Linear(this, R.id.currequipll, 0.9, 0.1);
					}
					eCursor.close();
					assetDb.close();
				}
				else {
					// With nothing equipped for this type, a notice replaces the current-item
					// panel.
					findViewById(R.id.noequiqtext).setVisibility(View.VISIBLE);
					findViewById(R.id.currcontentll).setVisibility(View.GONE);
				}
				equiped.close();
				
			
				// The list is made shorter so the current-equipment panel fits above it.
				UIUtil.setViewSize_Linear(this, R.id.itemlist, 0.9, 0.65);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.item_tab, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
