/*
 * Shows a bounty board of rare items and pays out newly found ones. On creation, loadRareItem
 * first looks up maps whose rareitem flag is 1. It adds their summed reward from the asset
 * database to the player's gold, shows a dialog listing the found items, and sets those flags to
 * 2. It then lists every rare item up to the furthest map with complete of at least 30, unclaimed
 * ones first with a go button and claimed ones after without, and hands these as parallel arrays
 * to BulletinItemAdapter. A row's button starts a stage with request code 1, and a RESULT_OK reply
 * closes this screen with the same result.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class BulletinActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bulletin);
		UIUtil.setViewBounds(this,R.id.background_bulletin,0,0,1,1);
		UIUtil.setViewSize_Linear(this,R.id.boardtext,1,0.2);
		loadRareItem();
	}
	public void loadRareItem(){
		SQLiteDatabase db_asset=DbUtil.getDbAsset("idlebrave_asset", this);
		SQLiteDatabase db=DbUtil.getDb("idlebrave", this);
		Cursor cursor;
		// Rows flagged 1 are paid out below and then set to 2, so each found item is paid once.
		cursor=db.rawQuery("select mapid from MAP_STATUS where rareitem=1", null);
		System.out.println("select mapid from MAP_STATUS where rareitem=1");
		String rareItemText="",rewardText="";
		
		if(cursor.getCount()!=0){
			cursor.moveToFirst();
			String stageStr="";
			for(int i=0;i<cursor.getCount();i++){
				stageStr+=cursor.getInt(0)+",";
				cursor.moveToNext();
			}
			// Drops the trailing comma so the ids form an IN list: maps 3 and 7 give "3,7".
			stageStr=stageStr.substring(0,stageStr.length()-1);
			//取得獲得之懸賞物品名稱
			Cursor itemCursor=db_asset.rawQuery("select * from RAREITEM where stage in ("+stageStr+")", null);
			String itemStr="";
			
			if(itemCursor.getCount()!=0){
				itemCursor.moveToFirst();
				for(int i=0;i<itemCursor.getCount();i++){
					itemStr+=itemCursor.getString(1)+",";
					itemCursor.moveToNext();
				}
				// Wraps each name in corner brackets, one per line: names A and B become 「A」, a
				// newline, then 「B」.
				rareItemText="「"+(itemStr.substring(0, itemStr.length()-1)).replace(",", "」\n「")+"」";				
			}
			itemCursor.close();
			//取得獲得之懸賞獎金並給與獎金
			itemCursor=db_asset.rawQuery("select sum(reward) from RAREITEM where stage in ("+stageStr+")", null);
			itemCursor.moveToFirst();
			int reward=itemCursor.getInt(0);
			rewardText="獎金：$"+reward;
			db.execSQL("update ATTRIBUTE set gold=(gold+"+reward+")");
			itemCursor.close();
			
			
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setMessage("已尋獲以下懸賞物品\n"+rareItemText+"\n"+rewardText);
			alert.setButton(AlertDialog.BUTTON_POSITIVE, "確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			alert.show();
			// Runs only after the gold update, so reopening the board does not pay these items
			// again; show() does not wait for the button.
			db.execSQL("update MAP_STATUS set rareitem=2 where rareitem=1");
		}

		cursor.close();
		
		try{
			// Stays 0 if the query returns no rows, which limits the listing to stage ids at or
			// below 0.
			int lastStage=0;
			cursor=db.rawQuery("select max(mapid) from MAP_STATUS where complete>=30", null);
			if(cursor.getCount()!=0){
				cursor.moveToFirst();
				lastStage=cursor.getInt(0);
			}
			cursor.close();
			String finishedStage="";
			cursor=db.rawQuery("select mapid from MAP_STATUS where rareitem=2", null);
			
			StringBuilder tmpFinishedStage=new StringBuilder();

			// Builds "(3,7)" for the SQL IN and NOT IN clauses, or leaves an empty string when
			// nothing has been claimed yet.
			if(cursor.getCount()!=0){
				tmpFinishedStage.append("(");				
				cursor.moveToFirst();
				for(int i=0;i<cursor.getCount();i++){
					tmpFinishedStage.append(cursor.getInt(0)+",");
					cursor.moveToNext();
				}		
				if (tmpFinishedStage.length() != 0)
					tmpFinishedStage.deleteCharAt(tmpFinishedStage.length() - 1);
				tmpFinishedStage.append(")");
			}
			
			finishedStage=tmpFinishedStage.toString();

			cursor.close();
			
			System.out.println("select A.*,B.name,B.id from RAREITEM A,STAGE_SUB B where A.stage=B.id and A.stage<="+lastStage+(finishedStage.equals("")?"":"  and stage not in "+finishedStage));
			cursor=db_asset.rawQuery("select A.*,B.name,B.id from RAREITEM A,STAGE_SUB B where A.stage=B.id and A.stage<="+lastStage+(finishedStage.equals("")?"":"  and stage not in "+finishedStage), null);
			System.out.println("select A.*,B.name,B.id from RAREITEM A,STAGE_SUB B where A.stage=B.id and A.stage<="+lastStage+(finishedStage.equals("")?"":"  and stage in "+finishedStage));
			// cursor holds unclaimed items and cursor2 claimed ones; when nothing is claimed, the
			// always-false 1=-1 keeps cursor2 empty instead of using an empty IN clause.
			Cursor cursor2=db_asset.rawQuery("select A.*,B.name,B.id from RAREITEM A,STAGE_SUB B where A.stage=B.id and A.stage<="+lastStage+(finishedStage.equals("")?" and 1=-1 ":"  and stage in "+finishedStage), null);
			
			
			if(cursor.getCount()+cursor2.getCount()!=0){
				// Claimed rows follow unclaimed ones in the same arrays: 2 unclaimed and 1 claimed
				// give length 3, with the claimed item at index 2.
				int[] itemIdArr=new int[cursor.getCount()+cursor2.getCount()];
				String[] stageArr=new String[cursor.getCount()+cursor2.getCount()];
				String[] stageIdArr=new String[cursor.getCount()+cursor2.getCount()];
				String[] itemNameArr=new String[cursor.getCount()+cursor2.getCount()];
				String[] rewardArr=new String[cursor.getCount()+cursor2.getCount()];
				int[] showGoBt=new int[cursor.getCount()+cursor2.getCount()];
				if(cursor.getCount()!=0){
					cursor.moveToFirst();
					for(int i=0;i<cursor.getCount();i++){
						itemIdArr[i]=cursor.getInt(0);
						itemNameArr[i]=cursor.getString(1);
						// Columns 7 and 8 are B.name and B.id, which come after RAREITEM's own
						// columns; indexes 0, 1 and 4 come from RAREITEM itself.
						stageIdArr[i]=cursor.getString(8);
						stageArr[i]=cursor.getString(7);
						rewardArr[i]=cursor.getString(4);
						showGoBt[i]=1;
						cursor.moveToNext();
					}					
				}
				if(cursor2.getCount()!=0){
					cursor2.moveToFirst();
					for(int i=0;i<cursor2.getCount();i++){
						itemIdArr[cursor.getCount()+i]=cursor2.getInt(0);
						itemNameArr[cursor.getCount()+i]=cursor2.getString(1);
						stageIdArr[cursor.getCount()+i]=cursor2.getString(8);
						stageArr[cursor.getCount()+i]=cursor2.getString(7);
						rewardArr[cursor.getCount()+i]=cursor2.getString(4);
						showGoBt[cursor.getCount()+i]=0;
						cursor2.moveToNext();
					}					
				}
				
				Cursor stageCursor=db.rawQuery("select mapid from MAP_STATUS where rareitem=2", null);
				
				if(stageCursor.getCount()!=0){
					stageCursor.moveToFirst();
					
					String stageStr="";
					for(int i=0;i<stageCursor.getCount();i++){
						stageStr+=stageCursor.getInt(0)+",";
						stageCursor.moveToNext();
					}
					// Replaces the parenthesized SQL form with a comma-terminated list such as
					// "3,7,", which the adapter matches against.
					finishedStage=stageStr;
				}
				stageCursor.close();			
				db.close();			
				
				System.out.println("finishedStage="+finishedStage);
				
				ListView lv=(ListView)findViewById(R.id.itemlist);
				BulletinItemAdapter adapter=new BulletinItemAdapter(this,itemIdArr,
						stageArr,itemNameArr,rewardArr,stageIdArr,finishedStage,showGoBt);
				lv.setAdapter(adapter);				
			}else{
				(findViewById(R.id.norecordtext)).setVisibility(View.VISIBLE);
			}
			

			cursor.close();
			cursor2.close();			
			db.close();
			db_asset.close();			

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Request code 1 comes from the go button in BulletinItemAdapter; a successful stage passes
	 * RESULT_OK up and closes the board.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){

		if(requestCode==1 && resultCode==RESULT_OK){

			setResult(RESULT_OK);
			finish();
		}
	}

}
