/*
 * Draws the town map screen and decides which place buttons show, lays them out in code, and
 * routes each tap to another screen or to a ruin expedition. onCreate reads the SHOP_STATUS table
 * once into shopStatusArr, which onCreate, the three Handlers and onClick all use as the record of
 * which places are open. Up to three background Runnables fetch JSON over HTTP and post it to
 * Handlers created on the main thread, which then reveal hint images. Screens started with request
 * code 1 that return RESULT_OK make this activity finish too. The ruin paths write expedition
 * state to OTHER_ATTRIBUTE_2, may use up one item, and finish with RESULT_OK.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is the one click listener for every map button, and onClick picks the action by
 * view id.
 */
public class MapActivity extends Activity implements View.OnClickListener {

	/**
	 * Holds at most one press-sound player: onClick releases the old one before making a new one,
	 * and onDestroy releases the last.
	 */
	MediaPlayer buttonMp;

	boolean wentBar = false;
	/**
	 * Loaded from CommonUtil.sndOnOff at the end of onCreate; onClick only plays the press sound
	 * while this is true.
	 */
	boolean sndOn = true;

	/**
	 * Holds column 1 of each SHOP_STATUS row in id order, where 1 means the place is open. Indices
	 * 0–5, 7, 8, 12, 14, 16, 17 and 19 are read in this class, so the table needs at least 20
	 * rows.
	 */
	int[] shopStatusArr;

	/**
	 * Kept as a field, unlike the other two handlers, which stay local to onCreate.
	 */
	Handler dungeonStatusHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below, or those calls find no views.
		setContentView(R.layout.activity_map);

		Button adventurebt = (Button) findViewById(R.id.adventurebt);
		Button itembt = (Button) findViewById(R.id.itemshopbt);
		Button equipbt = (Button) findViewById(R.id.weaponshopbt);
		Button barbt = (Button) findViewById(R.id.barbt);
		Button labbt = (Button) findViewById(R.id.labbt);
		Button bulletinbt = (Button) findViewById(R.id.bulletinbt);
		Button trainingbt = (Button) findViewById(R.id.trainingbt);
		Button antiquebt = (Button) findViewById(R.id.antiquebt);
		Button palacebt = (Button) findViewById(R.id.palacebt);
		Button ruinbt = (Button) findViewById(R.id.ruinbt);
		Button ruin1bt = (Button) findViewById(R.id.ruin1bt);
		Button ruin2bt = (Button) findViewById(R.id.ruin2bt);
		Button crossmissionbt = (Button) findViewById(R.id.crossmissionbt);
		Button worldbt = (Button) findViewById(R.id.worldbt);

		itembt.setOnClickListener(this);
		equipbt.setOnClickListener(this);
		adventurebt.setOnClickListener(this);
		barbt.setOnClickListener(this);
		labbt.setOnClickListener(this);
		bulletinbt.setOnClickListener(this);
		trainingbt.setOnClickListener(this);
		antiquebt.setOnClickListener(this);
		ruinbt.setOnClickListener(this);
		ruin1bt.setOnClickListener(this);
		ruin2bt.setOnClickListener(this);
		crossmissionbt.setOnClickListener(this);
		palacebt.setOnClickListener(this);
		worldbt.setOnClickListener(this);

		// Outside debug mode, every button except adventure and the two ruin sub-buttons starts
		// hidden, and the SHOP_STATUS checks below show only the open ones; in debug mode they
		// keep their layout visibility.
		if (!CommonUtil.debugMode) {
			itembt.setVisibility(View.INVISIBLE);
			equipbt.setVisibility(View.INVISIBLE);
			barbt.setVisibility(View.INVISIBLE);
			labbt.setVisibility(View.INVISIBLE);
			bulletinbt.setVisibility(View.INVISIBLE);
			trainingbt.setVisibility(View.INVISIBLE);
			antiquebt.setVisibility(View.INVISIBLE);
			ruinbt.setVisibility(View.INVISIBLE);
			crossmissionbt.setVisibility(View.INVISIBLE);
			palacebt.setVisibility(View.INVISIBLE);
			worldbt.setVisibility(View.INVISIBLE);
		}

