/*
 * Shows a world map screen where the player either picks a country once or, if the server already
 * has one stored, sees that country's player count and activity. onCreate sizes and wires the
 * views, builds the Handlers on the main thread, reads the local player id from SQLite, and starts
 * background Runnables. Each Runnable calls the server at CommonUtil.SERVERIP and sends the raw
 * reply text to its Handler under the key "jsonOutput". The Handler parses a JSON array and
 * updates the flippers and text views. The fields playerId, countrySelected and countryInt are
 * shared by the click logic, the Handlers and the Runnables. A child activity that returns
 * RESULT_OK for request code 1 closes this screen with RESULT_OK as well.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class WorldActivity extends Activity implements View.OnClickListener {
	Button map1Bt, map2Bt, map3Bt, map4Bt;
	Button confirmBt, cancelBt;
	Button backToDataBt;
	Button allMapBt, statBt;
	Button dungeonBt1, dungeonBt2, dungeonBt3;
	Button battleBt1, battleBt2, battleBt3;
	ViewFlipper mapFlipper, contentFlipper;
	TextView countryText;
	TextView populationText, activeText;
	TextView map1DataText, map2DataText, map3DataText;
	TextView introduceText1, introduceText2;
	
	View subView;
	
	/**
	 * The country tapped on the map: -1 means none, 1 to 3 are selectable, and 4 is the locked
	 * map. CountrySetter sends this value as countryId, and countrySetHandler uses it to choose
	 * the icon and intro text.
	 */
	int countrySelected = -1;
	/**
	 * Stays -1 unless onCreate finds row id=2 in OTHER_ATTRIBUTE_2. Every POST Runnable sends this
	 * value as the playerId form field.
	 */
	int playerId = -1;
	/**
	 * The country reported by the server, set by countryGetHandler or countrySetHandler. Until one
	 * of them runs it is -1, and that -1 is what the stats request and the soldier list intents
	 * receive.
	 */
	int countryInt = -1;
	/**
	 * These Handlers are created inside onCreate on the main thread, so their handleMessage runs
	 * there and may touch views, while the network work stays on background threads.
	 */
	Handler countryGetHandler;
	Handler countrySetHandler;
	Handler allMapHandler;
	Handler dungeonStatusHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_world);
		
		map1Bt = (Button) findViewById(R.id.map1bt);
		map2Bt = (Button) findViewById(R.id.map2bt);
		map3Bt = (Button) findViewById(R.id.map3bt);
		map4Bt = (Button) findViewById(R.id.map4bt);
		confirmBt = (Button) findViewById(R.id.confirmbt);
		cancelBt = (Button) findViewById(R.id.cancelbt);
		// Every button is placed through UIUtil.setViewBounds using fractional values, so the
		// layout scales with the screen instead of fixed pixels.
		UIUtil.setViewBounds(this, map1Bt, 0.58, 0.05, 0.08, 0.045);
		UIUtil.setViewBounds(this, map2Bt, 0.35, 0.27, 0.08, 0.045);
		UIUtil.setViewBounds(this, map3Bt, 0.2, 0.12, 0.08, 0.045);
		UIUtil.setViewBounds(this, map4Bt, 0.78, 0.3, 0.08, 0.045);
		
		dungeonBt1 = (Button) findViewById(R.id.dungeonbt1);
		dungeonBt2 = (Button) findViewById(R.id.dungeonbt2);
		dungeonBt3 = (Button) findViewById(R.id.dungeonbt3);
		battleBt1 = (Button) findViewById(R.id.battlebt1);
		battleBt2 = (Button) findViewById(R.id.battlebt2);
		battleBt3 = (Button) findViewById(R.id.battlebt3);
		// Each dungeon button shares its bounds with the battle button of the same index, so both
		// kinds appear at the same spot on that country's map. dungeonStatusHandler decides which
		// one is made visible.
		UIUtil.setViewBounds(this, dungeonBt1, 0.75, 0.05, 0.24, 0.135);
		UIUtil.setViewBounds(this, dungeonBt2, 0.17, 0.3, 0.24, 0.135);
		UIUtil.setViewBounds(this, dungeonBt3, 0.05, 0.15, 0.24, 0.135);
		UIUtil.setViewBounds(this, battleBt1, 0.75, 0.05, 0.24, 0.135);
		UIUtil.setViewBounds(this, battleBt2, 0.17, 0.3, 0.24, 0.135);
		UIUtil.setViewBounds(this, battleBt3, 0.05, 0.15, 0.24, 0.135);
		
		UIUtil.setViewSize_Linear(this, R.id.topmaprl, 1, 0.4);
		UIUtil.setViewSize_Linear(this, R.id.mapnamerl, 1, 0.1);
		
		map1Bt.setOnClickListener(this);
		map2Bt.setOnClickListener(this);
		map3Bt.setOnClickListener(this);
		map4Bt.setOnClickListener(this);
		
		dungeonBt1.setOnClickListener(this);
		dungeonBt2.setOnClickListener(this);
		dungeonBt3.setOnClickListener(this);
		battleBt1.setOnClickListener(this);
		battleBt2.setOnClickListener(this);
		battleBt3.setOnClickListener(this);
		
		confirmBt.setOnClickListener(this);
		cancelBt.setOnClickListener(this);
		
		mapFlipper = (ViewFlipper) findViewById(R.id.mapflipper);
		contentFlipper = (ViewFlipper) findViewById(R.id.contentflipper);
		countryText = (TextView) findViewById(R.id.countrytext);
		// These start children stay on screen until countryGetHandler switches them. If no player
		// id is stored, no fetch is started and they remain.
		mapFlipper.setDisplayedChild(7);
		contentFlipper.setDisplayedChild(4);
		// The animations are attached only after the start children are chosen, so the initial
		// switch does not slide and only later switches do.
		mapFlipper.setInAnimation(this, R.anim.slide_in_right);
		mapFlipper.setOutAnimation(this, R.anim.slide_out_left);
		contentFlipper.setInAnimation(this, R.anim.slide_in_right);
		contentFlipper.setOutAnimation(this, R.anim.slide_out_left);
		
		populationText = (TextView) findViewById(R.id.populationtext);
		activeText = (TextView) findViewById(R.id.activetext);
		map1DataText = (TextView) findViewById(R.id.map1datatext);
		map2DataText = (TextView) findViewById(R.id.map2datatext);
		map3DataText = (TextView) findViewById(R.id.map3datatext);
		// The three per-map data panels are positioned here but filled only by allMapHandler.
		UIUtil.setViewBounds(this, findViewById(R.id.map1datall), 0.48, 0.02, -1, -1);
		UIUtil.setViewBounds(this, findViewById(R.id.map2datall), 0.33, 0.28, -1, -1);
		UIUtil.setViewBounds(this, findViewById(R.id.map3datall), 0.05, 0.1, -1, -1);
		UIUtil.setViewSize_Linear(this, findViewById(R.id.map1img), 0.16, 0.09);
		UIUtil.setViewSize_Linear(this, findViewById(R.id.map2img), 0.16, 0.09);
		UIUtil.setViewSize_Linear(this, findViewById(R.id.map3img), 0.16, 0.09);
		
		introduceText1 = (TextView) findViewById(R.id.introducetext1);
		introduceText2 = (TextView) findViewById(R.id.introducetext2);
		allMapBt = (Button) findViewById(R.id.allmapbt);
		allMapBt.setOnClickListener(this);
		statBt = (Button) findViewById(R.id.statbt);
		statBt.setOnClickListener(this);
		UIUtil.setViewSize_Linear(this, R.id.allmapbt, 0.4, 0.065);
		UIUtil.setViewSize_Linear(this, R.id.statbt, 0.4, 0.065);
		UIUtil.setViewSize_Linear(this, R.id.countryiconimg, 0.16, 0.09);
		
		backToDataBt = (Button) findViewById(R.id.backtodatabt);
		backToDataBt.setOnClickListener(this);
		UIUtil.setViewBounds(this, backToDataBt, 0.8, 0.35, 0.16, 0.09);
		
		// Handles the CountryGetter reply. A country of "0" means none is chosen yet, so the
		// selection map and page are shown. Any other value is parsed into countryInt and shown as
		// that country's map and data page.
		countryGetHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                System.out.println("-----------------------------------------");
                // The key "jsonOutput" must match the key every Runnable in this class puts in the
                // Bundle.
                String jsonResponse = msg.getData().getString("jsonOutput");
                System.out.println(jsonResponse);
                System.out.println("-----------------------------------------");
                try {
					JSONArray jsonArray = new JSONArray(jsonResponse);
					// Every array element is applied in turn, so with several elements the last
					// one's values stay on the views. Each element whose getReward is "1" opens
					// its own dialog.
					for(int i=0; i<jsonArray.length(); i++){
						String country = jsonArray.getJSONObject(i).getString("country");
						String getReward = jsonArray.getJSONObject(i).getString("getReward");
						String population = jsonArray.getJSONObject(i).getString("population");
						String activePoint = jsonArray.getJSONObject(i).getString("activePoint");
						
						// No country yet: show selection child 0 on both flippers and hide the
						// three per-map data panels, which belong to the all-map view.
						if(country.equals("0")){
							mapFlipper.setDisplayedChild(0);
							contentFlipper.setDisplayedChild(0);
							findViewById(R.id.map1datall).setVisibility(View.GONE);
							findViewById(R.id.map2datall).setVisibility(View.GONE);
							findViewById(R.id.map3datall).setVisibility(View.GONE);
						}else{
							// For example, country "2" gives countryInt 2 and map child 2, the
							// same child map2Bt shows in onClick. Values other than 1 to 3 skip
							// the switch and leave the icon and texts unchanged.
							countryInt = Integer.parseInt(country);
							mapFlipper.setDisplayedChild(countryInt);
							switch(countryInt){
							case 1:
								findViewById(R.id.countryiconimg).setVisibility(View.VISIBLE);
								((ImageView) findViewById(R.id.countryiconimg)).setImageResource(R.drawable.country_snow);
								countryText.setText("雪之大陸 普利札");
								introduceText2.setText("位於極北地帶，大部分地區為終年嚴寒的冰原地形。除了零星部落外，數個小國家位於較溫暖的大陸南端。西南方有狹長陸路與塔南多相連。");
								break;
							case 2:
								findViewById(R.id.countryiconimg).setVisibility(View.VISIBLE);
								((ImageView) findViewById(R.id.countryiconimg)).setImageResource(R.drawable.country_wind);
								countryText.setText("風之大陸 塔南多");
								introduceText2.setText("氣候宜人適合居住，農漁商業皆發達。幾個繁榮大國在此形成世界經濟樞紐。但整個東半部都被籠罩在迷霧中。東北方有狹長陸路與普利札相連。");
								break;
							case 3:
								findViewById(R.id.countryiconimg).setVisibility(View.VISIBLE);
								((ImageView) findViewById(R.id.countryiconimg)).setImageResource(R.drawable.country_fire);
								countryText.setText("火之大陸 芙拉姆");
								introduceText2.setText("因終年日曬缺乏水氣，普遍為沙漠地形。主要大國分布在沿岸氣候濕潤的地區，內陸的數條大河流沿岸有小國家發展。西南方地區受到迷霧的籠罩。");
								break;
							}
							// Content child 2 is the country data page, the same page backToDataBt
							// returns to.
							contentFlipper.setDisplayedChild(2);
							populationText.setText("玩家數："+population);
							activeText.setText("活躍度："+activePoint);
						}
						// Only the exact string "1" shows the reward dialog. Its OK button only
						// dismisses it.
						if(getReward.equals("1")){
							//pop up the reward dialog
							AlertDialog dialog = new AlertDialog.Builder(WorldActivity.this).create();
							dialog.setMessage("今日首次進入地圖\n貢獻活躍度3點");
							dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					}
                } catch (JSONException e) {
					e.printStackTrace();
				}
            }
        };
        // Handles the CountrySetter reply after the player confirms a country. countryInt comes
        // from the reply, but the icon and intro text are chosen from the local countrySelected.
        // countryText keeps the name set when the map button was tapped.
        countrySetHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                System.out.println("-----------------------------------------");
                String jsonResponse = msg.getData().getString("jsonOutput");
                System.out.println(jsonResponse);
                System.out.println("-----------------------------------------");
                try {
					JSONArray jsonArray = new JSONArray(jsonResponse);
					for(int i=0; i<jsonArray.length(); i++){
						countryInt = Integer.parseInt(jsonArray.getJSONObject(i).getString("country"));
						String getReward = jsonArray.getJSONObject(i).getString("getReward");
						String population = jsonArray.getJSONObject(i).getString("population");
						String activePoint = jsonArray.getJSONObject(i).getString("activePoint");
						
						if(getReward.equals("1")){
							//pop up the reward dialog
							AlertDialog dialog = new AlertDialog.Builder(WorldActivity.this).create();
							dialog.setMessage("今日首次進入地圖\n貢獻活躍值3點");
							dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
						
						contentFlipper.setDisplayedChild(2);
						populationText.setText("玩家數："+population);
						activeText.setText("活躍度："+activePoint);
						
						// The switch uses countrySelected rather than the returned country, so a
						// value of 4 or -1 leaves the icon and intro unchanged.
						switch(countrySelected){
						case 1:
							findViewById(R.id.countryiconimg).setVisibility(View.VISIBLE);
							((ImageView) findViewById(R.id.countryiconimg)).setImageResource(R.drawable.country_snow);
							introduceText2.setText("位於極北地帶，大部分地區為終年嚴寒的冰原地形。除了零星部落外，數個小國家位於較溫暖的大陸南端。西南方有狹長陸路與塔南多相連。");
							break;
						case 2:
							findViewById(R.id.countryiconimg).setVisibility(View.VISIBLE);
							((ImageView) findViewById(R.id.countryiconimg)).setImageResource(R.drawable.country_wind);
							introduceText2.setText("氣候宜人適合居住，農漁商業皆發達。幾個繁榮大國在此形成世界經濟樞紐。但整個東半部都被籠罩在迷霧中。東北方有狹長陸路與普利札相連。");
							break;
						case 3:
							findViewById(R.id.countryiconimg).setVisibility(View.VISIBLE);
							((ImageView) findViewById(R.id.countryiconimg)).setImageResource(R.drawable.country_fire);
							introduceText2.setText("因終年日曬缺乏水氣，普遍為沙漠地形。主要大國分布在沿岸氣候濕潤的地區，內陸的數條大河流沿岸有小國家發展。西南方地區受到迷霧的籠罩。");
							break;	
						}
						
					}
                } catch (JSONException e) {
					e.printStackTrace();
				}
            }
        };
        // Handles the AllMapGetter reply. It writes a three-line text into each map panel. If any
        // of the six keys is missing, a JSONException is caught and printed, and the panels keep
        // their earlier text.
        allMapHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                System.out.println("-----------------------------------------");
                String jsonResponse = msg.getData().getString("jsonOutput");
                System.out.println(jsonResponse);
                System.out.println("-----------------------------------------");
                try {
					JSONArray jsonArray = new JSONArray(jsonResponse);
					for(int i=0; i<jsonArray.length(); i++){
						String country1Pop = jsonArray.getJSONObject(i).getString("country1Pop");
						String country1Act = jsonArray.getJSONObject(i).getString("country1Act");
						String country2Pop = jsonArray.getJSONObject(i).getString("country2Pop");
						String country2Act = jsonArray.getJSONObject(i).getString("country2Act");
						String country3Pop = jsonArray.getJSONObject(i).getString("country3Pop");
						String country3Act = jsonArray.getJSONObject(i).getString("country3Act");
						map1DataText.setText("雪之大陸普利札\n玩家數："+country1Pop+"\n活躍度："+country1Act);
						map2DataText.setText("風之大陸塔南多\n玩家數："+country2Pop+"\n活躍度："+country2Act);
						map3DataText.setText("火之大陸芙拉姆\n玩家數："+country3Pop+"\n活躍度："+country3Act);
					}
                } catch (JSONException e) {
					e.printStackTrace();
				}
            }
        };
        
        // Column index 1 of row id=2 holds the player id. CountryGetter is started only when that
        // row exists.
        SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
        Cursor c = db.rawQuery("select * from OTHER_ATTRIBUTE_2 where id=2", null);
        if(c.getCount()!=0){
     		c.moveToFirst();
     		playerId = c.getInt(1);
     		System.out.println("already have id:"+playerId);
     		
     		new DecimalFormat("000000");
         	
     		//fetch the player's country from the server
     		new Thread(new CountryGetter(WorldActivity.this, countryGetHandler)).start();
     	}
        // The cursor and database are closed here because getStageProgress opens its own
        // connection later.
        c.close();
     	db.close();
     	
     	// Handles the DungeonStatusGetter reply. Status "9901" reveals the dungeon button and
     	// "9902" reveals the battle button for country "1", "2" or "3". Any other status or
     	// country reveals nothing, and each array element can reveal one more button.
     	dungeonStatusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                System.out.println("-----------------------------------------");
                String jsonResponse = msg.getData().getString("jsonOutput");
                System.out.println(jsonResponse);
                System.out.println("-----------------------------------------");
                try {
					JSONArray jsonArray = new JSONArray(jsonResponse);
					for(int i=0; i<jsonArray.length(); i++){
						String status = jsonArray.getJSONObject(i).getString("status");
						String country = jsonArray.getJSONObject(i).getString("country");
						System.out.println("status="+status+" country="+country);
						if(status.equals("9901")){
							if(country.equals("1")){
								findViewById(R.id.dungeonbt1).setVisibility(View.VISIBLE);
							}else if(country.equals("2")){
								findViewById(R.id.dungeonbt2).setVisibility(View.VISIBLE);
							}else if(country.equals("3")){
								findViewById(R.id.dungeonbt3).setVisibility(View.VISIBLE);
							}
						}else if(status.equals("9902")){
							if(country.equals("1")){
								findViewById(R.id.battlebt1).setVisibility(View.VISIBLE);
							}else if(country.equals("2")){
								findViewById(R.id.battlebt2).setVisibility(View.VISIBLE);
							}else if(country.equals("3")){
								findViewById(R.id.battlebt3).setVisibility(View.VISIBLE);
							}
						}
					}
                } catch (JSONException e) {
					e.printStackTrace();
				}
            }
        };
     	
        // The dungeon status is requested only when map 6003's stored completion is above 30. For
        // example, 30.0 skips the request and 30.5 starts it, and a map with no row reads 0.0 and
        // also skips. The Handler is built before this point because the Runnable receives the
        // Handler reference when it is constructed.
        if(getStageProgress(6003)>30){
        	new Thread(new DungeonStatusGetter(dungeonStatusHandler)).start();
        }
	}
	
	/**
	 * 获取相应地图的完成度
	 */
	public double getStageProgress(int mapId){
		// Opens and closes its own connection on each call. The int id is concatenated straight
		// into the SQL, and only the first matching row's complete value is read.
		SQLiteDatabase db1 = DbUtil.getDb("idlebrave", this);
		Cursor c = db1.rawQuery("select complete from MAP_STATUS where mapid="+mapId, null);
		double result = 0.0;
		if(c.getCount()!=0){
			c.moveToFirst();
			result = c.getDouble(0);
			System.out.println(mapId+":"+result);
		}
		
		c.close();
		db1.close();
		
		return result;
	}
	
	@Override
	public void onClick(View v) {
		// Map buttons 1 to 3 each preview one country. They show that country's map child and
		// content child 1, set the icon, name and intro, record countrySelected, and enable the
		// confirm button.
		if(v.getId() == R.id.map1bt){
			mapFlipper.setDisplayedChild(1);
			contentFlipper.setDisplayedChild(1);
			findViewById(R.id.countryiconimg).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.countryiconimg)).setImageResource(R.drawable.country_snow);
			countryText.setText("雪之大陸 普利札");
			introduceText1.setText("位於極北地帶, 大部分地區為終年嚴寒的冰原地形。除了零星部落外, 數個小國家位於較溫暖的大陸南端。西南方有狹長陸路與塔南多相連。");
			countrySelected = 1;
			confirmBt.setText("確認選擇");
			confirmBt.setEnabled(true);
			confirmBt.setBackgroundResource(R.drawable.imgbuttonstyle);
			
		}else if(v.getId() == R.id.map2bt){
			mapFlipper.setDisplayedChild(2);
			contentFlipper.setDisplayedChild(1);
			findViewById(R.id.countryiconimg).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.countryiconimg)).setImageResource(R.drawable.country_wind);
			countryText.setText("風之大陸 塔南多");
			introduceText1.setText("氣候宜人適合居住, 農漁商業皆發達。幾個繁榮大國在此形成世界經濟樞紐。但整個東半部都被籠罩在迷霧中。東北方有狹長陸路與普利札相連。");
			countrySelected = 2;
			confirmBt.setText("確認選擇");
			confirmBt.setEnabled(true);
			confirmBt.setBackgroundResource(R.drawable.imgbuttonstyle);
		}else if(v.getId() == R.id.map3bt){
			mapFlipper.setDisplayedChild(3);
			contentFlipper.setDisplayedChild(1);
			findViewById(R.id.countryiconimg).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.countryiconimg)).setImageResource(R.drawable.country_fire);
			countryText.setText("火之大陸 芙拉姆");
			introduceText1.setText("因終年日曬缺乏水氣, 普遍為沙漠地形。主要大國分布在沿岸氣候濕潤的地區, 內陸的數條大河流沿岸有小國家發展。西南方地區受到迷霧的影響。");
			countrySelected = 3;
			confirmBt.setText("確認選擇");
			confirmBt.setEnabled(true);
			confirmBt.setBackgroundResource(R.drawable.imgbuttonstyle);
		}else if(v.getId() == R.id.map4bt){
			// The fourth map can be previewed but not chosen. The confirm button is disabled and
			// given the pressed background, and countrySelected becomes 4.
			mapFlipper.setDisplayedChild(4);
			contentFlipper.setDisplayedChild(1);
			countryText.setText("????");
			introduceText1.setText("謎樣的大陸。長年以來被濃霧籠罩, 霧氣甚至擴散影響到其他大陸。海路與空路的探索皆無法進行。傳說中是龍族的故鄉。");
			confirmBt.setText("無法選取");
			confirmBt.setEnabled(false);
			confirmBt.setBackgroundResource(R.drawable.button_pressed);
			countrySelected = 4;
		}else if(v.getId() == R.id.confirmbt){
			if(countrySelected==4 && countrySelected == -1){
				//do nothing
			}else{
				// countryName stays empty when countrySelected is not 1 to 3, so the dialog title
				// then names no country.
				String countryName = "";
				switch(countrySelected){
				case 1: countryName = "雪之大陸 普利札";break;
				case 2: countryName = "風之大陸 塔南多";break;
				case 3: countryName = "火之大陸 芙拉姆";break;
				}
				
				//pop up the select dialog
				AlertDialog dialog = new AlertDialog.Builder(WorldActivity.this).create();
				dialog.setTitle("選擇"+countryName+"?");
				dialog.setMessage("確認後即無法變更");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//set country to the selected
						new Thread(new CountrySetter(WorldActivity.this, countrySetHandler)).start();
						
						dialog.dismiss();
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}else if(v.getId() == R.id.cancelbt){
			// Returns to the selection view and resets countrySelected to -1. The confirm button's
			// enabled state is left as it was.
			mapFlipper.setDisplayedChild(0);
			contentFlipper.setDisplayedChild(0);
			countryText.setText("");
			findViewById(R.id.countryiconimg).setVisibility(View.GONE);
			countrySelected = -1;
		}else if(v.getId() == R.id.allmapbt){
			// Switches to the all-map view by hiding the four map buttons and showing the data
			// texts and the back button. The texts are filled once allMapHandler receives the
			// reply.
			contentFlipper.setDisplayedChild(0);
			findViewById(R.id.map1bt).setVisibility(View.GONE);
			findViewById(R.id.map2bt).setVisibility(View.GONE);
			findViewById(R.id.map3bt).setVisibility(View.GONE);
			findViewById(R.id.map4bt).setVisibility(View.GONE);
			map1DataText.setVisibility(View.VISIBLE);
			map2DataText.setVisibility(View.VISIBLE);
			map3DataText.setVisibility(View.VISIBLE);
			backToDataBt.setVisibility(View.VISIBLE);
			
			new Thread(new AllMapGetter(this, allMapHandler)).start();
		}else if(v.getId() == R.id.statbt){
			// Each click inflates a new stat layout into the subView field. statHandler reads that
			// field when its reply arrives.
			subView = LayoutInflater.from(this).inflate(R.layout.layout_stat, null);
			AlertDialog dialog = new AlertDialog.Builder(WorldActivity.this).create();
			UIUtil.setViewSize_Linear(this, subView.findViewById(R.id.list1bt), 0.2, 0.07);
			UIUtil.setViewSize_Linear(this, subView.findViewById(R.id.list2bt), 0.2, 0.07);
			UIUtil.setViewSize_Linear(this, subView.findViewById(R.id.list3bt), 0.2, 0.07);
			UIUtil.setViewSize_Linear(this, subView.findViewById(R.id.list4bt), 0.2, 0.07);
			
			dialog.setView(subView);
			
			dialog.show();
			
			// The stats request uses the current countryInt, fixed when TrainingStatGetter is
			// constructed.
			try {
				Handler statHandler = new Handler() {
		            @Override
		            public void handleMessage(Message msg) {
		                super.handleMessage(msg);
		                System.out.println("-----------------------------------------");
		                String jsonResponse = msg.getData().getString("jsonOutput");
		                System.out.println(jsonResponse);
		                System.out.println("-----------------------------------------");
		                try {
							JSONArray jsonArray = new JSONArray(jsonResponse);
							// Each point starts at 0, so an empty array shows 000000 for all four.
							// With several elements, the last one's values are shown.
							int warriorPoint = 0;
							int hunterPoint = 0;
							int wizardPoint = 0;
							int priestPoint = 0;
							for(int i=0; i<jsonArray.length(); i++){
								warriorPoint = Integer.parseInt(jsonArray.getJSONObject(i).getString("warrior_point"));
								hunterPoint = Integer.parseInt(jsonArray.getJSONObject(i).getString("hunter_point"));
								wizardPoint = Integer.parseInt(jsonArray.getJSONObject(i).getString("wizard_point"));
								priestPoint = Integer.parseInt(jsonArray.getJSONObject(i).getString("priest_point"));
							}
							
							// The pattern pads each count to at least six digits: 42 becomes
							// "000042", and 1234567 stays "1234567".
							DecimalFormat decimalFormat01 = new DecimalFormat("000000");
							
							((TextView)subView.findViewById(R.id.stat01text)).setText(decimalFormat01.format(warriorPoint));
							((TextView)subView.findViewById(R.id.stat02text)).setText(decimalFormat01.format(hunterPoint));
							((TextView)subView.findViewById(R.id.stat03text)).setText(decimalFormat01.format(wizardPoint));
							((TextView)subView.findViewById(R.id.stat04text)).setText(decimalFormat01.format(priestPoint));
							
		                } catch (JSONException e) {
							e.printStackTrace();
						}
		            }
		        };
		        TrainingStatGetter trainingGetter = new TrainingStatGetter(countryInt, statHandler);
			    new Thread(trainingGetter).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Each list button opens SoldierListActivity with countryInt and a job id from 1 to 4.
			// Request code 1 lets onActivityResult close this screen in turn.
			final Button list1Bt = (Button) subView.findViewById(R.id.list1bt);
			final Button list2Bt = (Button) subView.findViewById(R.id.list2bt);
			final Button list3Bt = (Button) subView.findViewById(R.id.list3bt);
			final Button list4Bt = (Button) subView.findViewById(R.id.list4bt);
			
			// The killed-soldier row opens KilledSoldierListActivity with job id -1, which selects
			// all fallen soldiers.
			subView.findViewById(R.id.killedll).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(WorldActivity.this, KilledSoldierListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("countryId", countryInt);
					bundle.putInt("jobId", -1);//所有陣亡戰士
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			});
			
			list1Bt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(WorldActivity.this, SoldierListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("countryId", countryInt);
					bundle.putInt("jobId", 1);//戰士
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			});
			list2Bt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(WorldActivity.this, SoldierListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("countryId", countryInt);
					bundle.putInt("jobId", 2);//獵人
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			});
			list3Bt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(WorldActivity.this, SoldierListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("countryId", countryInt);
					bundle.putInt("jobId", 3);//巫師
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			});
			list4Bt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(WorldActivity.this, SoldierListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("countryId", countryInt);
					bundle.putInt("jobId", 4);//牧師
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			});
		}else if(v.getId() == R.id.backtodatabt){
			// Returns to the country data page. The map buttons hidden by allmapbt stay hidden,
			// and the data texts stay visible.
			contentFlipper.setDisplayedChild(2);
		}else if(v.getId() == R.id.dungeonbt1 || v.getId() == R.id.dungeonbt2 || v.getId() == R.id.dungeonbt3){
			// All three dungeon buttons open the same DungeonActivity, and all three battle
			// buttons open the same BossActivity, whichever country they sit on.
			Intent intent = new Intent(WorldActivity.this, DungeonActivity.class);
			startActivityForResult(intent, 1);
		}else if(v.getId() == R.id.battlebt1 || v.getId() == R.id.battlebt2 || v.getId() == R.id.battlebt3){
			Intent intent = new Intent(WorldActivity.this, BossActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	// 处理Activity返回数据
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("requestCode=" + requestCode);
		System.out.println("resultCode=" + (resultCode == Activity.RESULT_OK));
		
		//如果子Activity返回RESULT_OK，则将结果传回并关闭本Activity
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * POSTs playerId to the server's country lookup page, picking the path prefix from
	 * CommonUtil.debugMode. The whole response body goes to the Handler as one string. If any
	 * exception occurs, it is printed and no message is sent, so countryGetHandler never runs.
	 */
	class CountryGetter implements Runnable {
		Handler handler;

		public CountryGetter(WorldActivity worldActivity, Handler handler) {
			this.handler = handler;
		}

		public void run() {
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post;
				
				if(CommonUtil.debugMode){
					post = new HttpPost("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/getcountrybyid.jsp");
				}else{
					post = new HttpPost("http://"+CommonUtil.SERVERIP+"/idlebrave_web/getcountrybyid.jsp");
				}
				
				List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
				// playerId is read from the outer activity at the moment run executes.
				postParams.add(new BasicNameValuePair("playerId", String.valueOf(playerId)));
				// The form fields are URL-encoded as UTF-8 in the POST body.
				post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
				HttpResponse httpResponse = client.execute(post);
				
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				
				// sendMessage queues the Bundle to the Handler's thread, the main thread here, so
				// views are updated there and not on this worker.
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("jsonOutput", strResult);
                msg.setData(data);
                handler.sendMessage(msg);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
	}
	
	/**
	 * POSTs playerId and countrySelected to the server's country-setting page. Both values are
	 * read when run executes, so the value sent is whatever is selected at that moment. On failure
	 * the exception is printed and countrySetHandler is not called.
	 */
	class CountrySetter implements Runnable {
		Handler handler;

		public CountrySetter(WorldActivity worldActivity, Handler handler) {
			this.handler = handler;
		}

		public void run() {
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post;
				
				if(CommonUtil.debugMode){
					post = new HttpPost("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/setcountrybyid.jsp");
				}else{
					post = new HttpPost("http://"+CommonUtil.SERVERIP+"/idlebrave_web/setcountrybyid.jsp");
				}
				
				List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
				postParams.add(new BasicNameValuePair("playerId", String.valueOf(playerId)));
				postParams.add(new BasicNameValuePair("countryId", String.valueOf(countrySelected)));
				post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
				HttpResponse httpResponse = client.execute(post);
				
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("jsonOutput", strResult);
                msg.setData(data);
                handler.sendMessage(msg);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
	}
	
	/**
	 * POSTs playerId to the page that returns data for all countries. The reply is passed to
	 * allMapHandler unparsed, and on failure nothing is sent.
	 */
	class AllMapGetter implements Runnable {
		Handler handler;

		public AllMapGetter(WorldActivity worldActivity, Handler handler) {
			this.handler = handler;
		}

		public void run() {
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post;
				
				if(CommonUtil.debugMode){
					post = new HttpPost("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/getallcountrydata.jsp");
				}else{
					post = new HttpPost("http://"+CommonUtil.SERVERIP+"/idlebrave_web/getallcountrydata.jsp");
				}
				
				List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
				postParams.add(new BasicNameValuePair("playerId", String.valueOf(playerId)));
				post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
				HttpResponse httpResponse = client.execute(post);
				
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("jsonOutput", strResult);
                msg.setData(data);
                handler.sendMessage(msg);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
	}
	
	/**
	 * Unlike the other Runnables, this one takes its country in the constructor, so later changes
	 * to countryInt do not affect a request already created. It sends the country as a GET query
	 * parameter.
	 */
	class TrainingStatGetter implements Runnable {
		Handler handler;
		int country;
		int job;

		public TrainingStatGetter(int country, Handler handler) {
			this.handler = handler;
			this.country = country;
		}

		public void run() {
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
				// Only the connection setup is limited to 5000 ms. This is the one Runnable here
				// that sets a timeout, and a failure is printed without messaging statHandler.
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				
				HttpClient client = new DefaultHttpClient(httpParams);
				HttpGet get;
				
				if(CommonUtil.debugMode){
					get = new HttpGet("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/gettrainingstat.jsp?country="+country);
				}else{
					get = new HttpGet("http://"+CommonUtil.SERVERIP+"/idlebrave_web/gettrainingstat.jsp?country="+country);
				}
				
				HttpResponse httpResponse = client.execute(get);
				
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("jsonOutput", strResult);
                msg.setData(data);
                handler.sendMessage(msg);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
	}

}
