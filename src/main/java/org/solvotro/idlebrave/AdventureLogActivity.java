/*
 * Shows the adventure history screen, built when the activity is created and rebuilt when a record
 * screen opened with request code 1 returns RESULT_OK. loadLog reads ADVENTURE_MAIN from the local
 * "idlebrave" database. It fills in the total number of adventures and a total time derived from
 * completed phases. It then builds parallel arrays for the newest 50 rows, resolving each row's
 * display name from a different table according to the form of its map string. The arrays go to
 * AdventureLogAdapter, whose row buttons open the record screen that leads back here.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

public class AdventureLogActivity extends Activity{
	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
		 super.onCreate(savedInstanceState);
	     setContentView(R.layout.activity_adventurelog);
	     
	     //调整背景大小
	     UIUtil.setViewBounds(this,R.id.background_desk,
			     0, 0, 1, 1);
	     
	     // loadLog must run after setContentView, because it looks up every view by id.
	     loadLog();
	 }
	 
	 //讀取紀錄
	 TextView recordText;
	 public void loadLog(){
		 // The placeholder text keeps its layout value unless at least one adventure row exists.
		 recordText = (TextView)findViewById(R.id.norecordtext);
		 SQLiteDatabase db = DbUtil.getDb("idlebrave", this);		
		 
		 //讀取總冒險次數
		 Cursor cursor = null;
		 // One try covers every query, so any exception is printed and the list is left unset. The
		 // finally block closes whichever cursor was open last and closes the database.
		 try{
			 cursor = db.rawQuery("select count(*) from ADVENTURE_MAIN", null);
			 if (cursor.getCount() != 0){
				 cursor.moveToFirst();
				 ((TextView)findViewById(R.id.totalcount)).setText(cursor.getString(0));
			 }
			 cursor.close();
			 
			 //讀取總冒險時間
			 cursor = db.rawQuery("select sum(completephase) from ADVENTURE_MAIN", null);
			 // The shown total is the sum of completed phases times 5, so rows with 3 and 4
			 // completed phases show 35.
			 if (cursor.getCount() != 0){
				 cursor.moveToFirst();
				 ((TextView)findViewById(R.id.totaltime)).setText(String.valueOf(cursor.getInt(0) * 5));
			 }
			 cursor.close();
			 
			 //讀取紀錄
			 cursor = db.rawQuery("select * from ADVENTURE_MAIN order by id desc limit 50", null);
			 if (cursor.getCount() != 0){
				 recordText.setText("最近50筆  新->舊");
				 int[] adventTmpArr = new int[cursor.getCount()];
				 // This array is filled only for ordinary stages; entries for joint, dungeon and
				 // boss rows stay null.
				 Integer[] mapTmpArr = new Integer[cursor.getCount()];
				 // An entry stays null when its lookup table has no matching row.
				 String[] mapNameArr = new String[cursor.getCount()];
				 long[] dateTmpArr = new long[cursor.getCount()];
				 int[] phaseTmpArr = new int[cursor.getCount()];
				 int[] completeTmpArr = new int[cursor.getCount()];
				 int[] isEndTmpArr = new int[cursor.getCount()];
				 cursor.moveToFirst();
				 for(int i2=0;i2<mapTmpArr.length;i2++){
					 // The row columns are used in this order: 0 adventure id, 1 map string, 2
					 // start time in millis, 3 total phases, 4 completed phases, 5 end flag.
					 adventTmpArr[i2] = cursor.getInt(0); 
					 String tmpMapStr = cursor.getString(1);
					 System.out.println("tmpMapStr="+ tmpMapStr);
					 //聯合任務
					 if(tmpMapStr.contains("_c")){
						 // For a joint mission the map string minus "_c" is the CROSS_MISSION id,
						 // so "12_c" looks up missionid=12 and takes column 3 as the name.
						 Cursor cursor2 = db.rawQuery("select * from CROSS_MISSION where missionid="+tmpMapStr.replace("_c", ""), null);
						 if (cursor2.getCount() != 0){
							 cursor2.moveToFirst();
							 mapNameArr[i2] = "(聯合)"+cursor2.getString(3);
							 
						 }
						 cursor2.close();
					 }
					 //地下城探索
					 else if(tmpMapStr.equals("9901")){
						 // Dungeon (9901) and boss (9902) rows are matched by the adventure id in
						 // mainid, not by the map string.
						 Cursor cursor2 = db.rawQuery("select * from DUNGEON_MISSION where mainid="+adventTmpArr[i2], null);
						 if (cursor2.getCount() != 0){
							 cursor2.moveToFirst();
							 mapNameArr[i2] = "(探索)"+cursor2.getString(3);
							 
						 }
						 cursor2.close();
					 }
					 //地下城頭目
					 else if(tmpMapStr.equals("9902")){
						 System.out.println("select * from BOSS_MISSION where mainid="+adventTmpArr[i2]);
						 Cursor cursor2 = db.rawQuery("select * from BOSS_MISSION where mainid="+adventTmpArr[i2], null);
						 if (cursor2.getCount() != 0){
							 cursor2.moveToFirst();
							 mapNameArr[i2] = "(頭目)"+cursor2.getString(3);
							 
						 }
						 cursor2.close();
					 }
					 //一般任務
					 else{
						 // Any other map string is a stage id with an optional "_n" suffix. For
						 // example, "305_n" looks up stage 305 in the asset database's STAGE_SUB
						 // table and appends the night marker. The asset database is opened and
						 // closed again for each such row.
						 mapTmpArr[i2] = Integer.parseInt(tmpMapStr.replace("_n", ""));
						 SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", this);
						 Cursor cursor2 = null;
						 try{
							 cursor2 = dbAsset.rawQuery("select * from STAGE_SUB where id="+mapTmpArr[i2], null);
							 // There is no count check here, so a missing stage row makes
							 // getString throw, and the outer catch then skips the adapter.
							 cursor2.moveToFirst();
							 mapNameArr[i2] = cursor2.getString(2);
							 if(tmpMapStr.contains("_n")){
								 mapNameArr[i2] = mapNameArr[i2]+"(夜)";
							 }
						 }finally{
							 if(cursor2 != null){
								 cursor2.close();
							 }
							 dbAsset.close();
						 }
					 }
					 // The outer cursor is still on the same row, because each name lookup used
					 // its own cursor.
					 dateTmpArr[i2] = cursor.getLong(2);
					 phaseTmpArr[i2] = cursor.getInt(3);
					 completeTmpArr[i2] = cursor.getInt(4);
					 isEndTmpArr[i2] = cursor.getInt(5);
					 cursor.moveToNext();
				 }
				 ((ListView)findViewById(R.id.loglist)).setAdapter(new AdventureLogAdapter(this, dateTmpArr, mapNameArr, phaseTmpArr,
						 completeTmpArr, isEndTmpArr, adventTmpArr));
				 
			 }
			 cursor.close();
		 }catch(Exception e){
			 e.printStackTrace();
		 }finally{
			 if(cursor != null){
				 cursor.close();
			 }
			 db.close();
		 }
		 
	 }
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data){
		 
		 // Request code 1 is the one AdventureLogAdapter uses when it starts
		 // AdventureRecordActivity.
		 if(requestCode==1){
			 if(resultCode == RESULT_OK){
				 loadLog();
			 }
		 }
		 
	 }
	 
}
