/*
 * Shows a dialog-sized window for writing a guestbook message as the player's character. onCreate
 * reads the character's name, title and avatar from the local ATTRIBUTE table, draws a cropped
 * avatar and can pre-fill a reply mention. The send button checks the text, shows a progress
 * dialog and starts a GuestbookPoster thread, which form-posts the message with the character
 * fields to the server. The thread returns the reply body through a Handler on the UI thread,
 * which stores the first returned maxid in OTHER_ATTRIBUTE row 15 and closes the activity. The
 * worker thread reads the fields that onCreate sets.
 */
package org.solvotro.idlebrave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class PostActivity extends Activity implements OnClickListener{

	String userAccount;
	/**
	 * Filled from the first ATTRIBUTE row. They stay null when that table has no rows, and each
	 * post sends them.
	 */
	String charaName, charaTitle, charaAvatar;
	/**
	 * Sent as the "area" form field. It stays 1 unless the starting intent carries an int "area"
	 * extra.
	 */
	int guestArea = 1;
	TextView accountText, titleNameText;
	EditText msgContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_post);
		titleNameText = (TextView) this.findViewById(R.id.titlenametext);
		accountText = (TextView) this.findViewById(R.id.accounttext);
		userAccount = CommonUtil.getAccount(this);

		SQLiteDatabase db = DbUtil.getDb("idlebrave", PostActivity.this);
		Cursor cu = db.rawQuery("select name,title,avatar from ATTRIBUTE", null);
        int count = cu.getCount();
        // Only the first row is read, and with zero rows the character fields keep their null
        // values.
        if(count!=0){
        	cu.moveToFirst();
        	charaName = cu.getString(0);
        	charaTitle = cu.getString(1);
        	charaAvatar = cu.getString(2);
        }
        String titleStr = "";
        // The title is bracketed and prefixed only when it is non-empty. For example, title T and
        // name N shows "[T] N", and no title shows just "N".
        if(charaTitle!=null && !"".equals(charaTitle)){
        	titleStr = "["+charaTitle+"] ";
        }
        titleNameText.setText(titleStr + charaName);
        accountText.setText("@"+userAccount);
        
		
		// 頭貼
		View charaAvatarView = new View(this) {			
			// onDraw decodes the bitmap and builds two Rects on every draw, which is the
			// allocation this lint check reports.
			@SuppressLint("DrawAllocation")
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);							

				// With sourceX = sourceY = 2, the source rect below works out to left 32, top 64,
				// right 64, bottom 96, a 32x32 crop of the avatar image.
				int sourceX = 2, sourceY = 2;
				Options option = new BitmapFactory.Options();
				// Turning off density scaling keeps the decoded bitmap at its raw pixel size, so
				// the crop coordinates refer to actual image pixels.
				option.inScaled = false;
				double sourceWidth, sourceHeight;
				
				sourceWidth = getResources().getDisplayMetrics().widthPixels;
				sourceHeight = getResources().getDisplayMetrics().heightPixels;

				// The avatar name stored in the database is resolved at runtime to a drawable
				// resource id in this package.
				int resId = getResources().getIdentifier(
						charaAvatar, "drawable", getPackageName());

				// The destination starts at (2,5) and spans 16% of screen width by 9% of screen
				// height. For example, on a 1080x1920 screen, dx2 = 2+172 = 174 and dy2 = 5+172 =
				// 177.
				int dx1 = 2, dy1 = 5, dx2 = dx1+(int)(sourceWidth*0.16), dy2 = dy1+(int)(sourceHeight*0.09);
				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(),
						resId, option), new Rect(
						16 * sourceX, 16 * 2 * sourceY, 16 * 2 * sourceX, 16 * 3 * sourceY),
						new Rect(dx1,dy1,dx2,dy2), null);
			}			
		};

        LinearLayout headImgLL = (LinearLayout) this.findViewById(R.id.headimgll);
        headImgLL.addView(charaAvatarView);
		// The container gets the same 0.16 by 0.09 screen fractions as the drawn avatar.
		UIUtil.setViewSize_Linear(PostActivity.this, headImgLL, 0.16, 0.09);
			
		// Drawing reads charaAvatar from the field rather than the cursor, so closing the cursor
		// and database here does not affect later draws.
		cu.close();
		db.close();
		
		
		try{
			// Any exception here leaves guestArea at 1, including the case where the intent has no
			// extras and getExtras returns null.
			guestArea = this.getIntent().getExtras().getInt("area");	
		}catch(Exception e){}
        
		UIUtil.setViewSize_Linear(this, R.id.sendbt, 0.4, 0.08);
		
		Button sendBt = (Button) this.findViewById(R.id.sendbt);
		sendBt.setOnClickListener(this);
		
		try{
			// 回應某人
			String talkToName = this.getIntent().getExtras().getString("talkTo");
			// A "talkTo" extra pre-fills the editor with "@name ". The cursor then moves to the
			// end so typing continues after the mention.
			if(talkToName!=null){
				EditText e = (EditText) this.findViewById(R.id.contentedit);
				e.setText("@"+talkToName+" ");
				e.setSelection(e.getText().length());			
			}
		}catch(Exception e){
			System.out.println(e.toString());
		}		
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Makes the activity window centered at 90% of screen width and 70% of screen height. For
		// example, a 1080x1920 screen gives a 972x1344 window.
		View container = this.getWindow().getDecorView();
		WindowManager.LayoutParams wmLayoutParams = (WindowManager.LayoutParams) container
				.getLayoutParams();
		wmLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
		double tmpWidth = this.getResources().getDisplayMetrics().widthPixels*0.9, tmpHeight = this.getResources().getDisplayMetrics().heightPixels*0.7;
		wmLayoutParams.width = (int)tmpWidth;
		wmLayoutParams.height = (int)tmpHeight;
		WindowManager wm = this.getWindowManager();
		wm.updateViewLayout(container, wmLayoutParams);
	}
	
	@Override
	public void onClick(View v) {
		String content = ((EditText) this.findViewById(R.id.contentedit)).getText().toString();
        
        // The send is silently ignored when the text is empty after removing spaces and
        // apostrophes, or when it is longer than 100 characters. For example, "' '" is ignored.
        if(content.replace(" ", "").replace("'", "").equals("")||content.length()>100){
        	return;
        }
        
			try {
				// The dialog is shown before the thread starts and is dismissed only in
				// handleMessage.
				final ProgressDialog myDialog = new ProgressDialog(PostActivity.this);
				myDialog.setMessage("傳送中...");
				myDialog.show();
				// Because this Handler is created on the UI thread, handleMessage runs there,
				// which lets it touch views and finish the activity.
				Handler handler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						Bundle data = msg.getData();
						String jsonOutput = data.getString("jsonOutput");
						try {
							// The reply is parsed as a JSON array of objects with "maxid", and
							// only element 0 is stored. A parse failure, including the empty
							// string sent on a request error, leaves the activity open with the
							// text kept.
							JSONArray json = new JSONArray(jsonOutput);
							
							int[] maxId = new int[json.length()];
							for (int i = 0; i < json.length(); i++) {
								maxId[i] = json.getJSONObject(i).getInt("maxid");
							}

							SQLiteDatabase db = DbUtil.getDb("idlebrave", PostActivity.this);
							
							db.execSQL("update OTHER_ATTRIBUTE set value="+maxId[0]+" where id=15");
							db.close();
							((EditText) PostActivity.this.findViewById(R.id.contentedit)).setText("");
							PostActivity.this.finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// This runs after both a successful store and a JSONException, so the
						// dialog closes either way.
						myDialog.dismiss();
					}
				};
				// The poster reads the character fields, guestArea and the editor text straight
				// from the enclosing activity.
				GuestbookPoster gbp = new GuestbookPoster(0, this,
						handler);
				new Thread(gbp).start();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	
	/**
	 * Runs on a worker thread: it builds a form POST to sendmsg.jsp on CommonUtil.SERVERIP and
	 * sends one Message whose "jsonOutput" holds the response body, or "" if anything throws.
	 */
	class GuestbookPoster implements Runnable {
		Handler handler;

		public GuestbookPoster(int area, PostActivity a, Handler h) {
			handler = h;
		}

		@Override
		public void run() {
			try {
				// Create a new HttpClient and Post Header
				HttpClient httpclient = new DefaultHttpClient();
				
				HttpPost httppost = new HttpPost("http://"+CommonUtil.SERVERIP+"/idlebrave_web/sendmsg.jsp");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						3);
				nameValuePairs.add(new BasicNameValuePair("avatar", charaAvatar));
				nameValuePairs.add(new BasicNameValuePair("title", charaTitle));
				nameValuePairs.add(new BasicNameValuePair("chara", charaName));
				nameValuePairs.add(new BasicNameValuePair("area", String
						.valueOf(guestArea)));
				nameValuePairs.add(new BasicNameValuePair("user", userAccount));
				
				// The content is re-read from the editor at send time rather than passed in from
				// onClick. Apostrophes are removed before sending.
				String content = ((EditText) PostActivity.this.findViewById(R.id.contentedit)).getText().toString();
				content = content.replace("'", "");
				
				
				nameValuePairs.add(new BasicNameValuePair("content", content));
				
					
				
				// The fields are URL-encoded as UTF-8, so non-ASCII names and messages keep their
				// characters.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));


				// Send the POST request
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				String jsonOutput = EntityUtils.toString(entity);

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("jsonOutput", jsonOutput);
				msg.setData(bundle);
				handler.sendMessage(msg);

			} catch (Exception e) {
				System.out.println(e.toString());
				Message msg = new Message();
				Bundle bundle = new Bundle();
				// The empty string signals failure, because new JSONArray("") throws in the
				// handler and the activity stays open.
				bundle.putString("jsonOutput", "");
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	}
	
}
