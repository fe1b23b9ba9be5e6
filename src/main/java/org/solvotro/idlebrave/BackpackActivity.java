/*
 * Shows a nine-slot backpack grid built from the local BACKPACK table and keeps the grid in step
 * with that table. onCreate binds the nine buttons into arrays indexed by slot. loadItem then
 * paints every slot from the BACKPACK rows, looking up each item's name and image in a separate
 * asset database. Tapping a slot opens ItemTabActivity for that slot, and any return from it
 * repaints the grid. The clear button moves every stored item back into the ITEM table and
 * repaints.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class BackpackActivity extends Activity {
	/**
	 * Slot buttons in slot order. loadItem indexes this array with the BACKPACK id minus one, so
	 * it must be filled before loadItem runs.
	 */
	Button[] itemBtArr;
	/**
	 * Layout ids that match itemBtArr position for position, used only to size each button.
	 */
	int[] itemBtIdArr;
	Button itemBt1;
	Button itemBt2;
	Button itemBt3;
	Button itemBt4;
	Button itemBt5;
	Button itemBt6;
	Button itemBt7;
	Button itemBt8;
	Button itemBt9;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_backpack);
		
		itemBt1 = (Button)findViewById(R.id.item1bt);
		itemBt2 = (Button)findViewById(R.id.item2bt);
		itemBt3 = (Button)findViewById(R.id.item3bt);
		itemBt4 = (Button)findViewById(R.id.item4bt);
		itemBt5 = (Button)findViewById(R.id.item5bt);
		itemBt6 = (Button)findViewById(R.id.item6bt);
		itemBt7 = (Button)findViewById(R.id.item7bt);
		itemBt8 = (Button)findViewById(R.id.item8bt);
		itemBt9 = (Button)findViewById(R.id.item9bt);
		
		itemBtArr = new Button[9];
		itemBtArr[0]=itemBt1;
		itemBtArr[1]=itemBt2;
		itemBtArr[2]=itemBt3;
		itemBtArr[3]=itemBt4;
		itemBtArr[4]=itemBt5;
		itemBtArr[5]=itemBt6;
		itemBtArr[6]=itemBt7;
		itemBtArr[7]=itemBt8;
		itemBtArr[8]=itemBt9;
		
		itemBtIdArr = new int[9];
		itemBtIdArr[0]=R.id.item1bt;
		itemBtIdArr[1]=R.id.item2bt;
		itemBtIdArr[2]=R.id.item3bt;
		itemBtIdArr[3]=R.id.item4bt;
		itemBtIdArr[4]=R.id.item5bt;
		itemBtIdArr[5]=R.id.item6bt;
		itemBtIdArr[6]=R.id.item7bt;
		itemBtIdArr[7]=R.id.item8bt;
		itemBtIdArr[8]=R.id.item9bt;
		
		// Called after both arrays are filled because it writes through itemBtArr.
		loadItem();
		
		for(int i=0;i<9;i++){
	    	UIUtil.setViewSize_Linear(this,itemBtIdArr[i],0.256,0.144);
	    	// Copied to a final local so each listener keeps its own slot index instead of the
	    	// loop variable.
	    	final int pressed = i;
	        itemBtArr[i].setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			Intent intent = new Intent(BackpackActivity.this,ItemTabActivity.class);
	    			Bundle bData = new Bundle();
	    			// Slots are sent 1-based: the first button sends 1 and the ninth sends 9,
	    			// matching the BACKPACK ids that loadItem maps back to buttons.
	    			bData.putInt("pressed", pressed+1);
	    			intent.putExtras(bData);
	    			// Request code 1; onActivityResult reloads the grid whatever the code or
	    			// result.
	    			startActivityForResult(intent, 1);
	    		}
	    	});
	    }
		
		UIUtil.setViewSize_Linear(this,R.id.clearbt,0.4,0.08);
		findViewById(R.id.clearbt).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	    		SQLiteDatabase db = DbUtil.getDb("idlebrave", BackpackActivity.this);
	    		Cursor backpackCursor = db.rawQuery("select * from BACKPACK", null);
	    		if(backpackCursor.getCount()!=0){
	    			backpackCursor.moveToFirst();
		    		for(int i=0;i<backpackCursor.getCount();i++){
		    			// Column 1 holds the item id, and 0 marks an empty slot, so empty slots
		    			// are skipped.
		    			if(backpackCursor.getInt(1)!=0){
		    				// Copies the item and its level from column 3 into ITEM, then blanks
		    				// the slot by its id in column 0. The slot row itself stays; only its
		    				// contents are zeroed.
		    				db.execSQL("insert into ITEM (itemid,level) values ("+backpackCursor.getInt(1)+","+backpackCursor.getInt(3)+")");
		    				db.execSQL("update BACKPACK set itemid=0, level=0 where id="+backpackCursor.getInt(0));
		    			}
		    			backpackCursor.moveToNext();
		    		}
	    		}
	    		backpackCursor.close();
	    		db.close();
	    		// Repaints after the database is closed so the grid shows the emptied slots.
	    		loadItem();
	    	}
		});
		
	}
	
	
	
	/**
	 * Repaints every slot from BACKPACK ordered by id. Column 0 is the slot id and must lie from 1
	 * to 9, since id minus one indexes itemBtArr. Column 2 says whether the slot is open, and
	 * column 1 is the item id looked up in the asset ITEM table.
	 */
	public void loadItem(){
		// Offset subtracted from the row position to get the unlock level shown on a locked slot.
		int unavailableImageRate = 2;
		SQLiteDatabase db = DbUtil.getDb("idlebrave", BackpackActivity.this);
		Cursor backpackCursor = db.rawQuery("select * from BACKPACK order by id", null);
		if(backpackCursor.getCount()!=0){
			backpackCursor.moveToFirst();
    		for(int i=0;i<backpackCursor.getCount();i++){
				if(backpackCursor.getInt(2)==0){
					//未開放格子
					Drawable itemimagedrawable = getResources().getDrawable(R.drawable.unavailablebt);
					itemimagedrawable.setBounds(0, 0, (int)(getResources().getDisplayMetrics().widthPixels*0.14), (int)(getResources().getDisplayMetrics().widthPixels*0.14));
					itemBtArr[backpackCursor.getInt(0)-1].setCompoundDrawables(null, itemimagedrawable, null, null);
					
					// The unlock level is (row position minus 2) times 10, so the row at position
					// 5 shows LV30 and the row at position 3 shows LV10.
					itemBtArr[backpackCursor.getInt(0)-1].setText("不可用\n(LV"+(i-unavailableImageRate)*10+")");
					itemBtArr[backpackCursor.getInt(0)-1].setTextColor(Color.parseColor("#FFFFFF"));
					// Locked slots are disabled so their click listener cannot open the item
					// screen.
					itemBtArr[backpackCursor.getInt(0)-1].setEnabled(false);
					itemBtArr[backpackCursor.getInt(0)-1].setBackgroundResource(R.drawable.backpackframe_u);
				}else{
					//開放格子
					SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", BackpackActivity.this);
			        // A BACKPACK item id with no match here, including 0 for an empty slot, falls
			        // to the empty branch.
			        Cursor itemCursor = dbAsset.rawQuery("select * from ITEM where id="+backpackCursor.getInt(1), null);
			        if(itemCursor.getCount()!=0){
			        	//有裝備
			        	itemCursor.moveToFirst();
			        	// Column 6 of the asset row names the drawable resource; column 1 holds
			        	// the display name.
			        	int resId = getResources().getIdentifier(itemCursor.getString(6), "drawable",getPackageName());
			        	Drawable itemimagedrawable = getResources().getDrawable(resId);
			        	itemimagedrawable.setBounds(0, 0, (int)(getResources().getDisplayMetrics().widthPixels*0.15), (int)(getResources().getDisplayMetrics().widthPixels*0.15));
			        	itemBtArr[backpackCursor.getInt(0)-1].setCompoundDrawables(null, itemimagedrawable, null, null);
			        	itemBtArr[backpackCursor.getInt(0)-1].setText(""+itemCursor.getString(1));
					}else{
						//未裝備
			        	itemBtArr[backpackCursor.getInt(0)-1].setCompoundDrawables(null, null, null, null);
			        	itemBtArr[backpackCursor.getInt(0)-1].setText("空");
					}
			        itemCursor.close();
			        dbAsset.close();
				}
	    		backpackCursor.moveToNext();
    		}
		}
		backpackCursor.close();
		db.close();
	}



	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return, including a cancel, repaints the grid so that changes made in the item
        // screen show up.
        loadItem();
    }
	
	
	@Override  
    public void onAttachedToWindow() {  
        super.onAttachedToWindow();  
        View decorView = getWindow().getDecorView();  
        WindowManager.LayoutParams wl = (WindowManager.LayoutParams) decorView  
                .getLayoutParams();  
        wl.gravity = Gravity.CENTER;  
        // Sizes the window to 95% of the screen width and 75% of the screen height, centred.
        wl.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.95);  
        wl.height = (int)(getResources().getDisplayMetrics().heightPixels * 0.75);
        getWindowManager().updateViewLayout(decorView, wl);  
    }
}