		// Placement is done in code with fractional values. background_map gets 0, 0, 1, 1 on the
		// same scale, subruinll passes -1 as its last value, and the two ruin sub-buttons inside
		// it only get a size through setViewSize_Linear.
		UIUtil.setViewBounds(this, R.id.trainingbt, 0.60, 0.35, 0.3, 0.06);
		UIUtil.setViewBounds(this, R.id.itemshopbt, 0.65, 0.45, 0.3, 0.06);
		UIUtil.setViewBounds(this, R.id.adventurebt, 0.35, 0.85, 0.3, 0.06);
		UIUtil.setViewBounds(this, R.id.weaponshopbt, 0.10, 0.52, 0.3, 0.06);
		UIUtil.setViewBounds(this, R.id.barbt, 0.60, 0.70, 0.3, 0.06);
		UIUtil.setViewBounds(this, R.id.newmsgimg, 0.65, 0.72, 0.3, 0.10);
		UIUtil.setViewBounds(this, R.id.labbt, 0.35, 0.25, 0.3, 0.06);
		UIUtil.setViewBounds(this, R.id.bulletinbt, 0.25, 0.45, 0.3, 0.06);
		UIUtil.setViewBounds(this, R.id.antiquebt, 0.02, 0.80, 0.30, 0.06);
		UIUtil.setViewBounds(this, R.id.palacebt, 0.20, 0.33, 0.3, 0.06);
		UIUtil.setViewBounds(this, R.id.ruinbt, 0.02, 0.15, 0.3, 0.06);
		UIUtil.setViewBounds(this, R.id.subruinll, 0.28, 0.17, 0.31, -1);
		UIUtil.setViewSize_Linear(this, R.id.ruin1bt, 0.30, 0.06);
		UIUtil.setViewSize_Linear(this, R.id.ruin2bt, 0.30, 0.06);
		UIUtil.setViewBounds(this, R.id.crossmissionbt, 0.25, 0.03, 0.50, 0.08);
		UIUtil.setViewBounds(this, R.id.progimg, 0.50, 0.06, 0.30, 0.10);
		UIUtil.setViewBounds(this, R.id.dungeonhintimg, 0.67, 0.18, 0.30, 0.10);

		UIUtil.setViewBounds(this, R.id.background_map, 0.0, 0.0, 1.0, 1.0);

		UIUtil.setViewBounds(this, R.id.worldbt, 0.82, 0.10, 0.30, 0.12);

		// Created up front so the first onClick has a player to release.
		buttonMp = MediaPlayer.create(this, R.raw.pressbt);

		// One connection serves both startup reads and is closed only after both cursors are
		// closed.
		final SQLiteDatabase db = DbUtil.getDb("idlebrave", MapActivity.this);
		Cursor cursor = db.rawQuery("select * from MAP_STATUS", null);

		// An empty MAP_STATUS table is taken as a first visit, so a one-off dialog explains that
		// places open as the game goes on and that the adventure option is the place to start.
		if (cursor.getCount() == 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage("地圖上的場所會隨著遊戲進度開放，初期直接選擇「探險」即可");

			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
		}
		cursor.close();

