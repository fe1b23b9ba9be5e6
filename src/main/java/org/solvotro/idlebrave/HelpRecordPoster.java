/*
 * A Runnable that, run off the main thread, reports a finished stage to the server if a helper was
 * hired. It reads the first hired ONLINE_HELPER row, the account and the character's avatar, title
 * and name, posts them with the stage id as a UTF-8 form to sendhelprecord.jsp, and passes the
 * response body to the handler under "jsonOutput". With no hired helper, or on any exception, no
 * message is sent, so the handler hears nothing.
 */
package org.solvotro.idlebrave;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

class HelpRecordPoster implements Runnable{
	
	/**
	 * Empty defaults mean a missing ATTRIBUTE row posts empty strings instead of nulls.
	 */
	String avatar="";
	String charaTitle="";
	String charaName="";
	String user="";
	String stageId="";
	String helper="";
	Handler handler;
	
	PrepareActivity master;
	
	public HelpRecordPoster(int stageId,PrepareActivity in,Handler hd){
		this.handler=hd;
		this.master=in;
		this.stageId=String.valueOf(stageId);
	}
	
	public void run() {
		SQLiteDatabase db=null;
		Cursor cursor=null;
        try{
			db=DbUtil.getDb("idlebrave",master);
			String sql="select * from ONLINE_HELPER where hired=1";
			cursor = db.rawQuery(sql, null);
			if (cursor.getCount()!=0){
				cursor.moveToFirst();
				// Only the first hired row is used, and column 1 is taken as the helper
				// identifier.
				helper=cursor.getString(1);
			
				user=CommonUtil.getAccount(master);
				
				Cursor cursor1=db.rawQuery("select avatar,title,name from ATTRIBUTE ", null);
				if (cursor1.getCount()!=0){
		    		if (cursor1.moveToFirst()){
		    			avatar=cursor1.getString(0);
		    			charaTitle=cursor1.getString(1);
		    			charaName=cursor1.getString(2);
		    		}
				}
				cursor1.close();

				HttpClient hc=new DefaultHttpClient();
				
				HttpPost hp=null;
				// Debug builds post to a path with a leading underscore on the same server.
				if (CommonUtil.debugMode){
					hp=new HttpPost("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/sendhelprecord.jsp");
				}else{
					hp=new HttpPost("http://"+CommonUtil.SERVERIP+"/idlebrave_web/sendhelprecord.jsp");
				}
				
				//設置放參數的盒子
				List<NameValuePair> list=new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("avatar",avatar));
				list.add(new BasicNameValuePair("title",charaTitle));
				list.add(new BasicNameValuePair("chara",charaName));
				list.add(new BasicNameValuePair("user",user));
				list.add(new BasicNameValuePair("stage",stageId));
				list.add(new BasicNameValuePair("helper",helper));
				
				UrlEncodedFormEntity urlen=new UrlEncodedFormEntity(list,HTTP.UTF_8);
				hp.setEntity(urlen);
				
				// execute blocks on the network, which is why this runs on its own thread.
				HttpResponse hr=hc.execute(hp);
				
				String out="";
				out=EntityUtils.toString(hr.getEntity());
				
				Message msg=new Message();
				Bundle data=new Bundle();
				data.putString("jsonOutput", out);
				msg.setData(data);
				handler.sendMessage(msg);
			}
			
        }catch(Exception e){System.out.println(e.toString());}
		finally{
			if (cursor!=null) cursor.close();
			if (db!=null) db.close();
		}
	}
	
}
