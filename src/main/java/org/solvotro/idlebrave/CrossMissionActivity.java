/*
 * Shows one cross mission fetched from a web server for the current account and lets the player
 * prepare it or view its damage records. onCreate checks connectivity and starts MyDataGetter on a
 * background thread. MyDataGetter sends the JSON reply to myDataHandler, which runs on the UI
 * thread and fills the name, level, nature, image and remaining-progress bar. The handler also
 * copies the mission name into the local CROSS_RECORD table and wires both buttons. The prepare
 * button stores the mission in cross_mission and opens PrepareActivity. When that activity returns
 * RESULT_OK, this one forwards the result and finishes.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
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

public class CrossMissionActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content, otherwise
        // Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_crossmission);
		UIUtil.setViewSize_Relative(this, R.id.missionimage, 1.0, 0.35);
		UIUtil.setViewSize_Relative(this, R.id.completeimage, 1.0, 0.35);
		UIUtil.setViewSize_Linear(this, R.id.preparebt, 0.4, 0.07);
		UIUtil.setViewSize_Linear(this, R.id.recordbt, 0.4, 0.07);
		
		// Created on the UI thread inside onCreate, so the no-argument Handler binds to the main
		// looper and every message from the background getter is handled where views may be
		// touched.
		Handler myDataHandler = new Handler() {
			
			@SuppressWarnings("deprecation")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				System.out.println("-----------------------------------------");
				String jsonText=msg.getData().getString("jsonOutput");
				System.out.println(jsonText);
				System.out.println("-----------------------------------------");
				
				try {
		    		JSONArray jsonArray = new JSONArray(jsonText);
	    			// An empty array means the server has no mission for this account: only the
	    			// no-data text is shown, and the buttons keep no listeners.
	    			if(jsonArray.length()==0){
	    				findViewById(R.id.nodatatext).setVisibility(View.VISIBLE);	    				
	    				return;
	    			}
		    		// Only the first element is used; any further missions in the reply are
		    		// ignored. Numeric fields arrive as strings and are parsed one by one, so a
		    		// non-numeric value throws before any view is filled.
		    		JSONObject missionObj = jsonArray.getJSONObject(0);

	    			final int id = Integer.parseInt(missionObj.getString("id"));
	    			final String name = missionObj.getString("name");
	    			final int level = Integer.parseInt(missionObj.getString("level"));
	    			final int nature = Integer.parseInt(missionObj.getString("nature"));
	    			final double completeneed = Double.parseDouble(missionObj.getString("completeneed"));
	    			final double currcomplete = Double.parseDouble(missionObj.getString("currcomplete"));
	    			final double completeunit = Double.parseDouble(missionObj.getString("completeunit"));
	    			final double successunit = Double.parseDouble(missionObj.getString("successunit"));
	    			final int expunit = Integer.parseInt(missionObj.getString("expunit"));
	    			final int goldunit = Integer.parseInt(missionObj.getString("goldunit"));
	
	    			((TextView)findViewById(R.id.nametext)).setText(name);
	    			((TextView)findViewById(R.id.lvtext)).setText(level+"");
    				// Maps nature codes 0 to 5 to a display label; any other code leaves the label
    				// empty.
    				String natureStr = "";
	    			switch (nature)
	        		{
	        		case 0:
	        			natureStr = "無";
	        			break;
	        		case 1:
	        			natureStr = "火 ";
	        			break;
	        		case 2:
	        			natureStr = "水 ";
	        			break;
	        		case 3:
	        			natureStr = "風 ";
	        			break;
	        		case 4:

	        			natureStr = "光 ";
	        			break;
	        		case 5:

	        			natureStr = "闇 ";
	        			break;
	        		}
	    			((TextView)findViewById(R.id.naturetext)).setText(natureStr);
	    			
	    			Resources res = getResources();
	        		String pictureName = "cross_"+id;
	            	// The image is looked up by the name "cross_" plus the mission id, e.g. id 3
	            	// gives "cross_3"; getIdentifier returns 0 when no such drawable exists.
	            	int drawableId = res.getIdentifier(pictureName, "drawable", getPackageName());
	            	((ImageView)findViewById(R.id.missionimage)).setImageResource(drawableId);
	            	
	            	// Progress is clamped to completeneed only when the mission is finished
	            	// outside debug mode. In that case the bar and counter show zero remaining and
	            	// the prepare button is disabled.
	            	double currcurrcomplete = currcomplete;
	            	if(currcomplete>=completeneed && !CommonUtil.debugMode){
	            		findViewById(R.id.completeimage).setVisibility(View.VISIBLE);
	            		((Button)findViewById(R.id.preparebt)).setEnabled(false);	    
	            		((Button)findViewById(R.id.preparebt)).setText("已完畢");	       
	            		((Button)findViewById(R.id.preparebt)).setTextColor(Color.WHITE);
	            		((Button)findViewById(R.id.preparebt)).setBackgroundResource(R.drawable.button_pressed);
	            		currcurrcomplete = completeneed;
	            	}
	            	UIUtil.setViewSize_Relative(CrossMissionActivity.this, R.id.fullhpll, 0.6, 0.1);
	    			// The remaining bar's width is the remaining fraction times the 0.6 given to
	    			// the full bar. For example, completeneed 1000 and currcomplete 250 give
	    			// 750/1000*0.6 = 0.45.
	    			UIUtil.setViewSize_Relative(CrossMissionActivity.this, R.id.currhpll, (completeneed-currcurrcomplete)
	    					/completeneed*0.6, 0.04);
	            	((TextView)findViewById(R.id.hptext)).setText(((int)completeneed-(int)currcurrcomplete)+"/"+((int)completeneed));
	            	
	            	SQLiteDatabase db = DbUtil.getDb("idlebrave", CrossMissionActivity.this);
		    		// Keeps the locally stored record's name in step with the server, keyed by the
		    		// same mission id. If CROSS_RECORD has no row with that id, nothing changes.
		    		db.execSQL("update "+"CROSS_RECORD"+" set name=? where id="+id, new Object[]{name});
		            	    		
		    		db.close();
		    		
	    			//set button	    			
	    			((Button)findViewById(R.id.preparebt)).setOnClickListener(new View.OnClickListener(){
	    				
	    				public void onClick(View v) {
	    					
	    					SQLiteDatabase db = DbUtil.getDb("idlebrave", CrossMissionActivity.this);
	                		// Removing the previous mainid 0 row for this mission before inserting
	                		// leaves one such row per mission after every click.
	                		db.execSQL("delete from CROSS_MISSION where mainid=0 and missionid="+id);
	                		// Stores the unclamped server currcomplete, not the value shown in the
	                		// bar. Only name is passed as a bound argument; the other values are
	                		// concatenated as numbers.
	                		db.execSQL("insert into cross_mission (missionid,name,level,nature,completeneed,"
	                				+ "currcomplete,completeunit,successunit,expunit,goldunit,mainid) values("
	                				+id+",?,"+level+","+nature+","+completeneed+","
	                				+currcomplete+","+completeunit+","+successunit+","+expunit+","+goldunit+",0)",
	                				new Object[]{name});
	                		db.close();
	    					
	    					//start PrepareActivity
	    					Intent openPrepareActivity = new Intent(CrossMissionActivity.this,PrepareActivity.class);
	                	    Bundle bundle = new Bundle();
	                	    bundle.putInt("stage",id);
	                	    bundle.putString("stageName",name); 
	                	    bundle.putInt("level",level);
	                	    bundle.putInt("nature",nature);
	                	    bundle.putDouble("completeneed",completeneed);
	                	    bundle.putDouble("currcomplete",currcomplete);
	                	    bundle.putDouble("completeunit",completeunit);
	                	    bundle.putDouble("successunit",successunit);
	                	    // dayNight is always 3 from this screen. The extras mirror the row
	                	    // just inserted, apart from expunit and goldunit.
	                	    bundle.putInt("dayNight",3);
	                	    openPrepareActivity.putExtras(bundle);
	                	    // Request code 1 is what onActivityResult checks to close this screen
	                	    // after a successful run.
	                	    CrossMissionActivity.this.startActivityForResult(openPrepareActivity,1);
	                	    
	    				}
	    				
	    			});
	    			
	    			((Button)findViewById(R.id.recordbt)).setOnClickListener(new View.OnClickListener(){
	    				
	    				public void onClick(View v) {
	    					
	                		// The dialog view is inflated before the request starts, so the record
	                		// handler can fill its list once the reply arrives.
	                		final View recordview = LayoutInflater.from(CrossMissionActivity.this).inflate(R.layout.layout_missionrecord, null);
	                		
	    					Handler recordHandler = new Handler() {
	    						
	    						@SuppressWarnings("deprecation")
	    						public void handleMessage(Message msg) {
	    							super.handleMessage(msg);
	    			    			System.out.println("-----------------------------------------");
	    							String jsonText=msg.getData().getString("jsonOutput");
	    			    			System.out.println(jsonText);
	    			    			System.out.println("-----------------------------------------");
	    				    		try {
	    				    			JSONArray jsonArray = new JSONArray(jsonText);	
	    				    			// Each JSON record fills the same index in six parallel
	    				    			// arrays, which MissionRecordAdapter receives together.
	    				    			if(jsonArray.length()!=0){
	    				    				
	    				    				String[] titleArr = new String[jsonArray.length()];
	    				    				String[] charaArr = new String[jsonArray.length()];
	    				    				String[] nameArr1 = new String[jsonArray.length()];
	    				    				Integer[] imgIdArr = new Integer[jsonArray.length()];
	    				    				Integer[] evalueArr = new Integer[jsonArray.length()];
	    				    				String[] labelArr = new String[jsonArray.length()];
	    				    				
	    				    				for(int i=0;i<jsonArray.length();i++){
	    				    					JSONObject jsonObj = jsonArray.getJSONObject(i);
	    				    					titleArr[i] = jsonObj.getString("title");
	    				    					charaArr[i] = jsonObj.getString("chara");
	    			    						// A title that is empty after removing spaces is
	    			    						// dropped. For example, title "Hero" and chara "Ann"
	    			    						// give "[Hero]Ann", while title "  " gives just
	    			    						// "Ann".
	    			    						nameArr1[i] = (titleArr[i].replace(" ", "").equals("")?"":"["+titleArr[i]+"]")+charaArr[i];
	    				    					
	    				    					Resources res = getResources();
	    			        					// The avatar string names a drawable; an unknown
	    			        					// name yields 0.
	    			        					int id = res.getIdentifier(jsonObj.getString("avatar"), "drawable", getPackageName());
	    				    					imgIdArr[i] = id;
	    				    					evalueArr[i] = Integer.parseInt(jsonObj.getString("totalphase"));
	    				    					labelArr[i] = "累計傷害量：";
	    				    				}
	    				    				((ListView)recordview.findViewById(R.id.recordlist)).setAdapter(
	    				    						new MissionRecordAdapter(CrossMissionActivity.this, charaArr, nameArr1, imgIdArr, evalueArr, labelArr));
	    				    				
	    				    				AlertDialog dialog =new AlertDialog.Builder(CrossMissionActivity.this)
	    				    				.setView(recordview).create();       				
	    				    				dialog.show();
	    				    			} else {
	    				    				findViewById(R.id.nodatatext).setVisibility(View.VISIBLE);	    				
	    				    			}
	    				    		} catch (JSONException e) {
	    				    			e.printStackTrace();
	    				    		}
	    				    		
	    						}
	    					};

	    					// getActiveNetworkInfo returns null when no network is active, so the
	    					// null check must come before isConnectedOrConnecting.
	    					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    						NetworkInfo ni = cm.getActiveNetworkInfo();
    						if(ni!=null && ni.isConnectedOrConnecting()){								
    							String user = CommonUtil.getAccount(CrossMissionActivity.this);
    							// The getter runs on its own thread because the HTTP call blocks;
    							// its reply reaches recordHandler on the UI thread.
    							RecordGetter serverRunner = new RecordGetter(0, CrossMissionActivity.this,recordHandler,user);
    						    new Thread(serverRunner).start();
    						}else{			// no connection
    							Toast.makeText(CrossMissionActivity.this, "未連接網路", Toast.LENGTH_SHORT).show();
    						}
	    					
	    				}
	    				
	    			});

	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
			}
		};
        
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni!=null && ni.isConnectedOrConnecting()){								
			String user = CommonUtil.getAccount(this);
			MyDataGetter serverRunner = new MyDataGetter(0, this,myDataHandler,user);
		    new Thread(serverRunner).start();
		}else{			// no connection
			Toast.makeText(this, "未連接網路", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only a successful return from PrepareActivity, started with request code 1, closes this
		 // screen. The RESULT_OK is passed on to whatever started this activity; any other result
		 // keeps it open.
		 if (requestCode == 1) {
	         if(resultCode == RESULT_OK){
	             setResult(RESULT_OK);
	        	 finish();
	         }
	      }
	}
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	     
	    View decorView = getWindow().getDecorView();        
	    WindowManager.LayoutParams lay = (WindowManager.LayoutParams) decorView.getLayoutParams();
	    lay.gravity=Gravity.CENTER;
	    // Resizes the window to a centered 95% by 85% of the display. For example, 1080x1920
	    // pixels gives 1026x1632.
	    lay.width = (int) (getResources().getDisplayMetrics().widthPixels*0.95);
	    lay.height = (int) (getResources().getDisplayMetrics().heightPixels*0.85);
	    getWindowManager().updateViewLayout(decorView, lay);
	}
	
	/**
	 * An inner class, so it can reach CrossMissionActivity.this for the error toast. It fetches
	 * the account's mission records and hands the raw body to the handler given at construction.
	 */
	class RecordGetter  implements Runnable{
	    Handler handler;
	    String user;
		public RecordGetter(int whichMission,CrossMissionActivity getListView, Handler mainh,String user) {
	        this.handler = mainh;
	        this.user = user;

		}

		public void run() {
	        try {
	        	BasicHttpParams httpParameters = new BasicHttpParams();
	        	// Only the connection timeout of 5000 ms is set.
	        	HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
	        	HttpClient client = new DefaultHttpClient(httpParameters);
	        	// In debug mode the path gains a leading "_", so requests go to a separate web app
	        	// on the same server. The account name is URL-encoded as UTF-8.
	        	String url = "http://"+CommonUtil.SERVERIP+"/"+ (CommonUtil.debugMode?"_":"")+"idlebrave_web/getmissionrecord.jsp?user="+URLEncoder.encode(user, "UTF-8");
	            HttpGet httpget = new HttpGet(url);
		        
	            HttpResponse response = client.execute(httpget);
	            HttpEntity resEntity = response.getEntity();  
	            String res= EntityUtils.toString(resEntity);    
	            Message message = new Message();
        		Bundle data = new Bundle(); 
        		data.putString("jsonOutput", res);            
                message.setData(data);
	            handler.sendMessage(message);
	            
			
	        } catch (Exception e) {
			System.out.println(e.toString());
			// Any failure, including encoding, network or reading errors, shows the no-connection
			// toast. It is posted to the handler because a Toast must be shown from the UI thread.
			handler.post(new Runnable(){
				public void run() {
					Toast.makeText(CrossMissionActivity.this, "未連接網路", Toast.LENGTH_SHORT).show();
				}
			});
	        }
		}

	}
	
	/**
	 * Same request and error flow as RecordGetter, but it fetches the cross mission itself for
	 * myDataHandler.
	 */
	class MyDataGetter  implements Runnable{
	    Handler handler;
	    String user;
		public MyDataGetter(int whichMission,CrossMissionActivity getListView, Handler mainh,String user) {
	        this.handler = mainh;
	        this.user = user;

		}

		public void run() {
	        try {
	        	BasicHttpParams httpParameters = new BasicHttpParams();
	        	HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
	        	HttpClient client = new DefaultHttpClient(httpParameters);
	            HttpGet httpget = new HttpGet("http://"+CommonUtil.SERVERIP+"/"+ (CommonUtil.debugMode?"_":"")+"idlebrave_web/getcrossmission.jsp?user="+URLEncoder.encode(user, "UTF-8"));
		        
	            HttpResponse response = client.execute(httpget);
	            HttpEntity resEntity = response.getEntity();  
	            String res= EntityUtils.toString(resEntity);    
	            Message message = new Message();
        		Bundle data = new Bundle(); 
        		data.putString("jsonOutput", res);            
                message.setData(data);
	            handler.sendMessage(message);
	            
			
	        } catch (Exception e) {
			System.out.println(e.toString());
			handler.post(new Runnable(){
				public void run() {
					Toast.makeText(CrossMissionActivity.this, "未連接網路", Toast.LENGTH_SHORT).show();
				}
			});
	        }
		}

	}
	
	
}
