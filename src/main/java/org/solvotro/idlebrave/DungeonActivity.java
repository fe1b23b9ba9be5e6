/*
 * Shows one dungeon mission and lets the player either start it or view the mission record.
 * onCreate lays out the screen and starts a DungeonMissionGetter thread. Its JSON reply comes back
 * to a main-thread Handler, which fills dungeonId, country, expUnit and goldUnit and the name and
 * time labels. onClick's start button reads those same fields, so it does nothing until that reply
 * has been handled. The record button fetches per-character records on another thread and shows
 * them in a dialog, and a successful result from the preparation screen is passed back up and
 * closes this activity.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DungeonActivity extends Activity implements View.OnClickListener {

	/**
	 * Created in onCreate on the main thread, so its handleMessage runs there and may touch views
	 * even though the message is sent from a worker thread.
	 */
	Handler dungeonMissionHandler;
	/**
	 * The ID, country and unit strings below stay null until the mission reply has been handled.
	 */
	String dungeonId;
	String dungeonName;
	String country;
	/**
	 * Phase counts are shown at five minutes per phase, as the label arithmetic in the handler
	 * shows.
	 */
	String needPhase;
	String completePhase;
	String expUnit;
	String goldUnit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dungeon);
		
		UIUtil.setViewSize_Linear(this, R.id.dungeonpicrl, 0.9, 0.4);
		UIUtil.setViewBounds(this, R.id.dungeoninfoll, 0.02, 0.02, 0.8, 0.4);
		UIUtil.setViewBounds(this, R.id.msgtext, 0, 0.78, 1, 0.2);
		UIUtil.setViewBounds(this, R.id.npcimg, 0.45, 0.35, 0.55, 0.65);
		UIUtil.setViewBounds(this, R.id.buttonll, 0.05, 0.5, 0.5, 0.35);
		UIUtil.setViewSize_Linear(this, R.id.startbt, 0.4, 0.08);
		UIUtil.setViewSize_Linear(this, R.id.recordbt, 0.4, 0.08);
		
		findViewById(R.id.startbt).setOnClickListener(this);
		findViewById(R.id.recordbt).setOnClickListener(this);
		
		dungeonMissionHandler = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			System.out.println("-----------------------------------------");
    			String jsonOutput = msg.getData().getString("jsonOutput");
    			System.out.println(jsonOutput);
    			System.out.println("-----------------------------------------");
    			
				try {
					JSONArray jArr = new JSONArray(jsonOutput);
					// Every element overwrites the same fields and labels, so with several
					// missions the last one in the array is what remains.
					for (int i=0; i<jArr.length(); i++) {
						dungeonId = jArr.getJSONObject(i).getString("id");
						dungeonName = jArr.getJSONObject(i).getString("name");
						country = jArr.getJSONObject(i).getString("country");
						String countryStr = "";
						// Country codes 1, 2 and 3 each map to a display label; any other code
						// leaves the label empty.
						if (country.equals("1"))
							countryStr = "雪之大陸";
						else if (country.equals("2"))
							countryStr = "風之大陸";
						else if (country.equals("3"))
							countryStr = "火之大陸";
						needPhase = jArr.getJSONObject(i).getString("need_phase");
						completePhase = jArr.getJSONObject(i).getString("complete_phase");
						expUnit = jArr.getJSONObject(i).getString("exp_unit");
						// The labels below turn phase counts into hours and minutes at five
						// minutes per phase: a need_phase of 30 is 150 minutes, shown as 2時 30分. A
						// complete_phase of 7 against it gives 7 / 30 × 100 = 23.33, which
						// DecimalFormat("#.#") shows as 23.3%.
						goldUnit = jArr.getJSONObject(i).getString("gold_unit");
						
						//Update view
						((TextView) findViewById(R.id.dungeonnametext)).setText(dungeonName + "(" + countryStr + ")");
						
						((TextView) findViewById(R.id.dungeonneedtimetext)).setText("探索需時:" + (Integer.parseInt(needPhase) * 5 / 60) + "時 " 
								+ (Integer.parseInt(needPhase) * 5 % 60)  + "分");
						((TextView) findViewById(R.id.dungeoncompletetimetext)).setText("目前累積:" + (Integer.parseInt(completePhase) * 5 / 60) + "時 " 
								+ (Integer.parseInt(completePhase) * 5 % 60)  + "分");
						((TextView) findViewById(R.id.dungeoncompleteratetext)).setText(new DecimalFormat("#.#").format(Double.parseDouble(completePhase) 
								/ Double.parseDouble(needPhase) * 100) + "%");
					}
				} catch (JSONException e) {
					// A malformed reply only prints the trace; the fields stay null, so the start
					// button stays inert.
					e.printStackTrace();
				}
    		}
    	};//End Handler
    	
    	//My thread
    	final DungeonMissionGetter dmg = new DungeonMissionGetter(dungeonMissionHandler);
    	// The blocking HTTP request runs on its own thread, and its result arrives later through
    	// dungeonMissionHandler.
    	Thread dungeonMissionThread = new Thread(dmg);
    	dungeonMissionThread.start();
    	
    	// This is assigned after the thread starts; once the reply is handled, the handler's
    	// assignment from the JSON replaces it.
    	dungeonName = "測試";
	}//End onCreate

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.startbt) {
			Intent intent = new Intent(this, PrepareActivity_dungeon.class);
			Bundle b = new Bundle();
			// Stage 9901 and dayNight 1 are fixed for every dungeon run; only the dungeon fields
			// taken from the reply vary.
			b.putInt("stage", 9901);
			b.putString("stageName", dungeonName);
			b.putInt("dayNight", 1);
			// These parses need the mission response to have arrived first; until then the fields
			// are null and the tap is ignored.
			if (dungeonId == null || expUnit == null || goldUnit == null || country == null)
				return;
			b.putInt("dungeonId", Integer.parseInt(dungeonId));
			b.putInt("expUnit", Integer.parseInt(expUnit));
			b.putInt("goldUnit", Integer.parseInt(goldUnit));
			b.putInt("country", Integer.parseInt(country));
			intent.putExtras(b);
			// Request code 1 is the code onActivityResult checks before closing this screen.
			startActivityForResult(intent, 1);
		} else if (v.getId() == R.id.recordbt) {
			//Create dialog view
			LayoutInflater factory = LayoutInflater.from(this);
			// A new view is inflated on each tap, and the handler below fills its list and shows
			// it, so each tap builds a fresh dialog.
			final View recordView = factory.inflate(R.layout.layout_missionrecord, null);
			
			//Create and bind handler
			Handler handler = new Handler() {
				@Override
	    		public void handleMessage(Message msg) {
	    			super.handleMessage(msg);
	    			System.out.println("-----------------------------------------");
	    			String jsonOutput = msg.getData().getString("jsonOutput");
	    			System.out.println(jsonOutput);
	    			System.out.println("-----------------------------------------");
	    			
					//Parse json
					try {
						JSONArray jArr = new JSONArray(jsonOutput);
						// An empty array means the account has no record, and no dialog is built
						// in that case.
						if (jArr.length() != 0) {
							String[] titleArr = new String[jArr.length()];
							String[] charaNameArr = new String[jArr.length()];
							String[] charaTitleArr = new String[jArr.length()];
							Integer[] charaIconArr = new Integer[jArr.length()];
							Integer[] totalphaseArr = new Integer[jArr.length()];
							String[] effectArr = new String[jArr.length()];
							for (int i=0; i<jArr.length(); i++) {
								JSONObject item = jArr.getJSONObject(i);
								titleArr[i] = item.getString("title");
								charaNameArr[i] = item.getString("chara");
								// Titles that are empty or only spaces are dropped; otherwise the
								// title is bracketed before the name, so title A and chara B give
								// [A]B.
								charaTitleArr[i] = (titleArr[i].replace(" ", "").equals("") ? "" : "[" + titleArr[i] + "]") + charaNameArr[i];
								// Looks up a drawable by the avatar name; getIdentifier returns 0
								// when no such drawable exists.
								charaIconArr[i] = getResources().getIdentifier(item.getString("avatar"), "drawable", getPackageName()); 
								totalphaseArr[i] = Integer.parseInt(item.getString("totalphase"));
								// Every row gets the same prefix, and the adapter appends the
								// accumulated time after it.
								effectArr[i] = "累計探索：";
							}
							//Bind adapter
							ListView lv = (ListView) recordView.findViewById(R.id.recordlist);
							DungeonRecordAdapter recordAdapter = new DungeonRecordAdapter(DungeonActivity.this, charaNameArr, charaTitleArr, charaIconArr, totalphaseArr, effectArr);
							lv.setAdapter(recordAdapter);
							
							//show dialog view
							AlertDialog.Builder builder = new AlertDialog.Builder(DungeonActivity.this);
							AlertDialog ad = builder.setView(recordView).create();
							ad.show();
						}
						else {//No record
							findViewById(R.id.nodatatext).setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		}
	    	};//End Handler
	    	
	    	//Detect internet
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// The request starts only when a network is connected or connecting; otherwise a toast
			// is shown and nothing is fetched.
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				//Get account
		    	String account = CommonUtil.getAccount(DungeonActivity.this);
		    	
		    	//My thread
		    	final DungeonRecordGetter dmg = new DungeonRecordGetter(0, handler, account);
		    	Thread getRecord = new Thread(dmg);
		    	getRecord.start();
		    	
            } else {
                Toast.makeText(DungeonActivity.this, "未連接網路", Toast.LENGTH_SHORT).show();
            }
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    System.out.println("requestCode=" + requestCode);
	    System.out.println("resultCode=" + (resultCode == RESULT_OK));
	    // Only a successful return from the screen started with request code 1 closes this
	    // activity, passing RESULT_OK on to whichever screen started it.
	    if (requestCode == 1 && resultCode == RESULT_OK) {
	    	setResult(RESULT_OK);
	    	finish();
	    }
	}

}
