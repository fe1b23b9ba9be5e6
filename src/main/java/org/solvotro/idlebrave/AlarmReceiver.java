/*
 * Each alarm broadcast advances the first unfinished ADVENTURE_MAIN row by one phase. For joint
 * missions ("_c") the code only rolls against the success rate stored in that row. For ordinary
 * stages it records a phase in ADVENTURE_SUB, rolls for success, and on success draws a monster, a
 * material box and possibly a rare item into ADVENTURE_RECORD. While phases remain, the same
 * PendingIntent is re-armed for five TIMEUNITs later; otherwise, or on failure, the adventure is
 * marked ended and a notification is shown. The job read from ATTRIBUTE can grant duplicate loot.
 */
package org.solvotro.idlebrave;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.util.Calendar;

/**
 * BroadcastReceiver to wake the Alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
  public void onReceive(Context context, Intent intent) {
		System.out.println("定時器啟動");
		
		//支援資料庫
		SQLiteDatabase db = DbUtil.getDb("idlebrave", context);
		
		//讀取職業，特定職業有機率多獲得戰利品
		int jobId = 0;
		// Only the first ATTRIBUTE row is read; if the table is empty, jobId stays 0, which
		// matches no bonus job.
		Cursor cursor2 = db.rawQuery("select job from ATTRIBUTE", null);
		if (cursor2.getCount() != 0){
			cursor2.moveToFirst();
			jobId = cursor2.getInt(0);
		}
		cursor2.close();
		
		//讀取進行中的冒險
		Cursor cursor = db.rawQuery("select * from ADVENTURE_MAIN where isend=0", null);
		
		// Only the first row with isend=0 is processed on each broadcast.
		if (cursor.getCount() != 0){
			cursor.moveToFirst();
			//存取該次冒險ID
			int adventureMainId = cursor.getInt(0);
			String stageIdStr = cursor.getString(1);			
			System.out.println("stageStr="+stageIdStr);
			//如果是聯合任務
			if(stageIdStr.contains("_c")){
				
				int completePhase = 0;
				int totalPhase = 0;
				
				double successRate = 0;
				// Column 3 holds the total phases, column 4 the completed phases and column 7 the
				// success rate in percent.
				completePhase = cursor.getInt(4);
				totalPhase = cursor.getInt(3);
				successRate = cursor.getDouble(7);
				// The roll lies in [0,100).
				double doubleRand = Math.random()*100;
				//成功率98或以上直接判定成功
				if((doubleRand<=successRate)||(successRate>=98)){
					// completePhase+1 is the phase that just finished. Completed 2 of 4 gives 3<4,
					// so the timer continues; completed 3 of 4 makes this the final phase, so the
					// adventure ends.
					if((completePhase+1)<totalPhase){
						//持續計時 
						db.execSQL("update ADVENTURE_MAIN set completephase=(completephase+1) where id="+adventureMainId);
						System.out.println("持續計時");
						//續新定時task 5分鐘
						Intent intentAlarm= new Intent(context, AlarmReceiver.class);
						// Reusing request code 123636203 with an equal intent and
						// FLAG_UPDATE_CURRENT yields the same PendingIntent, so rescheduling
						// replaces the pending alarm instead of adding another.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 123636203, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);						
						AlarmManager alarmMgr = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

						long timeinmillis = Calendar.getInstance().getTimeInMillis();
						System.out.println("(Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT+")");
						// The scheduling call is chosen by platform level: setAlarmClock from API
						// 21, setExact on 19 and 20, and plain set below that.
						if (Build.VERSION.SDK_INT >= 21) { 
							alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(timeinmillis+CommonUtil.TIMEUNIT*5, null), pendingIntent);
							} 
						else if (Build.VERSION.SDK_INT >= 19) { 
							alarmMgr.setExact(AlarmManager.RTC_WAKEUP, timeinmillis+CommonUtil.TIMEUNIT*5, pendingIntent);
							} 
						else {
							alarmMgr.set(AlarmManager.RTC_WAKEUP, timeinmillis+CommonUtil.TIMEUNIT*5, pendingIntent);
							}
						
						System.out.println("start phase "+(completePhase+2));
					}
					else{
						//結束計時	
						db.execSQL("update ADVENTURE_MAIN set completephase=(completephase+1),isend=1 where id="+adventureMainId);
						//顯示通知
						NotificationHelper noti = new NotificationHelper(context);
						noti.createNotification("contentText");
					
						System.out.println("中止計時");
					}
				}
				else{
					//結束計時	
					db.execSQL("update ADVENTURE_MAIN set isend=1 where id="+adventureMainId);
					cursor.close();
					//顯示通知
					System.out.println("建立通知");
					NotificationHelper noti = new NotificationHelper(context);
					noti.createNotification("contentText");
				}
				
			}
			//如果是一般任務
			else{
				//判斷是否繼續計時或中止計時
				int stageId = Integer.parseInt(stageIdStr.replace("_n", ""));
				int completePhase = 0;
				int totalPhase = 0;

				// Column 4 holds completed phases and column 3 the total, as in the joint-mission
				// branch.
				completePhase = cursor.getInt(4);
				totalPhase = cursor.getInt(3);
				///////判斷本次階段是否成功/////////////
				db.execSQL("insert into ADVENTURE_SUB (mainid,phase,success) values ("+adventureMainId+","+(completePhase+1)+",1)");
				// The ADVENTURE_SUB row inserted just above, with success=1, is the one every loot
				// record below references through max(id).
				double successRate = 0;
				SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", context);
				Cursor cursor3 = dbAsset.rawQuery("select successunit from STAGE_SUB where id="+stageId, null);
				if (cursor3.getCount() != 0){
					cursor3.moveToFirst();
					successRate = cursor.getDouble(7);
				}else{
					// A stage with no STAGE_SUB row gets rate 100, so it cannot fail.
					successRate = 100;
				}
				cursor3.close();				
								
				double doubleRand = Math.random()*100;
				System.out.println("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
				System.out.println("成功率="+successRate);
				System.out.println("隨機值="+doubleRand);
				System.out.println("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
				//成功率95或以上直接判定成功
				
				if((doubleRand>successRate)&&(successRate<95)){
					// Failure needs both a roll above the rate and a rate under 95. Rate 80 with
					// roll 85.3 fails, while a rate of 96 never fails.
					System.out.println("階段失敗");
					//結束計時
					db.execSQL("update ADVENTURE_MAIN set isend=1 where id="+adventureMainId);
					cursor.close();
					dbAsset.close();	
					//顯示通知
					NotificationHelper noti = new NotificationHelper(context);
					noti.createNotification("contentText");
				}
				else{
					System.out.println("階段成功");
					////////////成功取得獎勵////////////////
					
					//決定怪物
					cursor3 = dbAsset.rawQuery("select A.*,B.level from STAGE_MONSTER A,MONSTER B where stageid="+stageId+
							" and A.monsterid=B.id order by rare", null);
					// Rows are ordered by rare, and column 3 acts as cumulative thresholds whose
					// last value is the range. For thresholds 50, 80 and 100, a roll of 63.7 falls
					// below 80 and picks the second monster.
					if (cursor3.getCount() != 0){
						int[] mobArr = new int[cursor3.getCount()];
						int[] odsArr = new int[cursor3.getCount()];
						int[] lvlArr = new int[cursor3.getCount()];
						cursor3.moveToFirst();
						for(int i=0;i<cursor3.getCount();i++){
							mobArr[i] = cursor3.getInt(2);
							odsArr[i] = cursor3.getInt(3);
							lvlArr[i] = cursor3.getInt(4);
							cursor3.moveToNext();
						}
						
						//機率最大值
						double odsMax = odsArr[odsArr.length-1];
						//進行隨機抽中怪物
						double mobRand = Math.random()*odsMax;
						// These defaults remain if no threshold exceeds the roll.
						int mobId = 1;
						int mobLvl = 1;
						for(int i=0;i<odsArr.length;i++){
							if(mobRand < odsArr[i]){
								mobId = mobArr[i];
								mobLvl = lvlArr[i];
								break;
							}
						}
						
						// max(id) finds the ADVENTURE_SUB row inserted for this phase.
						Cursor cursorSub = db.rawQuery("select max(id) from ADVENTURE_SUB", null);
						cursorSub.moveToFirst();
						db.execSQL("insert into ADVENTURE_RECORD (subid,type,typeid,number,level) values ("+ 
								cursorSub.getInt(0)+",'monster',"+mobId+",1,"+mobLvl+")");
						//特定職業有機率多獲得一隻
						if((jobId==1) || (jobId==11)){
							// Jobs 1 and 11 get, with 50% chance, a second identical monster
							// record.
							if(Math.random()>0.5){
								db.execSQL("insert into ADVENTURE_RECORD (subid,type,typeid,number,level) values ("+ 
										cursorSub.getInt(0)+",'monster',"+mobId+",1,"+mobLvl+")");						
							}
						}
						cursorSub.close();
					}
					cursor3.close();
					
					//決定材料寶箱類別
					int matMatId = 1;					
					// The material box is drawn the same cumulative way, with column 2 as the box
					// id and column 3 as the threshold. With no rows, no material record is
					// inserted.
					Cursor cursor4 = dbAsset.rawQuery("select * from STAGE_MATERIAL where stageid="+stageId+" order by rare", null);
					if (cursor4.getCount() != 0){
						int[] useArr = new int[cursor4.getCount()];
						int[] odsArr = new int[cursor4.getCount()];
						cursor4.moveToFirst();
						for(int i=0;i<cursor4.getCount();i++){
							useArr[i] = cursor4.getInt(2);
							odsArr[i] = cursor4.getInt(3);
							cursor4.moveToNext();
						}
						
						//機率最大值
						double odsMax = odsArr[odsArr.length-1];
						//進行隨機抽中寶箱
						double matRand = Math.random()*odsMax;
						for(int i=0;i<odsArr.length;i++){
							if(matRand < odsArr[i]){
								matMatId = useArr[i];
								break;
							}
						}
						
						Cursor cursorSub = db.rawQuery("select max(id) from ADVENTURE_SUB", null);
						cursorSub.moveToFirst();
						db.execSQL("insert into ADVENTURE_RECORD (subid,type,typeid,number) values ("+ 
								cursorSub.getInt(0)+",'material',"+matMatId+",1)");				
						//特定職業有機率多獲得一份材料
						if((jobId==2) || (jobId==12)){
							// Jobs 2 and 12 get, with 50% chance, a duplicate material record.
							if(Math.random()>0.5){
								db.execSQL("insert into ADVENTURE_RECORD (subid,type,typeid,number) values ("+ 
										cursorSub.getInt(0)+",'material',"+matMatId+",1)");						
							}
						}
						cursorSub.close();
					}
					cursor4.close();
					
					//決定是否獲得珍品
					Cursor cursor5 = db.rawQuery("select * from SHOP_STATUS where id=5 and opened=1", null);
					if (cursor5.getCount() != 0){
						System.out.println("佈告欄已開，檢查稀有道具");
						//佈告欄已開，則檢查是否已拿取
						Cursor cursor6 = dbAsset.rawQuery("select * from RAREITEM where stage="+stageId, null);				
						if (cursor6.getCount() != 0){
							cursor6.moveToFirst();
							//檢查地圖是否100%
							Cursor cursor7 = db.rawQuery("select complete,rareitem from MAP_STATUS where mapid="+stageId+" ", null);
							cursor7.moveToFirst();
							cursor7.close();
							// The rare item is only possible when this map is at 100 and its
							// rareitem flag is null or 0.
							Cursor cursor8 = db.rawQuery("select * from MAP_STATUS where mapid="+stageId+
									" and complete=100 and ((rareitem is null) or (rareitem=0))", null);
							if (cursor8.getCount() != 0){
								cursor8.moveToFirst();
								//命中率
								double probility = cursor6.getDouble(5);
								//當次命中率
								double rareRand = Math.random();
								//成功取得珍品
								if(rareRand<=probility){
									Cursor cursor9 = db.rawQuery("select max(id) from ADVENTURE_SUB", null);
									cursor9.moveToFirst();
									//紀錄珍品到冒險紀錄裡
									db.execSQL("insert into ADVENTURE_RECORD (subid,type,typeid,number) values ("+ 
											cursor9.getInt(0)+",'rareitem',"+cursor6.getInt(0)+",1)");
									cursor9.close();
								}
								
							}
							cursor8.close();
						}
						cursor6.close();
					}
					else{
						System.out.println("佈告欄未開");
					}
					cursor5.close();
					
					System.out.println("completePhase="+completePhase);
					System.out.println("totalPhase="+totalPhase);
					// This uses the same remaining-phase test as the joint branch: the adventure
					// continues while the phase just finished is below the total.
					if((completePhase+1)<totalPhase){
						//持續計時 
						db.execSQL("update ADVENTURE_MAIN set completephase=(completephase+1) where id="+adventureMainId);
						System.out.println("持續計時");
						//續新定時task 5分鐘
						Intent intentAlarm= new Intent(context, AlarmReceiver.class);
						// This is the same request code and intent as the joint branch, so only
						// one adventure alarm is ever pending.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 123636203, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);						
						AlarmManager alarmMgr = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

						long timeinmillis = Calendar.getInstance().getTimeInMillis();
						System.out.println("(Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT+")");
						if (Build.VERSION.SDK_INT >= 21) { 
							alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(timeinmillis+CommonUtil.TIMEUNIT*5, null), pendingIntent);
							} 
						else if (Build.VERSION.SDK_INT >= 19) { 
							alarmMgr.setExact(AlarmManager.RTC_WAKEUP, timeinmillis+CommonUtil.TIMEUNIT*5, pendingIntent);
							} 
						else {
							alarmMgr.set(AlarmManager.RTC_WAKEUP, timeinmillis+CommonUtil.TIMEUNIT*5, pendingIntent);
							}
						
					}
					else{
						//結束計時	
						db.execSQL("update ADVENTURE_MAIN set completephase=(completephase+1),isend=1 where id="+adventureMainId);
						//讀取完成單元
						Cursor cursor7 = dbAsset.rawQuery("select completeunit from STAGE_SUB where id="+stageId, null);
						if (cursor7.getCount() != 0){
							cursor7.moveToFirst();
							cursor7.getInt(0);
						}
						cursor7.close();
						
						//顯示通知
						System.out.println("建立通知");
						NotificationHelper noti = new NotificationHelper(context);
						noti.createNotification("contentText");
						System.out.println("中止計時");
					}
				}
				dbAsset.close();
			}
				
		}
		else{
			// The alarm fired, but no unfinished adventure row was found.
			System.out.println("計時中但無探險中紀錄");
		}
		cursor.close();
		db.close();
			
  }
}
