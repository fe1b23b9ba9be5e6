/*
 * Fetches the record-check page on the server for one record id and posts the outcome to a
 * Handler. The request is a plain HTTP GET whose path differs when debug mode is on. On success
 * the response body goes in the message under "jsonOutput"; on any exception the exception text
 * goes under "error" instead, so the receiver tells outcomes apart by key. Exactly one message is
 * sent per run.
 */
package org.solvotro.idlebrave;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class CheckRecordSender implements Runnable {  
	 int recordId;
     Handler handler;  
      
     public CheckRecordSender(int recordId,Handler handler) {
         this.handler=handler;
         this.recordId=recordId;
     }    
     @Override
     public void run() {    
         try{
 			HttpParams httpParams = new BasicHttpParams();
 			// Only connecting is limited to 5000 ms; no read timeout is set here.
 			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
 			HttpClient httpClient = new DefaultHttpClient(httpParams);
 			String Url="";
			if(CommonUtil.debugMode)Url="http://"+CommonUtil.SERVERIP+"/_idlebrave_web/sendrecordchecker.jsp?recordid="+recordId;
			else Url="http://"+CommonUtil.SERVERIP+"/idlebrave_web/sendrecordchecker.jsp?recordid="+recordId;			
 			HttpGet httpGet = new HttpGet(Url);
 			
 			HttpResponse httpResponse = httpClient.execute(httpGet);
 			String jsonOutput = EntityUtils.toString(httpResponse.getEntity());
 			Message msg=new Message(); 
 			Bundle data=new Bundle(); 
 			data.putString("jsonOutput", jsonOutput); 
 			msg.setData(data); 
 			// The handler decides which thread processes the result; this method only enqueues the
 			// message.
 			handler.sendMessage(msg);
         }catch(Exception e){
 			System.out.println(e.toString());
 			// Any failure, including a timeout or a bad response, still sends one message so the
 			// receiver is not left waiting.
 			Message msg=new Message();
 			Bundle data=new Bundle();
 			data.putString("error", e.toString());
 			msg.setData(data);
 			handler.sendMessage(msg);
         }
     }  
}
