/*
 * Shows up to three online helpers that the player can hire for the next expedition, and caches
 * them in the local ONLINE_HELPER table. On create, with a network connection, the table is
 * refetched from the server when it is empty or when any row is marked finished; otherwise its
 * rows are drawn directly. The hire fee is then set from the player's level in ATTRIBUTE. A fetch
 * clears the table, downloads JSON on a background thread and passes it back through a Handler,
 * which inserts rows with ids counting from 1 and redraws. Hire buttons leave at most one row
 * hired, and the cancel button clears them all.
 */
package org.solvotro.idlebrave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class OnlineHelperActivity extends Activity implements View.OnClickListener {
	
	String user;
	TextView[] titleNameText;
	TextView[] levelJobText;
	TextView[] userText;
	TextView[] checkText;
	LinearLayout[] helperImgLL;
	LinearLayout[] helperLL;
	/**
	 * Fee quoted in the hire dialogs; it starts at 0 and stays 0 if ATTRIBUTE has no row.
	 */
	int hireGold;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_onlinehelper);
		
		user=CommonUtil.getAccount(this);
		
		titleNameText=new TextView[3];
		titleNameText[0]=(TextView)findViewById(R.id.titlenametext1);
		titleNameText[1]=(TextView)findViewById(R.id.titlenametext2);
		titleNameText[2]=(TextView)findViewById(R.id.titlenametext3);
		
		levelJobText=new TextView[3];
		levelJobText[0]=(TextView)findViewById(R.id.leveljobtext1);
		levelJobText[1]=(TextView)findViewById(R.id.leveljobtext2);
		levelJobText[2]=(TextView)findViewById(R.id.leveljobtext3);
		
		userText=new TextView[3];
		userText[0]=(TextView)findViewById(R.id.usertext1);
		userText[1]=(TextView)findViewById(R.id.usertext2);
		userText[2]=(TextView)findViewById(R.id.usertext3);
		
		checkText=new TextView[3];
		checkText[0]=(TextView)findViewById(R.id.checktext1);
		checkText[1]=(TextView)findViewById(R.id.checktext2);
		checkText[2]=(TextView)findViewById(R.id.checktext3);
		
		helperImgLL=new LinearLayout[3];
		helperImgLL[0]=(LinearLayout)findViewById(R.id.helperimg1ll);
		helperImgLL[1]=(LinearLayout)findViewById(R.id.helperimg2ll);
		helperImgLL[2]=(LinearLayout)findViewById(R.id.helperimg3ll);
		
		helperLL=new LinearLayout[3];
		helperLL[0]=(LinearLayout)findViewById(R.id.helper1ll);
		helperLL[1]=(LinearLayout)findViewById(R.id.helper2ll);
		helperLL[2]=(LinearLayout)findViewById(R.id.helper3ll);
		
		// This cursor only decides whether to refetch, and it is closed before the variable is
		// reused for the level query.
		SQLiteDatabase mydb=DbUtil.getDb("idlebrave", this);
    	Cursor cursor=mydb.rawQuery("select * from ONLINE_HELPER", null);
		
		((Button)findViewById(R.id.hirebt1)).setOnClickListener(this);
		((Button)findViewById(R.id.hirebt2)).setOnClickListener(this);
		((Button)findViewById(R.id.hirebt3)).setOnClickListener(this);
		
		UIUtil.setViewSize_Linear(this, R.id.hirebt1, -1.0, 0.07);
		UIUtil.setViewSize_Linear(this, R.id.hirebt2, -1.0, 0.07);
		UIUtil.setViewSize_Linear(this, R.id.hirebt3, -1.0, 0.07);
		
		UIUtil.setViewSize_Linear(this, R.id.cancelhirebt, 0.4, 0.08);
		((Button)findViewById(R.id.cancelhirebt)).setOnClickListener(this);
		
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Without a connection only a toast is shown, and the cached rows are not drawn either.
		if(info!=null&&info.isConnectedOrConnecting()){
			if(cursor.getCount()==0){
	    		getNewOnlineHelper();
	    	}else{
	    		cursor.close();
	    		// Any row with finished=1 triggers a full refetch; the table is drawn from the
	    		// cache only when no row is finished.
	    		cursor=mydb.rawQuery("select * from ONLINE_HELPER where finished=1", null);
	    		
	    		if(cursor.getCount()!=0){
	    			getNewOnlineHelper();
	    		}else{
	    			loadOnlineHelper();
	    		}
	    	}
		}else{
			Toast.makeText(this, "未連接網路", Toast.LENGTH_SHORT).show();
		}
		
		cursor.close();
		cursor=mydb.rawQuery("select lv from ATTRIBUTE", null);
    	if(cursor.getCount()!=0){
	    	cursor.moveToFirst();  
	    	int level=cursor.getInt(0);
			// Fee tiers step every ten levels: 10 or less costs 250, up to 60 costs 5500, and
			// above 60 costs 9000. For example, level 35 falls in the 31–40 tier and costs 2000.
			if(level<=10){
				hireGold+=250;
			}else if(level<=20){
				hireGold+=500;
			}else if(level<=30){
				hireGold+=1000;
			}else if(level<=40){
				hireGold+=2000;
			}else if(level<=50){
				hireGold+=3500;
			}else if(level<=60){
				hireGold+=5500;
			}else{
				hireGold+=9000;
			}
    	}
    	cursor.close();
    	mydb.close();
	}

	/**
	 * Redraws the helper slots from the table: row i in query order fills slot i of each
	 * three-element view array, so at most three rows fit. The slot layouts are made visible only
	 * when the table has a row.
	 */
	public void loadOnlineHelper(){
		SQLiteDatabase mydb=DbUtil.getDb("idlebrave", this);
    	Cursor cursor=mydb.rawQuery("select user,chara,title,job,avatar,level,time,hired from ONLINE_HELPER", null);
    	if(cursor.getCount()!=0){
    		cursor.moveToFirst();
    		
    		for(int i=0;i<cursor.getCount();i++){
    			cursor.getString(0);
    			final String chara=cursor.getString(1);
    			final String title=cursor.getString(2);
    			final String jobString=cursor.getString(3);
    			final String avatar=cursor.getString(4);
    			final String level=cursor.getString(5);
    			cursor.getString(6);
    			final int hired=cursor.getInt(7);
    			
    			// A non-empty title is shown in brackets before the name, e.g. title "A" and name
    			// "B" give "[A] B".
    			String titleString="";
    			if(title!=null&&!"".equals(title)){
    				titleString="["+title+"] ";
    			}
    			
    			// Maps codes 1 to 4 and 11 to 14 to job names; any other code leaves the job text
    			// empty, and a non-numeric value makes parseInt throw.
    			int jobcode=Integer.parseInt(jobString);
	    		String job="";
	    		switch(jobcode){
	    		case 1:
	    			job="劍士";
	    			break;
	    		case 2:
	    			job="獵人";
	    			break;
	    		case 3:
	    			job="法師";
	    			break;
	    		case 4:
	    			job="祭司";
	    			break;
	    		case 11:
	    			job="聖騎士";
	    			break;
	    		case 12:
	    			job="刺客";
	    			break;
	    		case 13:
	    			job="死靈法師";
	    			break;
	    		case 14:
	    			job="賢者";
	    			break;
	    		}
	    		
	    		System.out.println(chara+" "+job);
    			titleNameText[i].setText(titleString+chara);
	    		levelJobText[i].setText("Lv"+level+" "+job);
	    		// The hired row is greyed out and the others are made transparent, so the redraw
	    		// after a hire change moves the highlight.
	    		if(hired==1){
	    			findViewById(R.id.hirebt3).setOnClickListener(this);
	    			helperLL[i].setBackgroundColor(Color.argb(0xff, 100, 100, 100));
	    		}else{
	    			helperLL[i].setBackgroundColor(Color.TRANSPARENT);
	    		}
				checkText[i].setVisibility(View.INVISIBLE);
				
				// Draws the 32x32 region (32,64)-(64,96) of the avatar drawable, looked up by name
				// at draw time, into a box 16% of screen width by 9% of screen height, offset by
				// (2,5). On a 1080x1920 screen the target is (2,5)-(174,177). inScaled=false keeps
				// the source rectangle in the bitmap's own pixels rather than density-scaled ones.
				View view=new View(OnlineHelperActivity.this){
					@Override
					@SuppressLint("DrawAllocation")
					protected void onDraw(Canvas canvas) {
					    super.onDraw(canvas);
					    BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inScaled = false;
						//解析度適配
						double screenWidth=getResources().getDisplayMetrics().widthPixels;
						double screenHeight=getResources().getDisplayMetrics().heightPixels;
						int avatarId=getResources().getIdentifier(avatar , "drawable", getPackageName());
					    canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), avatarId, opts), new Rect(32,64,64,96), new Rect(2,5,(int)(screenWidth*0.16)+2,(int)(screenHeight*0.09)+5), null);
					}
				};
				// Removing the old child first keeps repeated reloads from stacking avatar views
				// in the slot.
				helperImgLL[i].removeAllViews();
				helperImgLL[i].addView(view);
				UIUtil.setViewSize_Linear(this, helperImgLL[i], 0.16, 0.09);
    	    
    			cursor.moveToNext();
    		}
    		
    		findViewById(R.id.helper1ll).setVisibility(View.VISIBLE);
    		findViewById(R.id.helper2ll).setVisibility(View.VISIBLE);
    		findViewById(R.id.helper3ll).setVisibility(View.VISIBLE);
    	}
    	cursor.close();
    	mydb.close();
	}
	
    /**
     * The table is cleared before the request starts, so if the request fails it stays empty until
     * the next fetch.
     */
    public void getNewOnlineHelper(){
    	SQLiteDatabase mydb=DbUtil.getDb("idlebrave", this);
    	mydb.execSQL("delete from ONLINE_HELPER");
    	mydb.close();
    	// Handler() binds to the looper of the thread that creates it, here the UI thread, so
    	// handleMessage can update views and call loadOnlineHelper.
    	Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data=msg.getData();
				String s=data.getString("jsonOutput");
				try {
					// Each array element becomes a row with id i+1, matching the id that hire
					// button i+1 updates; nature, hired and finished start at 0. A missing key or
					// malformed text throws JSONException, which stops the loop and keeps the rows
					// already inserted.
					JSONArray array=new JSONArray(s);
					if(array.length()!=0){
						for(int i=0;i<array.length();i++){
							JSONObject o=array.getJSONObject(i);
							final String avatar=o.getString("avatar");
							final String title=o.getString("title");
							final String chara=o.getString("chara");
							final String user=o.getString("user");
							final String time=o.getString("time");
							final String level=o.getString("level");
							final String jobString=o.getString("job");
							
							String titleString="";
			    			if(title!=null&&!"".equals(title)){
			    				titleString="["+title+"] ";
			    			}
							
							SQLiteDatabase mydb=DbUtil.getDb("idlebrave", OnlineHelperActivity.this);
							
							System.out.println("insert into ONLINE_HELPER (id ,user,chara,title,job,avatar,level,nature,time,hired,finished) "
									+ "values ("+(i+1)+",'"+user+"','"+chara+"','"+title+"',"+jobString+",'"+avatar+"',"+level+",0,'"+time+"',0,0)");
							
							// server data is bound as arguments, not spliced into the SQL
							mydb.execSQL("insert into ONLINE_HELPER (id ,user,chara,title,job,avatar,level,nature,time,hired,finished) "
									+ "values (?,?,?,?,?,?,?,0,?,0,0)",
									new Object[]{i+1, user, chara, title, jobString, avatar, level, time});
							
							mydb.close();
						}
						// Redraws only after all rows are written; an empty array skips this and
						// leaves the slots as they were.
						loadOnlineHelper();
					}else{
						System.out.println("no data");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
    	};
    	OnlineHelperGetter getter=new OnlineHelperGetter(0, this, handler, user);
    	new Thread(getter).start();
    }

	    /**
	     * Fetches the helper list on a worker thread and passes the raw response body to the
	     * Handler under the key jsonOutput. The constructor keeps only the handler, and the user
	     * name is read from the enclosing activity.
	     */
	    class OnlineHelperGetter implements Runnable{
	    	Handler handler;
	    	public OnlineHelperGetter(int type,OnlineHelperActivity activity,Handler handler,String user){
	    		this.handler=handler;
	    	}

			@Override
			public void run() {
				try{
					BasicHttpParams httpParams = new BasicHttpParams();  
		  			// Bounds the connection phase at 5000 ms.
		  			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
					HttpClient httpClient=new DefaultHttpClient(httpParams);
					HttpGet request;
					// Debug mode targets the same server under a path with a leading underscore,
					// and both paths URL-encode the user name as UTF-8.
					if(!CommonUtil.debugMode){
			    		request=new HttpGet("http://"+CommonUtil.SERVERIP+"/idlebrave_web/gethelperdata.jsp"
									+ "?user="+URLEncoder.encode(OnlineHelperActivity.this.user, "UTF-8"));
			    	}else{
			    		request=new HttpGet("http://"+CommonUtil.SERVERIP+"/_idlebrave_web/gethelperdata.jsp"
										+ "?user="+URLEncoder.encode(OnlineHelperActivity.this.user, "UTF-8"));
			    	}
					HttpResponse response=httpClient.execute(request);
					HttpEntity entity=response.getEntity();
					String jsonOutput=EntityUtils.toString(entity);
	
					Message msg=new Message();
					Bundle data=new Bundle();
					data.putString("jsonOutput", jsonOutput);
					msg.setData(data);
					handler.sendMessage(msg);
				}catch(Exception e){
					System.out.println(e.toString());
				}
			}
	    }

		@Override
		public void onClick(View v) {
			// Hire buttons 1 to 3 each confirm with a dialog quoting hireGold. On yes they set
			// hired=0 on every row, then hired=1 on row id 1, 2 or 3, and redraw so the change
			// shows.
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			if(v.getId()==R.id.hirebt1){
				dialog.setTitle("確定雇用？");
				dialog.setMessage("雇用傭兵可在下次探險時發揮加成效果，探險結束即解除雇用\n"
						+"費用為$"+hireGold+"，於出發時支付");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase mydb=DbUtil.getDb("idlebrave", OnlineHelperActivity.this);
				    	// Clearing every row first keeps the hire exclusive; without it an earlier
				    	// hire would stay set.
				    	mydb.execSQL("update ONLINE_HELPER set hired=0");
				    	mydb.execSQL("update ONLINE_HELPER set hired=1 where id=1");
				    	mydb.close();
						loadOnlineHelper();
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
			
			if(v.getId()==R.id.hirebt2){
				dialog.setTitle("確定雇用？");
				dialog.setMessage("雇用傭兵可在下次探險時發揮加成效果，探險結束即解除雇用\n"
						+"費用為$"+hireGold+"，於出發時支付");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase mydb=DbUtil.getDb("idlebrave", OnlineHelperActivity.this);
				    	mydb.execSQL("update ONLINE_HELPER set hired=0");
				    	mydb.execSQL("update ONLINE_HELPER set hired=1 where id=2");
				    	mydb.close();
						loadOnlineHelper();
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
			
			if(v.getId()==R.id.hirebt3){
				dialog.setTitle("確定雇用？");
				dialog.setMessage("雇用傭兵可在下次探險時發揮加成效果，探險結束即解除雇用\n"
						+"費用為$"+hireGold+"，於出發時支付");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase mydb=DbUtil.getDb("idlebrave", OnlineHelperActivity.this);
				    	mydb.execSQL("update ONLINE_HELPER set hired=0");
				    	mydb.execSQL("update ONLINE_HELPER set hired=1 where id=3");
				    	mydb.close();
						loadOnlineHelper();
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
			
	    	// Cancel asks for no confirmation and clears every hire.
	    	if(v.getId()==R.id.cancelhirebt){
				SQLiteDatabase mydb=DbUtil.getDb("idlebrave", this);
		    	mydb.execSQL("update ONLINE_HELPER set hired=0");
		    	mydb.close();
				loadOnlineHelper();
			}
		}
		
		/**
		 * Resizes the window to the full screen width and 75% of the screen height, centred; e.g.
		 * a screen 1920 px tall gives a window 1440 px tall.
		 */
		@Override
		public void onAttachedToWindow() {
		    super.onAttachedToWindow();
		    View view = getWindow().getDecorView(); 
		    WindowManager.LayoutParams lp = (WindowManager.LayoutParams)view.getLayoutParams();
		    lp.gravity = Gravity.CENTER;
		    lp.width = getResources().getDisplayMetrics().widthPixels*1;
		    lp.height = (int)(getResources().getDisplayMetrics().heightPixels*0.75);
		    getWindowManager().updateViewLayout(view, lp); 
	  	}
}
