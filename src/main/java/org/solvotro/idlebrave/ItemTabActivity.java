/*
 * Lists the player's stored items and, when opened for a backpack slot, lets that slot's item be
 * taken off and put back into storage. onCreate reads the slot id from the intent into pressed,
 * shows the take-off button only for a real slot, wires its click handler and then calls loadItem.
 * loadItem reads grouped rows from the player database and looks up each item in the asset
 * database for its name, effect and icon. It then hands parallel lists to ItemListAdapter together
 * with pressed. The click handler copies the slot's item into ITEM, clears the slot and finishes
 * the activity.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ItemTabActivity  extends Activity {
    Button takeOffBt;
    /**
     * Backpack slot id passed in as the "pressed" extra. It stays -1 when the extra is missing,
     * which keeps the take-off button hidden and makes its click do nothing.
     */
    int pressed = -1;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_itemtab);
        takeOffBt = (Button)findViewById(R.id.takeoffbt);
        UIUtil.setViewSize_Linear(this,takeOffBt,0.16,0.06);
        try{
            // When there are no extras, getExtras() returns null and the resulting exception is
            // swallowed, so pressed stays at -1.
            pressed = getIntent().getExtras().getInt("pressed");;
        }catch (Exception ex){};
        if(pressed!=-1){
            takeOffBt.setVisibility(View.VISIBLE);
        }
        takeOffBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(pressed!=-1){
                    SQLiteDatabase db;
                    db = DbUtil.getDb("idlebrave",ItemTabActivity.this);
                    int ItemNo = 0;
                    int ItemLevel = 0;
                    // Reads the item id and level held in the chosen slot.
                    Cursor backpackitem = db.rawQuery("select itemid,level from BACKPACK where id="+pressed, null);
                    if(backpackitem.getCount()!=0){
                        backpackitem.moveToFirst();
                        ItemNo = backpackitem.getInt(0);
                        ItemLevel = backpackitem.getInt(1);
                        // An itemid of 0 marks an empty slot, so nothing is copied back to ITEM in
                        // that case. The slot is still set to 0 below either way.
                        if(ItemNo!=0){
                            db.execSQL("insert into ITEM (itemid,level) values ("+ItemNo+","+ItemLevel+")");
                        }
                    }
                    backpackitem.close();
                    System.out.println("update BACKPAPCK set itemid=0 where id="+pressed);
                    db.execSQL("update BACKPACK set itemid=0 where id="+pressed);
                    db.close();
                    ItemTabActivity.this.finish();
                }
            }
        });
        loadItem();
    }
    public void loadItem(){
        SQLiteDatabase db;
        db = DbUtil.getDb("idlebrave",ItemTabActivity.this);
        Cursor cursor = null;
        try{
            // Groups ITEM rows by itemid and leaves out itemid 34. For example, three rows with
            // itemid 5 and one with itemid 7 give two list rows with counts 3 and 1. The loop
            // reads the appended count at index 3, which relies on ITEM's own columns filling
            // indexes 0 to 2. The id and level shown come from one row of each group.
            cursor = db.rawQuery("select *,count(itemid) from ITEM where (itemid!=34) group by itemid order by level,itemid", null);
            if(cursor.getCount()==0){
                ((TextView)findViewById(R.id.msgtext)).setText("沒有道具");
            }else{
                ((TextView)findViewById(R.id.msgtext)).setText("道具清單");
            }
            // Each row fills an array slot and the matching list with the same value. The lists
            // are what ItemListAdapter receives, in the query's order.
            Integer[] id = new Integer[cursor.getCount()];
            List<Integer> idLs =  new ArrayList<Integer>();
            String[] name = new String[cursor.getCount()];
            List<String> nameLs =  new ArrayList<String>();
            Integer[] icon = new Integer[cursor.getCount()];
            List<Integer> iconLs =  new ArrayList<Integer>();
            String[] effect = new String[cursor.getCount()];
            List<String> effectLs =  new ArrayList<String>();
            Integer[] itemCnt = new Integer[cursor.getCount()];
            List<Integer> itemCntLs =  new ArrayList<Integer>();
            List<Integer> itemIdLs =  new ArrayList<Integer>();
            cursor.moveToFirst();
            for (int i = 0; i < name.length; i++)
            {
                int itemIdInt = cursor.getInt(1);
                System.out.println("itemid="+cursor.getInt(1)+"  level="+cursor.getInt(2));
                id[i] = cursor.getInt(0);
                idLs.add(cursor.getInt(0));
                itemCnt[i] = cursor.getInt(3);
                itemCntLs.add(cursor.getInt(3));
                itemIdLs.add(itemIdInt);
                // The asset database is opened and closed once per row. Its ITEM row supplies the
                // name at column 1, the effect parts at columns 3 and 4, and at column 6 a
                // drawable name that is resolved to a resource id.
                SQLiteDatabase db_asset = DbUtil.getDbAsset("idlebrave_asset", ItemTabActivity.this);
                Cursor c_item = db_asset.rawQuery("select * from ITEM where id="+itemIdInt,null);
                try{
                c_item.moveToFirst();
                name[i] = c_item.getString(1);
                nameLs.add(c_item.getString(1));
                System.out.println(itemIdInt + "->" + name[i]);
                effect[i] = CommonUtil.buildEffectString(c_item.getString(3),c_item.getString(4));
                effectLs.add(CommonUtil.buildEffectString(c_item.getString(3),c_item.getString(4)));
                // getIdentifier gives 0 when no drawable has that name.
                icon[i] = getResources().getIdentifier(c_item.getString(6),"drawable",getPackageName());
                iconLs.add(icon[i]);
                }finally{
                    c_item.close();
                    db_asset.close();
                }
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            ListView list2 = (ListView) findViewById(R.id.itemlist);
            ItemListAdapter adbackpack = new ItemListAdapter(this, idLs, nameLs, iconLs,effectLs,itemCntLs, itemIdLs, "item", pressed);
            list2.setAdapter(adbackpack);
            UIUtil.setViewSize_Linear(this,R.id.itemlist,0.9,0.74);
        }catch(Exception ex){
            ex.printStackTrace();
            if(cursor!=null && !cursor.isClosed()){
                cursor.close();
            }
            if(db.isOpen()){
                db.close();
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_tab, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
