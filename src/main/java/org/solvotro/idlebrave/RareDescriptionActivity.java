/*
 * Lets the player page through the rare items they have found. onCreate collects column 1 of the
 * MAP_STATUS rows with rareitem=2 into mapIdArr. loadItem looks up the RAREITEM row for that stage
 * in the bundled asset database and shows its name, description, icon and a position counter. The
 * previous and next buttons move currIndex around mapIdArr with wrap-around and reload the item
 * each time.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class RareDescriptionActivity extends Activity implements OnClickListener {

    /**
     * Stage ids of the found items, in query order. The array is empty when none are found.
     */
    int[] mapIdArr;
    /**
     * Position in mapIdArr of the item being shown, starting at 0.
     */
    int currIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raredescription);


        itemNameText = (TextView) this.findViewById(R.id.itemnametext);
        itemDescriptionText = (TextView) this.findViewById(R.id.itemdescriptiontext);
        currItemText = (TextView) this.findViewById(R.id.curritemtext);
        prevItemBt = (Button) this.findViewById(R.id.previtembt);
        nextItemBt = (Button) this.findViewById(R.id.nextitembt);
        prevItemBt.setOnClickListener(this);
        nextItemBt.setOnClickListener(this);
        itemIcon = (ImageView) this.findViewById(R.id.itemicon);


        UIUtil.setViewSize_Linear(this, R.id.itemflipper, 1.0, 0.8);
        UIUtil.setViewSize_Linear(this, R.id.itemicon, 0.32, 0.18);
        UIUtil.setViewBounds(this, R.id.background_desk, 0.0, 0.0, 1.0, 1.0);

        UIUtil.setViewSize_Linear(this, R.id.previtembt, 0.16, 0.09);
        UIUtil.setViewSize_Linear(this, R.id.nextitembt, 0.16, 0.09);


        currIndex = 0;

        SQLiteDatabase db = DbUtil.getDb("idlebrave", RareDescriptionActivity.this);

        // Column 1 of each matching row is taken as the stage id used to look up RAREITEM.
        String sql = "select * from MAP_STATUS where rareitem=2";
        

        Cursor cu = db.rawQuery(sql, null);
        if (cu.getCount() != 0) {
            cu.moveToFirst();
            mapIdArr = new int[cu.getCount()];

            // The cursor advances once per element, so mapIdArr keeps the row order of the query.
            for (int i = 0; i < cu.getCount(); i++) {
                mapIdArr[i] = cu.getInt(1);
                cu.moveToNext();
            }
        } else {
        	// With an empty array, loadItem returns before indexing for any currIndex, so the wrap
        	// logic in onClick never reads the array.
        	mapIdArr = new int[0];
        }
        loadItem(mapIdArr, currIndex);
        cu.close();
        db.close();
    }

    public void loadItem(int[] mapIdArr, int index){
    	
    	// With nothing found, only the "none found" message is shown, and the description view is
    	// hidden.
    	if(mapIdArr.length==0){
    		itemNameText.setText("未尋獲任何物品");
    		itemDescriptionText.setVisibility(View.GONE);
    		return;
    	}
    	
    	

        SQLiteDatabase db_asset = DbUtil.getDbAsset("idlebrave_asset", RareDescriptionActivity.this);

        // Columns 1, 2 and 6 of the matched row are read as name, description and drawable name.
        // Only the first matching row is used.
        Cursor cu = db_asset.rawQuery("select * from RAREITEM where stage="+mapIdArr[index], null);
        if (cu.getCount() != 0) {	 
            cu.moveToFirst();	
            
            
            String name = cu.getString(1);
            String description = cu.getString(2);
            String resName = cu.getString(6);
            itemNameText.setText(name);
            // "@#@" in stored descriptions marks a line break.
            itemDescriptionText.setText(description.replace("@#@", "\n"));
            
            
            Options option = new BitmapFactory.Options();
            option.inScaled = false;
            int resId = getResources().getIdentifier(
                    resName, "drawable", getPackageName());
            
            // 將圖示縮放為 100x100
            Bitmap decodeBitmap = BitmapFactory.decodeResource(getResources(), resId);
            // The icon is forced to 100x100 pixels whatever its source size, with filtering off.
            Bitmap scaleBitmap = Bitmap.createScaledBitmap(decodeBitmap, 100, 100, false);
            itemIcon.setImageBitmap(scaleBitmap);
            
            
        }
        cu.close();
        db_asset.close();
        
        // The counter is 1-based, so index 0 of 3 items shows "1/3". It updates even when no
        // RAREITEM row matched.
        currItemText.setText((index+1)+"/"+mapIdArr.length);
    }

    TextView itemNameText, itemDescriptionText, currItemText;
    Button prevItemBt, nextItemBt;
    ImageView itemIcon;

    @Override
    public void onClick(View v) {
        // Previous wraps from the first item to the last, so with 3 items index 0 goes to 2.
        if (v.getId() == R.id.previtembt) {
            currIndex--;
            if (currIndex < 0) {
                currIndex = mapIdArr.length-1;
            }
            loadItem(mapIdArr, currIndex);
        }
        // Next wraps from the last item to the first, so with 3 items index 2 goes to 0.
        if (v.getId() == R.id.nextitembt) {
            currIndex++;
            if (currIndex == mapIdArr.length) {
                currIndex = 0;
            }
            loadItem(mapIdArr, currIndex);
        }
    }
}
