/*
 * Shows one area's guestbook one page at a time. loadPage checks the network and starts a
 * GuestbookDataGetter thread, which fetches the page as JSON and posts the body to the handler
 * built in onCreate. The handler parses the body into parallel arrays and hands them to
 * GuestbookListAdapter. Paging, posting and the Q&A menu all run through listeners set in
 * onCreate, and coming back from PostActivity or QAActivity reruns the last getter. handler must
 * be assigned before the first loadPage call, because each getter is given the handler it will
 * post to.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class GuestbookActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Shown before every load by onCreate and the page buttons, and dismissed by the handler once
	 * any reply is processed.
	 */
	ProgressDialog myDialog;
	
	/**
	 * Holds the id of the first entry of the most recently parsed page, and is written only by the
	 * handler.
	 */
	String maxMsgId = "";
	
	/**
	 * Current page, kept between 1 and 5 by the prev/next listeners and sent to the server as
	 * pagenum.
	 */
	int currPage = 1;
	/**
	 * Guestbook area from the "area" extra, sent as the area query parameter and passed on to
	 * PostActivity.
	 */
	int guestArea = 1;
	
	GuestbookDataGetter dataGetter;
	
	Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guestbook);

		UIUtil.setViewBounds(this, R.id.background_bar, 0, 0, 1, 1);
		
		final WebView wv = (WebView)findViewById(R.id.guestbookpage);
		
		myDialog = new ProgressDialog(GuestbookActivity.this);
		myDialog.setMessage("讀取中...");
		myDialog.setCancelable(true);
		myDialog.show();
		
		// With no extras, getExtras returns null and the exception is swallowed, so the area stays
		// 1; extras without an "area" key give 0 instead.
		try{
			Intent intent = this.getIntent();
			Bundle bundle = intent.getExtras();
			guestArea = bundle.getInt("area");
		}catch(Exception e){
			
		}
		
		// Loading the URL in the same view and returning true keeps every link inside this WebView
		// instead of handing it to another app.
		wv.setWebViewClient(new WebViewClient(){
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		    	view.loadUrl(url);
		        return true;
		    }

			@Override
		    public void onPageFinished(WebView view, String url) {
		        
		    }
		});
		
		// Created on the UI thread, so handleMessage runs there and may touch views even though
		// the fetch runs on a worker thread.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				System.out.println("-----------------------------------------");
				String jsonOutput = msg.getData().getString("jsonOutput");
				System.out.println("-----------------------------------------");
				try {
					// An empty reply from a failed fetch makes this constructor throw, so the
					// catch below leaves the current list untouched.
					JSONArray ja = new JSONArray(jsonOutput);
					String[] avatarArr = new String[ja.length()];
					String[] titleArr = new String[ja.length()];
					String[] nameArr = new String[ja.length()];
					String[] accountArr = new String[ja.length()];
					String[] timeArr = new String[ja.length()];
					String[] contentArr = new String[ja.length()];
					
					for(int i=0; i<ja.length(); i++){
						JSONObject jObj = ja.getJSONObject(i);
						avatarArr[i] = jObj.getString("avatar");
						titleArr[i] = jObj.getString("title");
						nameArr[i] = jObj.getString("chara");
						accountArr[i] = jObj.getString("user");
						timeArr[i] = jObj.getString("time");
						contentArr[i] = jObj.getString("content");
						// Only the first entry's id is stored as maxMsgId; the ids of later
						// entries are not read.
						if(i==0){
							maxMsgId = jObj.getString("id");
						}
					}
					
					// Only page 1 updates stored row 15, and only by raising its second column.
					// For example, a stored 40 and a first id of "52" writes 52, while a stored 60
					// is left as it is. A non-numeric id is logged and the row is skipped.
					if(currPage==1){
						SQLiteDatabase db = DbUtil.getDb("idlebrave", GuestbookActivity.this);
						Cursor cursor = db.rawQuery("select* from OTHER_ATTRIBUTE where id=15", null);
						if(cursor.getCount()!=0){
							cursor.moveToFirst();
							try{
								if(cursor.getInt(1)<Integer.parseInt(maxMsgId)){
									db.execSQL("update OTHER_ATTRIBUTE set value="+maxMsgId+" where id=15");
								}
							}catch(NumberFormatException e){
								e.printStackTrace();
							}
						}
						cursor.close();
						db.close();
					}
					
					// The six arrays share one index, so position i in each refers to the same
					// JSON entry.
					GuestbookListAdapter adapter = new GuestbookListAdapter(GuestbookActivity.this, avatarArr, titleArr, nameArr, accountArr, timeArr, contentArr);
		    		ListView listView = (ListView)findViewById(R.id.guestbooklist);
		    		listView.setAdapter(adapter);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Dismissed after a reply arrives; a failed fetch sends an empty reply.
				myDialog.dismiss();
			}
			
		};
		
		((Button)findViewById(R.id.postbt)).setOnClickListener(this);
    	
		UIUtil.setViewSize_Linear(this, R.id.guestbooklist, 1, 0.85);
    	UIUtil.setViewSize_Linear(this, R.id.postbt, 0.2, 0.06);
		
    	// Area 1 hides the qall view, while area 2 sizes the Q&A button and shrinks the list from
    	// 85% to 75% of the height to make room for it.
    	if(guestArea==1){
    		findViewById(R.id.qall).setVisibility(View.GONE);
    	}else if(guestArea==2){
    		UIUtil.setViewSize_Linear(this, R.id.qabt, 0.5, 0.09);
    		UIUtil.setViewSize_Linear(this, R.id.guestbooklist, 1, 0.75);
    	}
    	UIUtil.setViewSize_Linear(this, R.id.prevbt, 0.14, 0.07);
    	UIUtil.setViewSize_Linear(this, R.id.nextbt, 0.14, 0.07);
		
    	findViewById(R.id.prevbt).setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View view) {  
                // Pages are capped at 5 on both buttons, and the label shows that same fixed
                // total.
                if(currPage>1){
                	currPage--;
                	((TextView)findViewById(R.id.pagetext)).setText(" "+currPage+"/5 ");
                	myDialog.show();
                	loadPage(currPage);
                }  
            }  
        });
    	
    	findViewById(R.id.nextbt).setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View view) {  
                if(currPage<5){
                	currPage++;
                	((TextView)findViewById(R.id.pagetext)).setText(" "+currPage+"/5 ");
                	myDialog.show();
                	loadPage(currPage);
                }  
            }  
        });
    	
    	findViewById(R.id.qabt).setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View view) {  
            	new AlertDialog.Builder(GuestbookActivity.this)
	        	.setItems(R.array.qa_option, new DialogInterface.OnClickListener() {
	        	    public void onClick(DialogInterface dialog, int whichButton) {
	        	    	Intent intent = new Intent(GuestbookActivity.this, QAActivity.class);
	        	    	Bundle bundle = new Bundle();
	        	    	
	        	    	// List index n (0 to 7) becomes qaId n+1. Any other index starts
	        	    	// QAActivity with no qaId in the bundle.
	        	    	if(whichButton==0){
	        	    		bundle.putInt("qaId", 1);
	        	    	}else if(whichButton==1){
	        	    		bundle.putInt("qaId", 2);
	        	    	}else if(whichButton==2){
	        	    		bundle.putInt("qaId", 3);
	        	    	}else if(whichButton==3){
	        	    		bundle.putInt("qaId", 4);
	        	    	}else if(whichButton==4){
	        	    		bundle.putInt("qaId", 5);
	        	    	}else if(whichButton==5){
	        	    		bundle.putInt("qaId", 6);
	        	    	}else if(whichButton==6){
	        	    		bundle.putInt("qaId", 7);
	        	    	}else if(whichButton==7){
	        	    		bundle.putInt("qaId", 8);
	        	    	}
	        	    	
	        	    	intent.putExtras(bundle);
	        	    	GuestbookActivity.this.startActivityForResult(intent, 1);
	        	    }
	        	})
	        	.create()
	        	.show();
            }  
        });
    	
		// First fetch, for page 1. It runs after handler is assigned, because the getter captures
		// the handler reference when it is built.
		loadPage(currPage);
		
	}

	/**
	 * Runs on a worker thread. It fetches one page of messages and always posts exactly one
	 * message to the handler, holding either the response body or an empty string.
	 */
	class GuestbookDataGetter implements Runnable{

		Handler handler;
		int pageNum = 1;
		
		public GuestbookDataGetter(int pageNum, GuestbookActivity parent, Handler h){
			this.handler = h;
			this.pageNum = pageNum;
		}
		
		@Override
		public void run() {
			HttpResponse response;
			String jsonOutput = "";
			try{
				HttpParams httpParam = new BasicHttpParams();
			    // Only the connection timeout is set, to 5000 ms.
			    HttpConnectionParams.setConnectionTimeout(httpParam, 5000);
				HttpClient httpClient = new DefaultHttpClient(httpParam);
				// guestArea is read from the enclosing activity when run() executes, not when the
				// getter is built.
				HttpGet httpGet = new HttpGet("http://"+CommonUtil.SERVERIP+"/idlebrave_web/getmsg.jsp?area="+guestArea+"&pagenum="+pageNum);
				response = httpClient.execute(httpGet);
				jsonOutput = EntityUtils.toString(response.getEntity());
			
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("jsonOutput", jsonOutput);
				msg.setData(bundle);
				handler.sendMessage(msg);
			} catch(Exception e){
				System.out.println(e.toString());
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("jsonOutput", "");
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			
		}
		
	}
	
	/**
	 * Starts a new worker thread only when a network is connected or connecting. Otherwise it
	 * shows a toast and fetches nothing, and dataGetter keeps its previous value.
	 */
	public void loadPage(int page){
		ConnectivityManager con=(ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = con.getActiveNetworkInfo();
	    boolean internet = networkInfo != null && networkInfo.isConnectedOrConnecting();
		
	    if(internet){
	    	dataGetter = new GuestbookDataGetter(page, GuestbookActivity.this, handler);
			Thread t = new Thread(dataGetter);
			t.start();
	    }else{
	    	Toast toast = Toast.makeText(GuestbookActivity.this, "未連接網路", Toast.LENGTH_SHORT);
			toast.show();
	    }
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, PostActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putInt("area", guestArea);
    	intent.putExtras(bundle);
    	startActivityForResult(intent, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Ignores the request and result codes and reruns the last getter, so the page it last
		// requested is fetched again after posting or reading Q&A.
		Thread t = new Thread(dataGetter);
		t.start();
	}

}
