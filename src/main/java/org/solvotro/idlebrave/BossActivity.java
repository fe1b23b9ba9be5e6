/*
 * Shows the player's current boss mission, fetched from a game server, and launches the
 * preparation, damage-record and exploration-record screens from it. onCreate starts a background
 * thread (MyDataGetter) that downloads the mission JSON and posts it in a Message to bossHandler.
 * bossHandler runs on the main thread, fills in the boss name, level, element, image and
 * remaining-HP bar, and only then wires the three buttons. The record buttons repeat the same
 * pattern: a network check, a getter thread, and a handler that builds a list inside an
 * AlertDialog. A RESULT_OK from any screen started with request code 1 closes this screen with
 * RESULT_OK.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BossActivity extends Activity {
	int bossCountry = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_boss);
		// Sizes are fractions of the screen, passed on to UIUtil.
		UIUtil.setViewSize_Relative(this,R.id.missionimage,1.0,0.35);
		UIUtil.setViewSize_Relative(this,R.id.completeimage,1.0,0.35);
		UIUtil.setViewSize_Linear(this,R.id.preparebt,0.4,0.07);
		UIUtil.setViewSize_Linear(this,R.id.recordbt,0.4,0.07);
		UIUtil.setViewSize_Linear(this,R.id.dungeonbt,0.4,0.07);
		
		// Created on the main thread, so messages sent to it from the getter thread are handled on
		// the main thread, where views may be changed.
		final Handler bossHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                System.out.println("-----------------------------------------");
                // The getter puts the raw response body under the key jsonOutput. A body that is
                // not a JSON array lands in the catch and leaves the screen unchanged.
                String result = msg.getData().getString("jsonOutput");
    	        System.out.println(result);
                System.out.println("-----------------------------------------");
				try {
					JSONArray ja = new JSONArray(result);
					// An empty array means no mission, so only the no-data text is shown and no
					// button gets a listener.
					if(ja.length()==0){
						findViewById(R.id.nodatatext).setVisibility(View.VISIBLE);
					}else{
						// Only the first mission is used. Every field arrives as a string and is
						// parsed, so each numeric field must hold a number string.
						JSONObject jo = ja.getJSONObject(0);
						final int id = Integer.parseInt(jo.getString("id"));
						final String name = jo.getString("name");
						final int level = Integer.parseInt(jo.getString("level"));
						final int country = Integer.parseInt(jo.getString("country"));
						int nature;
						// Country 1 maps to nature 2, country 2 to nature 3, and any other country
						// to nature 1.
						if(country==1){
							nature = 2;
						}else if(country==2){
							nature = 3;
						}else{
							nature = 1;
						}
						final double completeneed = Double.parseDouble(jo.getString("completeneed"));
						final double currcomplete = Double.parseDouble(jo.getString("currcomplete"));
						final double completeunit = Double.parseDouble(jo.getString("completeunit"));
						final double successunit = Double.parseDouble(jo.getString("successunit"));
						final int expunit = Integer.parseInt(jo.getString("expunit"));
						final int goldunit = Integer.parseInt(jo.getString("goldunit"));
						
						((TextView) findViewById(R.id.nametext)).setText(name);
						((TextView) findViewById(R.id.lvtext)).setText(level+"");
						String natureS = "";
						// Nature codes 0 to 5 have labels, but the mapping above only yields 1, 2
						// or 3.
						switch(nature){
							case 0:	natureS = "無";break;
							case 1:	natureS = "火 ";break;
							case 2:	natureS = "水 ";break;
							case 3:	natureS = "風 ";break;
							case 4:	natureS = "光 ";break;
							case 5:	natureS = "闇 ";break;
						}
						((TextView) findViewById(R.id.naturetext)).setText(natureS);
						
						final Resources res=getResources();
						String bossImageName = "dungeon_boss_"+id;
						// The image is chosen by boss id, so id 7 uses the drawable
						// dungeon_boss_7. getIdentifier returns 0 when no such drawable exists.
						final int resId = res.getIdentifier(bossImageName, "drawable", BossActivity.this.getPackageName());  
						((ImageView) findViewById(R.id.missionimage)).setImageResource(resId);
						
						double shownComplete = currcomplete;
						// Progress past the requirement is clamped for display, and the prepare
						// button is locked. Progress exactly equal to the requirement leaves the
						// bar empty but the button enabled.
						if(currcomplete>completeneed){
							shownComplete = completeneed;
							findViewById(R.id.completeimage).setVisibility(View.VISIBLE);
							((Button) findViewById(R.id.preparebt)).setEnabled(false);
							((Button) findViewById(R.id.preparebt)).setText("已完畢");
							((Button) findViewById(R.id.preparebt)).setTextColor(Color.WHITE);
							((Button) findViewById(R.id.preparebt)).setBackgroundResource(R.drawable.button_pressed);
						}
						
						UIUtil.setViewSize_Relative(BossActivity.this,R.id.fullhpll,0.65,0.1);
						// Bar width is 0.65 times the remaining fraction. With completeneed 1000
						// and currcomplete 250 it is 0.65 × 0.75 = 0.4875 of the screen width, and
						// the text reads 750/1000.
						UIUtil.setViewSize_Relative(BossActivity.this,R.id.currhpll,(0.65*((completeneed-shownComplete)/completeneed)),0.04);
						((TextView) findViewById(R.id.hptext)).setText(((int)completeneed-(int)shownComplete)+"/"+(int)completeneed);
						
						// Copied to a final local so the listeners below can capture it.
						final int tempNature = nature;
						((Button) findViewById(R.id.preparebt)).setOnClickListener(new View.OnClickListener() {
					        public void onClick(View v) {
					        	DbUtil.getDb("idlebrave", BossActivity.this);
					        	Intent intent = new Intent(BossActivity.this,PrepareActivity.class);
					        	Bundle bData = new Bundle();
					        	// Passes the mission fields to PrepareActivity under fixed keys,
					        	// with stage 9902. currcomplete is sent unclamped, not as
					        	// displayed, and both completeneed and currcomplete are truncated
					        	// from double to int.
					        	bData.putInt("stage", 9902);
								bData.putString("stageName", name);
								bData.putInt("level", level);
								bData.putInt("nature", tempNature);
								bData.putInt("bossId", id);
								bData.putInt("completeneed", (int)completeneed);
								bData.putInt("currcomplete", (int)currcomplete);
								bData.putDouble("completeunit", completeunit);
								bData.putDouble("successunit", successunit);
								bData.putInt("expunit", expunit);
								bData.putInt("goldunit", goldunit);
								bData.putInt("country", country);
								bData.putInt("dayNight", 1);
					    		intent.putExtras(bData);
					            // Request code 1: a RESULT_OK from this screen makes
					            // onActivityResult finish this activity as well.
					            startActivityForResult(intent, 1);
					    	}
				    	}); 
						
						
						
						
						((Button) findViewById(R.id.recordbt)).setOnClickListener(new View.OnClickListener() {
					        public void onClick(View v) {
					        	final LayoutInflater factory = LayoutInflater.from(BossActivity.this);
			                    // A fresh record view is inflated on each tap, so each dialog gets
			                    // its own list and soldier button.
			                    final View cv = factory.inflate(R.layout.layout_missionrecord, null);
			                    
			                    final Handler recordHandler = new Handler() {
					                public void handleMessage(Message msg) {
					                    super.handleMessage(msg);
					                    System.out.println("-----------------------------------------");
					                    String result = msg.getData().getString("jsonOutput");
					        	        System.out.println(result);
					                    System.out.println("-----------------------------------------");
					    				try {
											JSONArray ja = new JSONArray(result);
											if(ja.length()!=0){
												
												String[] taArr = new String[ja.length()];
												String[] adArr = new String[ja.length()];
												String[] maArr = new String[ja.length()];
												Integer[] avArr = new Integer[ja.length()];
												Integer[] ntArr = new Integer[ja.length()];
												String[] lkArr = new String[ja.length()];
												for(int i=0;i<ja.length();i++){
													JSONObject jo = ja.getJSONObject(i);
													taArr[i] = jo.getString("title");
													adArr[i] = jo.getString("chara");
													// A title that is blank once spaces are removed is
													// dropped; otherwise it is bracketed, so title Hero
													// with chara Ann gives [Hero]Ann.
													maArr[i] = (!taArr[i].replace(" ", "").equals("")?"["+taArr[i]+"]":"")+adArr[i];
													// Avatar names resolve to drawable ids, giving 0
													// when the name has no drawable.
													avArr[i] = getResources().getIdentifier(jo.getString("avatar"), "drawable", getPackageName());
													ntArr[i] = Integer.parseInt(jo.getString("totalphase"));
													// The same label is used for every row. The adapter
													// receives six parallel arrays, all the length of
													// the response array.
													lkArr[i] = "累計傷害量：";
												}
												
												BossRecordAdapter adapter = new BossRecordAdapter(BossActivity.this, adArr, maArr, avArr, ntArr, lkArr);
												
												((ListView)cv.findViewById(R.id.recordlist)).setAdapter(adapter);
												
												
												AlertDialog.Builder builder = new AlertDialog.Builder(BossActivity.this);  
												
												builder.setView(cv);
												
												final AlertDialog dlgWin = builder.create();
												
												// The dialog appears only when records exist.
												dlgWin.show();
											}else{
												// With no records, the no-data text on the activity
												// itself is shown, not anything in the dialog.
												findViewById(R.id.nodatatext).setVisibility(View.VISIBLE);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
					    				// Runs after the try, so the soldier button becomes
					    				// visible even when the response failed to parse.
					    				cv.findViewById(R.id.soldierbt).setVisibility(View.VISIBLE);
					    			}
					            };
					            // The listener is attached before the request starts, so the
					            // button works as soon as the handler reveals it.
					            UIUtil.setViewSize_Linear(BossActivity.this,cv.findViewById(R.id.soldierbt),0.45,0.08);
			                    cv.findViewById(R.id.soldierbt).setOnClickListener(new View.OnClickListener() {
			        		        @Override
			        		        public void onClick(View v) {
			        		        	Intent intent = new Intent(BossActivity.this,SoldierLogActivity.class);
			        		        	Bundle bData = new Bundle();
			        		        	bData.putInt("nature", tempNature);
			        		    		intent.putExtras(bData);
			        		        	// Also uses request code 1, so a RESULT_OK from
			        		        	// SoldierLogActivity closes this screen too.
			        		        	startActivityForResult(intent, 1);
			        		    	}
			        	    	});
					            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
								// Without an active or connecting network, only a toast appears
								// and no request is made.
								if (netInfo != null && netInfo.isConnectedOrConnecting()) {
									//有網路連線
						            String user = CommonUtil.getAccount(BossActivity.this);
						            
									// RecordGetter keeps only the handler and user; its first two
									// arguments are not stored.
									RecordGetter recordGetter = new RecordGetter(0, BossActivity.this, recordHandler, user);
									new Thread(recordGetter).start();
								}else{
									Toast.makeText(BossActivity.this, "未連接網路", Toast.LENGTH_SHORT).show();
								}
					    	}
				    	});
						
						findViewById(R.id.dungeonbt).setOnClickListener(new View.OnClickListener() {
					        public void onClick(View v) {
					        	final LayoutInflater factory = LayoutInflater.from(BossActivity.this);
			                    final View mv = factory.inflate(R.layout.layout_missionrecord, null);
			                    
			                    final Handler dungeonHandler = new Handler() {
					                public void handleMessage(Message msg) {
					                    super.handleMessage(msg);
					                    System.out.println("-----------------------------------------");
					                    String result = msg.getData().getString("jsonOutput");
					        	        System.out.println(result);
					                    System.out.println("-----------------------------------------");
					    				try {
											JSONArray ja = new JSONArray(result);
											// Unlike the damage-record handler, nothing is
											// revealed in the dialog view here, and no dialog
											// appears for an empty list.
											if(ja.length()==0){
												findViewById(R.id.nodatatext).setVisibility(View.VISIBLE);
											}else{
												String[] taArr = new String[ja.length()];
												String[] adArr = new String[ja.length()];
												String[] maArr = new String[ja.length()];
												Integer[] avArr = new Integer[ja.length()];
												Integer[] ntArr = new Integer[ja.length()];
												String[] lkArr = new String[ja.length()];
												for(int i=0;i<ja.length();i++){
													JSONObject jo = ja.getJSONObject(i);
													taArr[i] = jo.getString("title");
													adArr[i] = jo.getString("chara");
													maArr[i] = (!taArr[i].replace(" ", "").equals("")?"["+taArr[i]+"]":"")+adArr[i];
													avArr[i] = getResources().getIdentifier(jo.getString("avatar"), "drawable", getPackageName());
													ntArr[i] = Integer.parseInt(jo.getString("totalphase"));
													// Rows differ from the damage record only in this
													// label and in the adapter class.
													lkArr[i] = "累計探索：";
												}
												
												DungeonRecordAdapter adapter = new DungeonRecordAdapter(BossActivity.this, adArr, maArr, avArr, ntArr, lkArr);
												
												((ListView)mv.findViewById(R.id.recordlist)).setAdapter(adapter);
												
												
												AlertDialog.Builder builder = new AlertDialog.Builder(BossActivity.this);  
												
												builder.setView(mv);
												
												final AlertDialog dlgWin = builder.create();
												
												dlgWin.show();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
					    			}
					            };
					            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
								if (netInfo != null && netInfo.isConnectedOrConnecting()) {
									//有網路連線
						            String user = CommonUtil.getAccount(BossActivity.this);
						            
									// dungeonHandler reads whatever arrives under the key
									// jsonOutput; the getter runs on its own thread.
									DungeonRecordGetter dungeonRecordGetter = new DungeonRecordGetter(0, dungeonHandler, user);
									new Thread(dungeonRecordGetter).start();
								}else{
									Toast.makeText(BossActivity.this, "未連接網路", Toast.LENGTH_SHORT).show();
								}
					    	}
				    	});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        };
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// The mission request is made only when a network is active or connecting; otherwise the
		// screen keeps its layout defaults apart from a toast.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			//有網路連線
            String user = CommonUtil.getAccount(BossActivity.this);
            
			MyDataGetter myDataGetter = new MyDataGetter(0, BossActivity.this, bossHandler, user);
			new Thread(myDataGetter).start();
		}else{
			Toast.makeText(BossActivity.this, "未連接網路", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Downloads the mission JSON off the main thread and hands the body to the handler. The level
	 * and activity arguments are not stored.
	 */
	class MyDataGetter implements Runnable {
		String user;
		Handler handler;
		
		public MyDataGetter(int level,BossActivity chooseDungeonActivity, Handler handler, String user){
			this.handler = handler;
			this.user = user;
		}
	    public void run() {
	        try { 
	        	HttpClient client;
	        	HttpParams httpParameters = new BasicHttpParams();
	            // The 5000 ms limit applies to establishing the connection.
	            int timeoutConnection = 5000;
	            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	            client = new DefaultHttpClient(httpParameters);
	            HttpResponse firstTimeGet;
	            // debugMode picks the _idlebrave_web path instead of idlebrave_web. The user name
	            // is URL-encoded as UTF-8 so any character fits in the query.
	            firstTimeGet = client.execute(CommonUtil.debugMode ? new HttpGet("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/getbossmission.jsp?user="+URLEncoder.encode(user, "UTF-8")) : new HttpGet("http://"+CommonUtil.SERVERIP+"/idlebrave_web/getbossmission.jsp?user="+URLEncoder.encode(user, "UTF-8")));
	            // The body is read whatever the HTTP status, so an error page still reaches the
	            // handler and fails JSON parsing there.
	            String result = EntityUtils.toString(firstTimeGet.getEntity());
	            // The body travels in a Bundle inside a Message because the handler runs on the
	            // main thread, not this one.
	            Message msg = new Message();  
                Bundle bundle = new Bundle();  
                bundle.putString("jsonOutput", result);  
                msg.setData(bundle);  
                //將訊息傳送到Handler  
                handler.sendMessage(msg);  
	        } catch (Exception e) {
	        	// On any failure no message is sent, so the handler never runs for this request.
	        	System.out.println(e.toString());
	        }
	    }
	}
	
	/**
	 * Same request flow as MyDataGetter, but it fetches the list of mission records instead of the
	 * mission itself.
	 */
	class RecordGetter implements Runnable {
		String user;
		Handler handler;
		
		public RecordGetter(int level,BossActivity chooseDungeonActivity, Handler handler, String user){
			this.handler = handler;
			this.user = user;
		}
	    public void run() {
	        try { 
	        	HttpClient client;
	        	HttpParams httpParameters = new BasicHttpParams();
	            int timeoutConnection = 5000;
	            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	            client = new DefaultHttpClient(httpParameters);
	            HttpResponse firstTimeGet;
	            // Record endpoint, chosen by debugMode in the same way as the mission endpoint.
	            firstTimeGet = client.execute(CommonUtil.debugMode ? new HttpGet("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/getbossmissionrecord.jsp?user="+URLEncoder.encode(user, "UTF-8")) : new HttpGet("http://"+CommonUtil.SERVERIP+"/idlebrave_web/getbossmissionrecord.jsp?user="+URLEncoder.encode(user, "UTF-8")));
	            String result = EntityUtils.toString(firstTimeGet.getEntity());
	            Message msg = new Message();  
                Bundle bundle = new Bundle();  
                bundle.putString("jsonOutput", result);  
                msg.setData(bundle);  
                //將訊息傳送到Handler  
                handler.sendMessage(msg);  
	        } catch (Exception e) {
	        	System.out.println(e.toString());
	        }
	    }
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every screen started here uses request code 1. Only RESULT_OK passes the result up and
        // closes this activity; any other result keeps it open.
        switch (requestCode) {   
            case 1: 
            	if (resultCode == RESULT_OK) {
            		setResult(RESULT_OK);
                	finish();
            	}
                break;
        }
    }
	
}
