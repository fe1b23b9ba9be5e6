/*
 * Shows the player's own profile from the local ATTRIBUTE table. When a network is available, it
 * then fetches, on worker threads, the profile stored on the server and the help records where
 * this user is the helper. Each fetch passes its raw JSON under jsonOutput to a Handler built in
 * onCreate, which parses it on the UI thread and fills the previous-data block or the record list,
 * or shows the no-data text for an empty array. Failed fetches arrive as "[]", so they look like
 * no data. The send button posts the local profile and finishes the activity once a response
 * arrives.
 */
package org.solvotro.idlebrave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDataActivity extends Activity implements OnClickListener {
	/**
	 * The prev* views show the profile stored on the server, and the others show the local one.
	 */
	TextView titleNameText, userText, lvJobText, prevTitleNameText, prevUserText, prevLvJobText;
	/**
	 * Filled from ATTRIBUTE in onCreate and read later by MyDataSender on its own thread. They
	 * stay null if ATTRIBUTE has no rows.
	 */
	String chara, user, level, avatar, title ;
	int job;
	Button sendBt;
	String chJob = "";
	Handler handler, recordHandler;
	MyDataGetter dataGetter;
	HelpRecordGetter helpRecordGetter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, because requestWindowFeature
		// throws once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mydata);

		titleNameText = (TextView) findViewById(R.id.titlenametext);
		lvJobText = (TextView) findViewById(R.id.lvjobtext);
		userText = (TextView) findViewById(R.id.usertext);
		prevTitleNameText = (TextView) findViewById(R.id.prevtitlenametext);
		prevLvJobText = (TextView) findViewById(R.id.prevlvjobtext);
		prevUserText = (TextView) findViewById(R.id.prevusertext);
		
		sendBt = (Button) this.findViewById(R.id.sendbt);
		sendBt.setOnClickListener(this);
		UIUtil.setViewSize_Linear(this, R.id.sendbt, 0.3, 0.07);
		
		// Both start hidden. The handlers reveal prevdatall or nodatatext once a response arrives.
		this.findViewById(R.id.nodatatext).setVisibility(View.GONE);
		this.findViewById(R.id.prevdatall).setVisibility(View.GONE);
		
		// Created on the UI thread, so handleMessage runs there even though MyDataGetter sends
		// from a worker thread. It expects a JSON array of saved profile entries.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				System.out
						.println("-----------------------------------------");
				String jsonOutput = msg.getData().getString("jsonOutput");
				System.out.println(jsonOutput);
				System.out
						.println("-----------------------------------------");
				try {
					// A response that is not a JSON array raises JSONException and is only logged,
					// which leaves both prevdatall and nodatatext hidden.
					JSONArray jsonObjs = new JSONArray(jsonOutput);
					if(jsonObjs.length()!=0){
						String[] avatars = new String[jsonObjs.length()], titles = new String[jsonObjs
								.length()], charas = new String[jsonObjs
								.length()], users = new String[jsonObjs.length()], sendtimes = new String[jsonObjs
								.length()], levels = new String[jsonObjs.length()], jobs = new String[jsonObjs
								.length()];

						for (int i = 0; i < jsonObjs.length(); i++) {
							JSONObject jsonObj = jsonObjs.getJSONObject(i);
							avatars[i] = jsonObj.getString("avatar");
							titles[i] = jsonObj.getString("title");
							charas[i] = jsonObj.getString("chara");
							users[i] = jsonObj.getString("user");
							sendtimes[i] = jsonObj.getString("sendtime");
							levels[i] = jsonObj.getString("level");
							jobs[i] = jsonObj.getString("job");
						}
						// Only the first entry drives the views. A non-empty title is wrapped,
						// e.g. title "Hero" and chara "Ann" give "[Hero] Ann".
						String displayTitle = "";
						if (titles[0] != null && !"".equals(titles[0]))
							displayTitle = "[" + titles[0] + "] ";
						prevTitleNameText.setText(displayTitle + charas[0]);
						
						int jobInt = Integer.parseInt(jobs[0]);
						String chJobStr = "";
						// Job codes 1 to 4 map to fixed labels here, and any other code is
						// resolved by GameMainActivity.findJobName.
						switch (jobInt) {
						case 1:
							chJobStr = "劍士";
							break;
						case 2:
							chJobStr = "獵人";
							break;
						case 3:
							chJobStr = "法師";
							break;
						case 4:
							chJobStr = "祭司";
							break;
						default:
							chJobStr = GameMainActivity.findJobName(MyDataActivity.this, jobInt);
							break;
						}
						prevLvJobText.setText("Lv"+ levels[0]+ " "+ chJobStr);

						prevUserText.setText("@" + users[0]);

						MyDataActivity.this.findViewById(R.id.prevdatall)
						.setVisibility(View.VISIBLE);
						View prevImageView = new View(MyDataActivity.this) {
							@SuppressLint("DrawAllocation") @Override
							protected void onDraw(Canvas canvas) {
								super.onDraw(canvas);

								BitmapFactory.Options opt = new BitmapFactory.Options(); 
								// Turning off density scaling keeps the decoded image at its raw
								// pixel size, so the source rectangle below addresses the same
								// pixels on every screen.
								opt.inScaled = false;

								// The target is 16% of screen width by 9% of height. On a
								// 1080x1920 screen both come to 172.8, which is cast to 172 and
								// gives a destination of (2,5)-(174,177).
								double imgWidth = (double) MyDataActivity.this
										.getResources().getDisplayMetrics().widthPixels
										* 0.16;
								double imgHeight = (double) MyDataActivity.this
										.getResources().getDisplayMetrics().heightPixels
										* 0.09;
								int imgId = 0;

								// getIdentifier looks the avatar name up among this package's
								// drawables. The lookup and the decode both run again on every
								// draw.
								imgId = MyDataActivity.this.getResources()
										.getIdentifier(avatars[0], "drawable",
												MyDataActivity.this.getPackageName());

								Bitmap bitmap = BitmapFactory.decodeResource(
										MyDataActivity.this.getResources(),
										imgId,opt);

								// Copies the 32x32 cell spanning x 32-64 and y 64-96 of the avatar
								// image and stretches it into the destination rectangle.
								canvas.drawBitmap(bitmap, new Rect(
										32, 64, 64, 96),
										new Rect(
												2,
												5,
												2 + (int) imgWidth,
												5 + (int) imgHeight), null);
							}
						};
						((LinearLayout) MyDataActivity.this
								.findViewById(R.id.previmagell)).addView(prevImageView);
						// The container is sized by the same 16% by 9% fractions as the drawing
						// area.
						UIUtil.setViewSize_Linear(MyDataActivity.this, MyDataActivity.this
								.findViewById(R.id.previmagell), 0.16,
								0.09);
					}else{
						MyDataActivity.this.findViewById(R.id.nodatatext)
						.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		// Parses the help records where this user is the helper and binds them to recordlist
		// through HelpRecordAdapter, using one index per record across all the arrays.
		recordHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				System.out
						.println("-----------------------------------------");
				String jsonOutput = msg.getData().getString("jsonOutput");
				System.out.println(jsonOutput);
				System.out
						.println("-----------------------------------------");
				try {
					JSONArray jsonObjs = new JSONArray(jsonOutput);
					if(jsonObjs.length()!=0){
						String[] avatars = new String[jsonObjs.length()], titles = new String[jsonObjs
								.length()], charas = new String[jsonObjs
								.length()], users = new String[jsonObjs.length()], times = new String[jsonObjs
								.length()], stages = new String[jsonObjs
								.length()], helpers = new String[jsonObjs
								.length()];
						
						int[] checked = new int[jsonObjs.length()], recordids = new int[jsonObjs
								.length()], expunits = new int[jsonObjs.length()];

						for (int i = 0; i < jsonObjs.length(); i++) {
							JSONObject jsonObj = jsonObjs.getJSONObject(i);
							avatars[i] = jsonObj.getString("avatar");
							titles[i] = jsonObj.getString("title");
							charas[i] = jsonObj.getString("chara");
							users[i] = jsonObj.getString("user");
							times[i] = jsonObj.getString("time");
							stages[i] = jsonObj.getString("stage");
							checked[i] = Integer.parseInt(jsonObj.getString("checked"));
							recordids[i] = Integer.parseInt(jsonObj.getString("recordid"));
							
							// Each record opens the asset database once to replace the numeric
							// stage id with its STAGE_SUB name and expunit. An id with no match
							// leaves an empty name and expunit 0.
							SQLiteDatabase db_asset = DbUtil.getDb("idlebrave_asset", MyDataActivity.this);
							Cursor cursor = db_asset.rawQuery("select name,expunit from STAGE_SUB where id=?", new String[] { jsonObj.getString("stage") });
							if(cursor.getCount()!=0){
								cursor.moveToFirst();
								stages[i] = cursor.getString(0);
								expunits[i] = cursor.getInt(1);
							}else
								stages[i] = "";
							cursor.close();
							db_asset.close();
							
							helpers[i] = jsonObj.getString("helper");
						}
						
						ListView list = (ListView) findViewById(R.id.recordlist);
						// The adapter gets the parallel arrays, with stages now holding names
						// rather than ids.
						HelpRecordAdapter adapter = new HelpRecordAdapter(MyDataActivity.this, avatars, titles, charas, users, times, stages, helpers, checked, recordids, expunits);
						list.setAdapter(adapter);
						
					}else{
						MyDataActivity.this.findViewById(R.id.nodatatext)
						.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		// Only the first ATTRIBUTE row is used. If the table is empty, nothing is drawn and chara,
		// user and the other fields stay null.
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		
		Cursor cursor = db.rawQuery("select name,job,lv,avatar,title from ATTRIBUTE", null);
		if(cursor.getCount()!=0){
			cursor.moveToFirst();
			chara = cursor.getString(0);
			job = cursor.getInt(1);
			level = cursor.getString(2);
			avatar = cursor.getString(3);
			title = cursor.getString(4);
			// A missing or empty title becomes "", so the sender posts an empty string rather than
			// null.
			String displayTitle = "";
			if(title!=null && !"".equals(title))
				displayTitle = "["+title+"] ";
			else
				title = "";
			titleNameText.setText(displayTitle+chara);
			switch (job) {
			case 1:
				chJob = "劍士";
				break;
			case 2:
				chJob = "獵人";
				break;
			case 3:
				chJob = "法師";
				break;
			case 4:
				chJob = "祭司";
				break;
			default:
				chJob = GameMainActivity.findJobName(this, job);
				break;
			}
			lvJobText.setText("Lv"+ level+ " "+ chJob);
			user = CommonUtil.getAccount(this);
			userText.setText("@" + user);
			
			// imgId and both rectangles are computed once, when the view is built, using the same
			// sprite cell and 16% by 9% target as the previous-data avatar. Only the bitmap decode
			// happens in each onDraw.
			View customView = new View(this) {
				@SuppressLint("DrawAllocation")
				double imgWidth = (double) MyDataActivity.this
						.getResources().getDisplayMetrics().widthPixels
						* 0.16;
				double imgHeight = (double) MyDataActivity.this
						.getResources().getDisplayMetrics().heightPixels
						* 0.09;
				int imgId = 0;
				Rect rect1 = new Rect(32, 64, 64, 96);
				Rect rect2 = new Rect(
						2,
						5,
						2 + (int) imgWidth,
						5 + (int) imgHeight);

				BitmapFactory.Options opt = new BitmapFactory.Options(); 
				{
					imgId = MyDataActivity.this.getResources()
							.getIdentifier(avatar, "drawable",
									MyDataActivity.this.getPackageName());
				}

				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					
					opt.inScaled = false;
					Bitmap bitmap = BitmapFactory.decodeResource(
							getResources(), imgId , opt);

					canvas.drawBitmap(bitmap, rect1, rect2, null);
				}
			};
			((LinearLayout) this.findViewById(R.id.nowimagell)).addView(customView);
			UIUtil.setViewSize_Linear(this, this
					.findViewById(R.id.nowimagell), 0.16,
					0.09);
		}
		
		cursor.close();
		db.close();
		/*
		 * Check Net Connect is available or not
		 */
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			// user comes from the block above. When ATTRIBUTE was empty it is null, so
			// URLEncoder.encode throws inside the getter, whose catch reports "[]", and nodatatext
			// is shown.
			dataGetter = new MyDataGetter(0, this, handler, user);
			new Thread(dataGetter).start();
			
			// Runs alongside the profile fetch. Either may finish first, and both can reveal the
			// shared nodatatext view.
			helpRecordGetter = new HelpRecordGetter(0, this, recordHandler, user);
			new Thread(helpRecordGetter).start();
		} else {
			// Without a connection neither fetch starts, so both data areas stay hidden.
			Toast.makeText(this, "未連接網路", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View arg0) {
		// Built on the UI thread for each click. It finishes the activity once MyDataSender
		// reports a response, whatever that response contains.
		Handler finishHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				System.out
						.println("-----------------------------------------");
				String jsonOutput = msg.getData().getString("jsonOutput");
				System.out.println(jsonOutput);
				System.out
						.println("-----------------------------------------");
				MyDataActivity.this.finish();
			}
		};
		MyDataSender dataSender = new MyDataSender(0, this, finishHandler);
		new Thread(dataSender).start();
	}

	/**
	 * Fetches the server-stored profile for user with a GET whose path prefix depends on
	 * CommonUtil.debugMode. Each run delivers exactly one message to the handler, from either the
	 * try or the catch path.
	 */
	class MyDataGetter implements Runnable {
		Handler handler;
		String user;

		public MyDataGetter(int type, MyDataActivity context, Handler handler,
				String user) {
			this.handler = handler;
			this.user = user;
		}

		@Override
		public void run() {
			try {
				HttpParams httpParameters = new BasicHttpParams();
				// Only connection setup is bounded, to 5000 ms. No read timeout is set here.
				int timeoutConnection = 5000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpGet httpget;
				if(CommonUtil.debugMode)
					httpget = new HttpGet("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/getselfdata.jsp?" +
							"user="+URLEncoder.encode(user, "UTF-8"));
				else
					httpget = new HttpGet("http://"+CommonUtil.SERVERIP+"/idlebrave_web/getselfdata.jsp?" +
							"user="+URLEncoder.encode(user, "UTF-8"));
				
				HttpResponse responseHttpResponse = httpclient.execute(httpget);
				HttpEntity responseHttpEntity = responseHttpResponse.getEntity();
				String responseString = EntityUtils
						.toString(responseHttpEntity);
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("jsonOutput", responseString);
				msg.setData(bundle);
				handler.sendMessage(msg);
			} catch (Exception e) {
				// Any failure, from encoding through reading the body, is reported as an empty
				// JSON array, so the UI handler treats it as no data.
				System.out.println(e.toString());
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("jsonOutput", "[]");
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Follows the same flow as MyDataGetter but asks for help records by the helper parameter.
	 * Failures likewise become "[]".
	 */
	class HelpRecordGetter implements Runnable {
		Handler handler;
		String user;

		public HelpRecordGetter(int type, MyDataActivity context, Handler handler,
				String user) {
			this.handler = handler;
			this.user = user;
		}

		@Override
		public void run() {
			try {
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 5000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpGet httpget;
				if(CommonUtil.debugMode)
					httpget = new HttpGet("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/gethelprecord.jsp?" +
							"helper="+URLEncoder.encode(user, "UTF-8"));
				else
					httpget = new HttpGet("http://"+CommonUtil.SERVERIP+"/idlebrave_web/gethelprecord.jsp?" +
							"helper="+URLEncoder.encode(user, "UTF-8"));
				
				HttpResponse responseHttpResponse = httpclient.execute(httpget);
				HttpEntity responseHttpEntity = responseHttpResponse.getEntity();
				String responseString = EntityUtils
						.toString(responseHttpEntity);
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("jsonOutput", responseString);
				msg.setData(bundle);
				handler.sendMessage(msg);
			} catch (Exception e) {
				System.out.println(e.toString());
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("jsonOutput", "[]");
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Posts the activity's current avatar, title, chara, user, level and job as a form. It reads
	 * those fields from a worker thread after onCreate has set them.
	 */
	class MyDataSender implements Runnable {
		Handler handler;

		public MyDataSender(int mode, MyDataActivity activity, Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost;
				if(CommonUtil.debugMode)
					httppost = new HttpPost("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/sendselfdata.jsp");
				else
					httppost = new HttpPost("http://"+CommonUtil.SERVERIP+"/idlebrave_web/sendselfdata.jsp");
				
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				System.out.println("send avatar="+avatar);
				System.out.println("send title="+title);
				System.out.println("send chara="+chara);
				System.out.println("send user="+user);
				System.out.println("send level="+level);
				System.out.println("send job="+job);
				pairs.add(new BasicNameValuePair("avatar", avatar));
				pairs.add(new BasicNameValuePair("title", title));
				pairs.add(new BasicNameValuePair("chara", chara));
				pairs.add(new BasicNameValuePair("user", user));
				pairs.add(new BasicNameValuePair("level", level));
				pairs.add(new BasicNameValuePair("job", String.valueOf(job)));

				// Values are form-encoded as UTF-8, so non-ASCII names reach the server intact.
				httppost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
				HttpResponse resp = httpclient.execute(httppost);
				HttpEntity entity = resp.getEntity();
				String response = EntityUtils.toString(entity);

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("jsonOutput", response);
				msg.setData(bundle);
				handler.sendMessage(msg);
			} catch (Exception e) {
				// On failure no message is sent, so the activity stays open. The toast is posted
				// through the handler so that it runs on the UI thread.
				System.out.println(e.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MyDataActivity.this, "未連接網路", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * Resizes the window to the full screen width and 90% of the screen height, centred. For
	 * example, on a 1920-pixel-tall screen the height is 1728.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		View view = getWindow().getDecorView();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view
				.getLayoutParams();
		// 设置位置
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		lp.width = this.getResources().getDisplayMetrics().widthPixels;
		lp.height = (int) ((double) (this.getResources().getDisplayMetrics().heightPixels) * 0.9);
		WindowManager wm = getWindowManager();
		wm.updateViewLayout(view, lp);
	}
}