		// Rows come in id order so that a row's position is a fixed index. For example, with ids 1
		// to 20, shopStatusArr[3] holds the fourth row's column 1.
		cursor = db
				.rawQuery("select * from SHOP_STATUS order by id", null);
		if (cursor.getCount() != 0) {
			shopStatusArr = new int[cursor.getCount()];
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				shopStatusArr[i] = cursor.getInt(1);
				cursor.moveToNext();
			}
		}
		cursor.close();

		// These checks only ever show buttons, never hide them, so the buttons visible in debug
		// mode stay visible. Index mapping as used here: 0 item shop, 1 equipment shop, 2 lab, 3
		// bar, 4 bulletin, 5 training, 7 ruin, 8 antique shop, 12 cross mission, 16 palace, 17
		// world.
		if (shopStatusArr[0] == 1) {
			itembt.setVisibility(View.VISIBLE);
		}
		if (shopStatusArr[1] == 1) {
			equipbt.setVisibility(View.VISIBLE);
		}
		if (shopStatusArr[2] == 1) {
			labbt.setVisibility(View.VISIBLE);
		}
		if (shopStatusArr[3] == 1) {
			barbt.setVisibility(View.VISIBLE);
		}
		if (shopStatusArr[4] == 1) {
			bulletinbt.setVisibility(View.VISIBLE);
		}
		if (shopStatusArr[5] == 1) {
			trainingbt.setVisibility(View.VISIBLE);
		}
		if (shopStatusArr[7] == 1) {
			ruinbt.setVisibility(View.VISIBLE);
		}
		if (shopStatusArr[8] == 1) {
			antiquebt.setVisibility(View.VISIBLE);
		}
		if (shopStatusArr[12] == 1) {
			crossmissionbt.setVisibility(View.VISIBLE);
		}

		if (shopStatusArr[16] == 1) {
			palacebt.setVisibility(View.VISIBLE);
		}

		if (shopStatusArr[17] == 1) {
			worldbt.setVisibility(View.VISIBLE);
		}

		// The startup reads are done, so the connection closes before any network work starts;
		// each handler and click opens its own connection.
		db.close();

		// A Handler built with no arguments here is bound to the main thread's looper, so
		// handleMessage can touch views even though the data comes from a worker thread.
		Handler maxMsgIdHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				System.out.println("-----------------------------------------");
				String jsonOutput = msg.getData().getString("jsonOutput");
				System.out.println("-----------------------------------------");
				JSONArray jsonArr;
				try {
					jsonArr = new JSONArray(jsonOutput);

					// Holds one maxid per array element, but only the first element is compared
					// below.
					int[] inboxInfoList = new int[jsonArr.length()];

					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObj = jsonArr.getJSONObject(i);
						inboxInfoList[i] = jsonObj.getInt("maxid");
					}

					// Row 15 of OTHER_ATTRIBUTE holds the stored message id that the server's
					// value is compared against.
					SQLiteDatabase db = DbUtil.getDb("idlebrave",
							MapActivity.this);
					Cursor cursor = db
							.rawQuery(
									"select value from OTHER_ATTRIBUTE where id=15",
									null);

					if (cursor.getCount() != 0) {
						cursor.moveToFirst();

						System.out.println("msgid=" + inboxInfoList[0]);

						// The badge shows only when the server's id is greater than the stored one
						// and the bar is open. For example, 42 against a stored 40 shows it, and
						// 40 against 40 does not. If row 15 is missing, nothing happens.
						if (inboxInfoList[0] > cursor.getInt(0)&&shopStatusArr[3]==1) {
							findViewById(R.id.newmsgimg).setVisibility(
									View.VISIBLE);
						}
					}
					cursor.close();
					db.close();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};

		// Only the first array element is read. Both numbers come as strings and are parsed as
		// doubles, so the progress image shows while a mission is still unfinished: currcomplete 3
		// with completeneed 10 shows it, and 10 with 10 leaves it hidden.
		Handler crossMissionHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				System.out.println("-----------------------------------------");
				String jsonOutput = msg.getData().getString("jsonOutput");
				System.out.println(jsonOutput);
				System.out.println("-----------------------------------------");
				JSONArray jsonArr;
				try {
					jsonArr = new JSONArray(jsonOutput);

					// An empty array leaves the progress image as it is.
					if (jsonArr.length() != 0) {
						JSONObject jsonObj = jsonArr.getJSONObject(0);
						double completeNeed = Double.parseDouble(jsonObj
								.getString("completeneed"));

						double currComplete = Double.parseDouble(jsonObj
								.getString("currcomplete"));

						if (currComplete < completeNeed&&shopStatusArr[12]==1) {
							findViewById(R.id.progimg).setVisibility(
									View.VISIBLE);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};

		// Every entry is checked, and any one match shows the dungeon hint: status "9901" on its
		// own, or status "9902" with hasBoss "1". The country value is only logged, and this
		// handler never hides the image again.
		dungeonStatusHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				System.out.println("-----------------------------------------");
				String jsonOutput = msg.getData().getString("jsonOutput");
				System.out.println(jsonOutput);
				System.out.println("-----------------------------------------");
				JSONArray jsonArr;
				try {
					jsonArr = new JSONArray(jsonOutput);
					for (int i = 0; i < jsonArr.length(); i++) {
						String status = jsonArr.getJSONObject(i).getString(
								"status");
						String country = jsonArr.getJSONObject(i).getString(
								"country");

						String hasBoss = jsonArr.getJSONObject(i).getString(
								"hasBoss");
						System.out.println("status=" + status + " country="
								+ country + " hasBoss=" + hasBoss);
						if (status.equals("9901")) {
							findViewById(R.id.dungeonhintimg).setVisibility(
									View.VISIBLE);
						} else if (status.equals("9902")) {
							if (hasBoss.equals("1")) {
								findViewById(R.id.dungeonhintimg)
										.setVisibility(View.VISIBLE);
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};

		// Connectivity is checked once, at creation. With no active network, a short toast is
		// shown and none of the three fetches start.
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			// Each fetch runs only when its place is open (3 for messages, 12 for cross mission,
			// 19 for dungeon status), and each gets its own new thread so the main thread never
			// waits on HTTP.
			if (shopStatusArr[3] == 1) {
				MaxMsgIdGetter maxMsgIdGetter = new MaxMsgIdGetter(0, this,
						maxMsgIdHandler);
				(new Thread(maxMsgIdGetter)).start();
			}
			if (shopStatusArr[12] == 1) {
				// The account name is handed to CrossGetter, which URL-encodes it into the query
				// string.
				String user = CommonUtil.getAccount(this);
				CrossGetter crossMissionGetter = new CrossGetter(0, this,
						crossMissionHandler, user);
				(new Thread(crossMissionGetter)).start();
			}
			if(shopStatusArr[19]==1){
				DungeonStatusGetter dungeonStatusGetter = new DungeonStatusGetter(dungeonStatusHandler);
				(new Thread(dungeonStatusGetter)).start();
			}
		} else {
			Toast.makeText(this, "未連接網路", Toast.LENGTH_SHORT).show();
		}

		sndOn = CommonUtil.sndOnOff(this);
	}

	@Override
	public void onClick(View v) {

		// The previous player is released even when sound is off, so at most one native player is
		// held.
		if (buttonMp != null)
			buttonMp.release();
		if (sndOn) {
			buttonMp = MediaPlayer.create(this, R.raw.pressbt);
			buttonMp.start();
		}

		// The item and equipment shops start without a request code, so their results never reach
		// onActivityResult. Every other screen uses request code 1, so its RESULT_OK closes this
		// map.
		if (v.getId() == R.id.itemshopbt) {
			Intent intent = new Intent(MapActivity.this, ItemShopActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.weaponshopbt) {
			Intent intent = new Intent(MapActivity.this,
					EquipShopActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.barbt) {

			// Opening the bar hides the new-message badge at once, which also changes what
			// onActivityResult sets later.
			findViewById(R.id.newmsgimg).setVisibility(View.GONE);

			wentBar = true;
			Intent intent = new Intent(MapActivity.this, BarActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.adventurebt) {
			Intent intent = new Intent(MapActivity.this,
					SelectStageActivity.class);
			startActivityForResult(intent, 1);
		} else if (v.getId() == R.id.bulletinbt) {
			Intent intent = new Intent(MapActivity.this,
					BulletinActivity.class);
			startActivityForResult(intent, 1);
		} else if (v.getId() == R.id.labbt) {
			Intent intent = new Intent(MapActivity.this, LabActivity.class);
			startActivityForResult(intent, 1);
		} else if (v.getId() == R.id.trainingbt) {
			Intent intent = new Intent(MapActivity.this,
					TrainingActivity.class);
			startActivityForResult(intent, 1);
		} else if (v.getId() == R.id.antiquebt) {
			Intent intent = new Intent(MapActivity.this,
					AntiqueShopActivity.class);
			startActivityForResult(intent, 1);
		} else if (v.getId() == R.id.ruinbt) {
			// When shopStatusArr[14] is 1, the ruin button only toggles the list that holds the
			// two ruin sub-buttons. Otherwise it acts like ruin1bt and writes 1 as the ruin value
			// in every branch.
			if(shopStatusArr[14]==1){
				if (findViewById(R.id.subruinll).getVisibility() == View.VISIBLE) {
					findViewById(R.id.subruinll).setVisibility(View.GONE);
				} else {
					findViewById(R.id.subruinll).setVisibility(View.VISIBLE);
				}
			}else{
				SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
				
				// Grouping by a single itemid gives at most one row: column 0 is 34 and column 1
				// is how many ITEM rows have that id. Three such rows give (34, 3), shown as "x3".
				Cursor cursor = db.rawQuery("select itemid,count(itemid) from ITEM where itemid=" + 34 + " group by itemid", null);
				
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();

					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle("使用工具組?");

					LayoutInflater inflater = LayoutInflater.from(this);
					final View view = inflater
							.inflate(R.layout.layout_toollist, null);
					// Runs at most once, because the query returns at most one row and the cursor
					// is never moved forward.
					for (int i = 0; i < cursor.getCount(); i++) {
						if (cursor.getInt(0) == 34) {
							view.findViewById(R.id.row1ll).setVisibility(
									View.VISIBLE);

							final AlertDialog alertDialog1 = alertDialog;

							// Using the tool sets OTHER_ATTRIBUTE_2 id 3 to the ruin value, id 5
							// to the current time in milliseconds, and id 4 to 34. The subquery's
							// limit 1 picks a single id, so only one item is used up even when
							// several are owned.
							view.findViewById(R.id.row1ll).setOnClickListener(
									new View.OnClickListener() {

										@Override
										public void onClick(View arg0) {
											SQLiteDatabase db = DbUtil.getDb(
													"idlebrave",
													MapActivity.this);
											
											db.execSQL("update OTHER_ATTRIBUTE_2 set value=1 where id=3");
											db.execSQL("update OTHER_ATTRIBUTE_2 set value=" + System.currentTimeMillis() + " where id=5");
											db.execSQL("delete from ITEM where id=(select id from ITEM where itemid=" + 34 + " limit 1)");
											db.execSQL("update OTHER_ATTRIBUTE_2 set value="+34+" where id=4");
											db.close();
											alertDialog1.dismiss();

											setResult(RESULT_OK);

											finish();
										}
									});

							((TextView) view.findViewById(R.id.count1text))
									.setText("x" + cursor.getInt(1));

							UIUtil.setViewSize_Linear(this, view,
									R.id.tool1img, 0.16, 0.09);
						}
					}

					alertDialog.setView(view);

					// Declining still starts the expedition, with the same id 3 and id 5 writes,
					// but no item is removed and id 4 is left as it was.
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							"不使用", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									SQLiteDatabase db = DbUtil.getDb(
											"idlebrave", MapActivity.this);
									

									db.execSQL("update OTHER_ATTRIBUTE_2 set value=1 where id=3");
									db.execSQL("update OTHER_ATTRIBUTE_2 set value=" + System.currentTimeMillis() + " where id=5");
									db.close();
									setResult(RESULT_OK);

									finish();
									dialog.dismiss();
								}
							});

					alertDialog.show();
				} else {
					// With no tool owned, no dialog appears: the expedition state is written with
					// the outer connection and the activity finishes straight away.
					db.execSQL("update OTHER_ATTRIBUTE_2 set value=1 where id=3");
					db.execSQL("update OTHER_ATTRIBUTE_2 set value=" + System.currentTimeMillis() + " where id=5");
					setResult(RESULT_OK);

					finish();
				}
				// show() does not wait for the user, so the cursor and connection close here while
				// the dialog is still open; that is why each dialog callback opens its own
				// connection.
				cursor.close();
				db.close();
			}
		} else if (v.getId() == R.id.ruin1bt) {
			SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
			
			Cursor cursor = db.rawQuery("select itemid,count(itemid) from ITEM where itemid=" + 34 + " group by itemid", null);
			
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();

				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("使用工具組?");

				LayoutInflater inflater = LayoutInflater.from(this);
				final View view = inflater
						.inflate(R.layout.layout_toollist, null);
				for (int i = 0; i < cursor.getCount(); i++) {
					if (cursor.getInt(0) == 34) {
						view.findViewById(R.id.row1ll).setVisibility(
								View.VISIBLE);

						final AlertDialog alertDialog1 = alertDialog;

						view.findViewById(R.id.row1ll).setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {
										SQLiteDatabase db = DbUtil.getDb(
												"idlebrave",
												MapActivity.this);
										
										db.execSQL("update OTHER_ATTRIBUTE_2 set value=1 where id=3");
										db.execSQL("update OTHER_ATTRIBUTE_2 set value=" + System.currentTimeMillis() + " where id=5");
										db.execSQL("delete from ITEM where id=(select id from ITEM where itemid=" + 34 + " limit 1)");
										db.execSQL("update OTHER_ATTRIBUTE_2 set value="+34+" where id=4");
										db.close();
										setResult(RESULT_OK);

										finish();
										alertDialog1.dismiss();
									}
								});

						UIUtil.setViewSize_Linear(this, view, R.id.tool1img,
								0.16, 0.09);

						((TextView) view.findViewById(R.id.count1text))
								.setText("x" + cursor.getInt(1));

					}
				}

				alertDialog.setView(view);

				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						"不使用", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SQLiteDatabase db = DbUtil.getDb("idlebrave",
										MapActivity.this);
								
								db.execSQL("update OTHER_ATTRIBUTE_2 set value=1 where id=3");
								db.execSQL("update OTHER_ATTRIBUTE_2 set value=" + System.currentTimeMillis() + " where id=5");
								db.close();
								setResult(RESULT_OK);

								finish();

								dialog.dismiss();
							}
						});

				alertDialog.show();
			} else {
				db.execSQL("update OTHER_ATTRIBUTE_2 set value=1 where id=3");
				db.execSQL("update OTHER_ATTRIBUTE_2 set value=" + System.currentTimeMillis() + " where id=5");
				setResult(RESULT_OK);

				finish();
			}
			cursor.close();
			db.close();
		} else if (v.getId() == R.id.ruin2bt) {
			SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
			
			Cursor cursor = db.rawQuery("select itemid,count(itemid) from ITEM where itemid=" + 34 + " group by itemid", null);
			
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();

				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("使用工具組?");

				LayoutInflater inflater = LayoutInflater.from(this);
				final View view = inflater
						.inflate(R.layout.layout_toollist, null);
				for (int i = 0; i < cursor.getCount(); i++) {
					if (cursor.getInt(0) == 34) {
						view.findViewById(R.id.row1ll).setVisibility(
								View.VISIBLE);

						final AlertDialog alertDialog1 = alertDialog;

						view.findViewById(R.id.row1ll).setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {
										SQLiteDatabase db = DbUtil.getDb(
												"idlebrave",
												MapActivity.this);
										
										db.execSQL("update OTHER_ATTRIBUTE_2 set value=2 where id=3");
										db.execSQL("update OTHER_ATTRIBUTE_2 set value=" + System.currentTimeMillis() + " where id=5");
										db.execSQL("delete from ITEM where id=(select id from ITEM where itemid=" + 34 + " limit 1)");
										db.execSQL("update OTHER_ATTRIBUTE_2 set value="+34+" where id=4");
										db.close();
										setResult(RESULT_OK);

										finish();
										alertDialog1.dismiss();
									}
								});

						UIUtil.setViewSize_Linear(this, view,
								R.id.tool1img, 0.16, 0.09);

						((TextView) view.findViewById(R.id.count1text))
								.setText("x" + cursor.getInt(1));

					}
				}

				alertDialog.setView(view);

				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						"不使用", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SQLiteDatabase db = DbUtil.getDb(
										"idlebrave", MapActivity.this);
								
								db.execSQL("update OTHER_ATTRIBUTE_2 set value=2 where id=3");
								db.execSQL("update OTHER_ATTRIBUTE_2 set value=" + System.currentTimeMillis() + " where id=5");
								db.close();
								setResult(RESULT_OK);

								finish();

								dialog.dismiss();
							}
						});

				alertDialog.show();
			} else {
				db.execSQL("update OTHER_ATTRIBUTE_2 set value=2 where id=3");
				db.execSQL("update OTHER_ATTRIBUTE_2 set value=" + System.currentTimeMillis() + " where id=5");
				setResult(RESULT_OK);

				finish();
			}
			cursor.close();
			db.close();
		} else if (v.getId() == R.id.crossmissionbt) {
			Intent intent = new Intent(MapActivity.this,
					CrossMissionActivity.class);
			startActivityForResult(intent, 1);
		} else if (v.getId() == R.id.palacebt) {
			Intent intent = new Intent(MapActivity.this,
					PalaceActivity.class);
			startActivityForResult(intent, 1);
		}else if(v.getId() == R.id.worldbt){
			Intent intent = new Intent(MapActivity.this,
					WorldActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onDestroy() {
		// Setting the field to null after release means a later check here skips the player.
		if (buttonMp != null) {
			buttonMp.release();
			buttonMp = null;
		}
		super.onDestroy();
	}

	/**
	 * Only a RESULT_OK reply to request code 1 is handled, and this map then always finishes. It
	 * passes RESULT_OK to its own caller when the new-message badge is not showing, or when the
	 * launching intent carried fromRecord set to true. Otherwise no result is set here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		System.out.println("requestCode=" + requestCode);
		System.out.println("resultCode=" + (resultCode == RESULT_OK));
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (findViewById(R.id.newmsgimg).getVisibility() != View.VISIBLE)
				setResult(RESULT_OK);
			Bundle bundle = this.getIntent().getExtras();

			if (bundle != null) {
				boolean fromRecord = bundle.getBoolean("fromRecord");
				if (fromRecord)
					setResult(RESULT_OK);
			}

			finish();
		}
	}

	/**
	 * Returns the complete value of the first MAP_STATUS row whose mapid matches, or 0 when there
	 * is none. It opens and closes its own connection.
	 */
	public double getStageProgress(int stageid) {
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);

		Cursor cursor = db
				.rawQuery(
						"select complete from MAP_STATUS where mapid=" + stageid,
						null);

		double complete = 0;
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();

			complete = cursor.getDouble(0);
			System.out.println(stageid + ":" + complete);
		}
		cursor.close();
		db.close();

		return complete;
	}

	// 紀錄表頭新訊息用
	class MaxMsgIdGetter implements Runnable {
		/**
		 * Gets the newest message id from the server and passes the raw response body to this
		 * handler under the key "jsonOutput".
		 */
		Handler handler;

		public MaxMsgIdGetter(int type, GameMainActivity activity,
				Handler handler) {
			this.handler = handler;
		}

		public MaxMsgIdGetter(int type, MapActivity activity, Handler handler) {
			this.handler = handler;
		}

		/**
		 * Unlike the other two fetchers, this one always uses the /idlebrave_web path, whatever
		 * debugMode is.
		 */
		@Override
		public void run() {

			try {
				HttpParams httpParameters = new BasicHttpParams();

				// Set the timeout in milliseconds until a connection is
				// established.
				int timeoutConnection = 5000;

				// Only the connection timeout is set, so a server that never answers within 5000
				// ms ends in the catch below.
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);

				HttpClient httpClient = new DefaultHttpClient(httpParameters);

				HttpResponse httpRsp = httpClient.execute(new HttpGet(
						"http://" + CommonUtil.SERVERIP
								+ "/idlebrave_web/getmaxmsgid.jsp"));
				HttpEntity entity = httpRsp.getEntity();
				String jsonOutput = EntityUtils.toString(entity);

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("jsonOutput", jsonOutput);
				msg.setData(bundle);
				// sendMessage queues the message on the handler's looper, so parsing and view
				// changes happen on the main thread, not on this worker.
				this.handler.sendMessage(msg);

			} catch (Exception e) {
				// On any failure, nothing is sent and the exception is only printed, so the badge
				// just stays hidden.
				System.out.println(e.toString());
			}
		}
	}

	/**
	 * Gets the player's cross-mission progress for one user and passes the response body to
	 * crossMissionHandler under "jsonOutput".
	 */
	class CrossGetter implements Runnable {

		Handler handler;
		String user;

		/**
		 * Only the handler and user are kept; type and activity are not stored.
		 */
		public CrossGetter(int type, MapActivity activity, Handler handler,
				String user) {
			this.handler = handler;
			this.user = user;
		}

		@Override
		public void run() {

			try {
				HttpParams httpParameters = new BasicHttpParams();

				// Set the timeout in milliseconds until a connection is
				// established.
				int timeoutConnection = 5000;

				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);

				HttpClient httpClient = new DefaultHttpClient(httpParameters);

				// Debug mode calls the same page under the "/_idlebrave_web" path instead of
				// "/idlebrave_web". The user value is URL-encoded before it is appended to the
				// query string.
				String encodedUser = URLEncoder.encode(user, "UTF-8");
				HttpResponse httpRsp = CommonUtil.debugMode ? httpClient.execute(new HttpGet(
						"http://" + CommonUtil.SERVERIP
								+ "/_idlebrave_web/getcrossmission.jsp?user="
								+ encodedUser)) : httpClient.execute(new HttpGet(
						"http://" + CommonUtil.SERVERIP
								+ "/idlebrave_web/getcrossmission.jsp?user="
								+ encodedUser)) ;

				HttpEntity entity = httpRsp.getEntity();
				String jsonOutput = EntityUtils.toString(entity);

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("jsonOutput", jsonOutput);
				msg.setData(bundle);
				// Delivered on the main thread, where crossMissionHandler decides whether to show
				// the progress image.
				this.handler.sendMessage(msg);

			} catch (Exception e) {
				// A failed request sends nothing, so the progress image stays hidden.
				System.out.println(e.toString());
			}
		}
	}
	
	/**
	 * Gets the dungeon status list with no query parameters and passes it to dungeonStatusHandler.
	 */
	class DungeonStatusGetter implements Runnable {

		Handler handler;
		int job, country;

		public DungeonStatusGetter(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {

			try {
				HttpParams httpParameters = new BasicHttpParams();

				// Set the timeout in milliseconds until a connection is
				// established.
				int timeoutConnection = 5000;

				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);

				HttpClient httpClient = new DefaultHttpClient(httpParameters);

				// Same debug path switch as CrossGetter: debug mode uses /_idlebrave_web and
				// normal mode uses /idlebrave_web.
				HttpResponse httpRsp = CommonUtil.debugMode ? httpClient.execute(new HttpGet(
						"http://" + CommonUtil.SERVERIP
								+ "/_idlebrave_web/getdungeonstatus.jsp")) : httpClient.execute(new HttpGet(
						"http://" + CommonUtil.SERVERIP
								+ "/idlebrave_web/getdungeonstatus.jsp")) ;
				HttpEntity entity = httpRsp.getEntity();
				String jsonOutput = EntityUtils.toString(entity);

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("jsonOutput", jsonOutput);
				msg.setData(bundle);
				// The raw body goes to the handler without checking; parsing and any JSONException
				// are handled on the main thread.
				this.handler.sendMessage(msg);

			} catch (Exception e) {
				// With no network reply, the dungeon hint image simply stays hidden.
				System.out.println(e.toString());
			}
		}
	}
}
