/*
 * Shows a battle log list in a dialog-sized window, with a title chosen by the "nature" extra.
 * onCreate builds a Handler on the UI thread and starts SoldierLogGetter on a new thread. The
 * getter fetches the record JSON from the server and posts the raw body back. The handler turns
 * each JSON object into parallel string arrays and installs a SoldierLogAdapter. An empty array, a
 * network error or bad JSON only prints a line, leaving the list without an adapter.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoldierLogActivity extends Activity {

	     @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	   	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	        setContentView(R.layout.activity_soldierlog);
	        Bundle extras = getIntent().getExtras();
	        
	        // Values 1 to 3 choose one of three region titles; any other value keeps the layout's
	        // title text.
	        int nature = extras.getInt("nature");
	        
	        if(nature == 1){
	        	((TextView) findViewById(R.id.titletext)).setText("火之大陸 作戰紀錄");
	        }else if(nature == 2){
	        	((TextView) findViewById(R.id.titletext)).setText("雪之大陸 作戰紀錄");
	        }else if(nature == 3){
	        	((TextView) findViewById(R.id.titletext)).setText("風之大陸 作戰紀錄");
	        }
	        
	
					// Final so the anonymous handler can set its adapter after the data arrives.
					final ListView soldierloglist = (ListView) findViewById(R.id.soldierloglist);
	
					// Created during onCreate on the UI thread, so handleMessage runs there and
					// may update views.
					Handler handler = new Handler() {
					     @Override
					     public void handleMessage(Message msg) {
	
					        super.handleMessage(msg);
					        
					        //從伺服器取得作戰紀錄(JSON字串)
					        String jsonOutput = msg.getData().getString("jsonOutput");
							try {
						        JSONArray logArray = new JSONArray(jsonOutput);
						        
						        // An empty result leaves the list with no adapter at all, rather
						        // than an empty one.
						        if(logArray.length() == 0){
						        	System.out.println("no data");
						        }else{
						            //取出資料
						            String[] idArr = new String[logArray.length()]; 
						            String[] mainIdArr = new String[logArray.length()];
						            String[] damageArr = new String[logArray.length()]; 
						            String[] killedArr = new String[logArray.length()];
						            String[] criticalArr = new String[logArray.length()];
						            String[] formatTimeArr = new String[logArray.length()];
						            
						            // Every object needs all six keys; getString throws
						            // JSONException on a missing key, which drops the whole list.
						            for (int i = 0; i < logArray.length(); i++) {
						            	JSONObject object = logArray.getJSONObject(i);
						            	idArr[i] = object.getString("id");
						            	mainIdArr[i] = object.getString("mainid");
						            	damageArr[i] = object.getString("damage");
						            	killedArr[i] = object.getString("killed");
						            	criticalArr[i] = object.getString("critical");
						            	formatTimeArr[i] = object.getString("formattime");
						            } 
						            
						            SoldierLogAdapter adapter = new SoldierLogAdapter(SoldierLogActivity.this,
						            		idArr, mainIdArr, damageArr, killedArr, criticalArr, formatTimeArr);
						            soldierloglist.setAdapter(adapter);
						        }
							}catch (JSONException e) {
						        e.printStackTrace();
						    }       
					   }
					};
					
					// The constructor keeps only the handler, so the 0 and the activity passed
					// here have no effect on the request.
					SoldierLogGetter soldierLogGetter = new SoldierLogGetter(0, SoldierLogActivity.this, handler);
					new Thread(soldierLogGetter).start();




	     }
	     

	     

		 /**
		  * Performs the blocking HTTP GET off the UI thread and hands the body back through the
		  * handler.
		  */
		 class SoldierLogGetter implements Runnable{
			 Handler handler; 
			     
			 public SoldierLogGetter(int job, SoldierLogActivity activity, Handler handler) {
			       super();
			       this.handler = handler;
			 }
			     
			     
			    @SuppressWarnings("static-access")
				@Override
			    public void run() {
					
		            try{
		            	

						BasicHttpParams httpParams = new BasicHttpParams();
						// 5000 ms bounds only the connection attempt, not the wait for the
						// response body.
						HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
						HttpClient client = new DefaultHttpClient(httpParams); 
						HttpResponse res = null;
						// Debug mode switches to the underscore-prefixed server path; the request
						// carries no query parameters.
						if(CommonUtil.debugMode == true ){
					        res = client.execute(new HttpGet("http://" + CommonUtil.SERVERIP + "/_idlebrave_web/getsoldierrecord.jsp"));
						}else{
					        res = client.execute(new HttpGet("http://" + CommonUtil.SERVERIP + "/idlebrave_web/getsoldierrecord.jsp"));
						}
				        String result = EntityUtils.toString(res.getEntity());

				        Message msg = new Message(); 
				        Bundle bundle = new Bundle(); 
				        //字串存在bundle中 
				        bundle.putString("jsonOutput", result); 
				        //回傳資料 
				        msg.setData(bundle); 
				        // The message carries only the raw body; parsing and the empty check are
				        // left to the handler.
				        handler.sendMessage(msg);

				        

		            }catch(Exception e){
		                // On any failure no message is sent, so the handler never runs and the
		                // list stays empty.
		                System.out.println (e.toString());
		            }

			    }
			} 
	     
	    /**
	     * Centers the window (17 is Gravity.CENTER) and sizes it to 95% of the screen width and
	     * 75% of its height.
	     */
	    @Override
	    public void onAttachedToWindow() {
	      super.onAttachedToWindow();

	      WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getWindow().getDecorView()
	          .getLayoutParams();
	      lp.gravity = 17;
	      lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);//0.95 width
	      lp.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.75);//0.75 height
	      getWindowManager().updateViewLayout(getWindow().getDecorView(), lp);
		      
	    }      
	     
	     
	     
}
