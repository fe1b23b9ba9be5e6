/*
 * Lists soldiers trained for a given country and job, fetched as JSON from the game server.
 * onCreate passes the Intent extras to loadList. loadList creates a Handler on the calling thread
 * and starts a background Runnable that does the HTTP GET and posts the response body back in a
 * Message. The handler parses the JSON array into name, level and trainer arrays and installs a
 * SoldierListAdapter on the list view. A failed request or bad JSON only prints, leaving the list
 * empty.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class SoldierListActivity extends Activity {

	     @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_soldierlist);
	        
	        //讀取Intent傳過來的參數值
	 	   Bundle extras = getIntent().getExtras();
	 	   int countryId = extras.getInt("countryId");
	 	   // jobId is final because the anonymous Handler below captures it to pass on to the
	 	   // adapter.
	 	   final int jobId = extras.getInt("jobId");
	 	   loadList(countryId, jobId);
	 	   

	     }
	     
	     public void loadList(int countryId, final int jobId){
	    	 
				System.out.println("load soldier list:" );
				
				System.out.println("countryId=" + countryId+ ", jobId=" + jobId);



				// A no-argument Handler binds to the Looper of the thread that builds it; called
				// from onCreate, that is the UI thread, so handleMessage can touch views.
				Handler handler = new Handler() {
				     @Override
				     public void handleMessage(Message msg) {

				        super.handleMessage(msg);
						System.out.println("-----------------------------------------");
				        String jsonOutput = msg.getData().getString("jsonOutput");
				        System.out.println(jsonOutput);
						System.out.println("-----------------------------------------");
				        

				        try {

				            // Each element must be an object with string-readable "name", "level"
				            // and "trainer" keys; a missing key throws JSONException, and no
				            // adapter is set.
				            JSONArray imagelist = new JSONArray(jsonOutput);
				            
				            //取出資料
				            String[] nameArr = new String[imagelist.length()]; 
				            String[] levelArr = new String[imagelist.length()];
				            String[] trainerArr = new String[imagelist.length()]; 
				            
				            for (int i = 0; i < imagelist.length(); i++) {
				            	nameArr[i] = imagelist.getJSONObject(i).getString("name");
				            	levelArr[i] = imagelist.getJSONObject(i).getString("level");
				            	trainerArr[i] = imagelist.getJSONObject(i).getString("trainer");
				            } 
				            
				            
				            ListView adventureloglist = (ListView) findViewById(R.id.soldierlist);

				            // The job id decides the soldier picture and class title in each row.
				            SoldierListAdapter adapter = new SoldierListAdapter(SoldierListActivity.this,
				            		nameArr, levelArr, trainerArr, jobId);
				            adventureloglist.setAdapter(adapter);
				          
				            
				        }catch (JSONException e) {
				            e.printStackTrace();
				        }       
				   }
				};
				
				// Only thread creation and start are guarded here; network errors happen later on
				// the worker thread and are caught there.
				try {
					TrainingDataGetter getter = new TrainingDataGetter(countryId, jobId, handler);
					new Thread(getter).start();
	
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				
				
	     }
	    
	    
	    
		 /**
		  * Runs on a worker thread, so the network call stays off the UI thread; results go back
		  * only through the handler.
		  */
		 class TrainingDataGetter implements Runnable{
				 
	         Handler handler; 
			 int country;
			 int job;
			     
			 public TrainingDataGetter(int country, int job, Handler handler) {
			       super();
			       this.handler = handler;
				   this.country = country;
				   this.job = job;
			 }
			     
			     
			    @Override
			    public void run() {
					
		            try{


						BasicHttpParams httpParams = new BasicHttpParams();
						// The 5000 ms limit covers opening the connection; no read timeout is set.
						HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
						HttpClient client = new DefaultHttpClient(httpParams); 
						HttpResponse res = null;
						// Debug mode selects the path with the leading underscore; both paths pass
						// country and job as query parameters.
						if(CommonUtil.debugMode == true ){						
					        res = client.execute(new HttpGet("http://" + CommonUtil.SERVERIP + "/_idlebrave_web/gettrainingdata.jsp?country="+country+"&job="+job));
						}else{
					        res = client.execute(new HttpGet("http://" + CommonUtil.SERVERIP + "/idlebrave_web/gettrainingdata.jsp?country="+country+"&job="+job));
						}
				        String result = EntityUtils.toString(res.getEntity());

				        Message msg = new Message(); 
				        Bundle bundle = new Bundle(); 
				        //字串存在bundle中 
				        bundle.putString("jsonOutput", result); 
				        //回傳資料 
				        msg.setData(bundle); 
				        // Sending the body as a string in a Bundle hands the parsing to the UI
				        // thread's handler.
				        handler.sendMessage(msg);


		            }catch(Exception e){
		                System.out.println (e.toString());
		            }

			    }
			} 
	    
	     
	     
}
