/*
 * When its alarm fires, it moves skills in the waiting states 2, 12 and 112 to 3, 13 and 113 in
 * the SKILL table. It closes the database and then shows a notification through the two-argument
 * createNotification.
 */
package org.solvotro.idlebrave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

/**
 * BroadcastReceiver to wake the Alarm.
 */
public class AlarmTrainingReceiver extends BroadcastReceiver {
	@Override
  public void onReceive(Context context, Intent intent) {
		System.out.println("定時器啟動");	
		//支援資料庫
		SQLiteDatabase db = DbUtil.getDb("idlebrave", context);
		//技能狀態 2 改為 3
		db.execSQL("update SKILL set learned=3 where learned=2");
		//技能狀態 12 改為 13
		db.execSQL("update SKILL set learned=13 where learned=12");
		//技能狀態 112 改為 113
		db.execSQL("update SKILL set learned=113 where learned=112");
		db.close();
		
		NotificationHelper noti = new NotificationHelper(context);
		noti.createNotification("", 1);
  }
}
