/*
 * Turns the parallel arrays built by GuestbookActivity into guestbook rows: a title-and-name line,
 * a time line, the message text and a cropped avatar drawn on a custom view. The list length comes
 * from nameArr, and every other array is read at the same position. Long-pressing the name opens
 * PostActivity addressed to that name in the host activity's area. Long-pressing the text copies
 * it to the clipboard.
 */
package org.solvotro.idlebrave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class GuestbookListAdapter extends ArrayAdapter<String>{

	private final Activity context;
	private final String[] avatarArr; 
	private final String[] titleArr; 
	private final String[] nameArr;
	private final String[] accountArr; 
	private final String[] timeArr;
	private final String[] contentArr;
	
	private int pressed =-1;
	
	public GuestbookListAdapter(Activity context, String[] avatarArr, String[] titleArr, String[] nameArr, String[] accountArr, String[] timeArr, String[] contentArr) {
		// nameArr is the backing list, so the row count equals its length and the other arrays
		// must be at least as long.
		super(context, R.layout.layout_itemlist, nameArr);
		this.context = context;
		this.avatarArr = avatarArr; 
		this.titleArr = titleArr;
		this.nameArr = nameArr;
		this.accountArr = accountArr; 
		this.timeArr = timeArr;
		this.contentArr = contentArr;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = this.context.getLayoutInflater();
		// Each call inflates a fresh row and ignores convertView, so the listeners and avatar view
		// below are built anew for every row shown.
		convertView = inflater.inflate(R.layout.layout_guestbooklist, null, true);
		TextView titleNameText = (TextView)convertView.findViewById(R.id.titlenametext);
		TextView accountText = (TextView)convertView.findViewById(R.id.accounttext);
		TextView timeText = (TextView)convertView.findViewById(R.id.timetext);
		final TextView contentText = (TextView)convertView.findViewById(R.id.contenttext);
		
		// A non-empty title is bracketed before the name, so title "Guide" with name "Ray" shows
		// "[Guide] Ray"; a null or empty title shows only the name.
		String titleStr = "";
		if(titleArr[position]!=null && !"".equals(titleArr[position])){
			titleStr = "["+titleArr[position]+"] ";
		}
		titleNameText.setText(titleStr+nameArr[position]);
		accountText.setVisibility(View.GONE);
		timeText.setText(timeArr[position]);
		contentText.setText(contentArr[position]);
		
		titleNameText.setOnLongClickListener(new View.OnLongClickListener(){  
		      //重寫事件方法  
		      public  boolean onLongClick(View v){  
		    	Intent intent = new Intent(context, PostActivity.class);
		    	Bundle bundle = new Bundle();
		    	bundle.putString("talkTo", nameArr[position]);
		    	// Casting context requires the adapter to be hosted by GuestbookActivity, whose
		    	// guestArea is read at the moment of the long press.
		    	bundle.putInt("area", ((GuestbookActivity)context).guestArea);
		    	intent.putExtras(bundle);
		    	context.startActivityForResult(intent, 1);
			  return true;  
		      }
		    });
		
		contentText.setOnLongClickListener(new View.OnLongClickListener(){      
		      public  boolean onLongClick(View v){
		    	ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		    	ClipData clip = ClipData.newPlainText("idlebrave", contentText.getText().toString());
		    	clipboard.setPrimaryClip(clip);
		    	Toast toast = Toast.makeText(context, "已複製", Toast.LENGTH_SHORT);
				toast.show();
			  return true;  
		      }  
		    });
		
		// Draws the avatar named by avatarArr[position], resolved as a drawable resource name and
		// decoded again on every draw.
		View iconView = new View(context) {
			@SuppressLint("DrawAllocation")
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Turning off density scaling keeps the bitmap at its file size, so the source
				// rectangle below refers to actual image pixels.
				opts.inScaled = false;
				double dw = (double)getResources().getDisplayMetrics().widthPixels;
				double dh = (double)getResources().getDisplayMetrics().heightPixels;
				int id = getResources().getIdentifier(avatarArr[position], "drawable", context.getPackageName());
				Bitmap b = BitmapFactory.decodeResource(getResources(), id, opts);
				// A 32×32 region of the image is stretched into a box offset (2,5) that spans 16%
				// of screen width and 9% of height. On a 1080×1920 screen that box is (2,5) to
				// (174,177).
				Rect oriRect = new Rect(32, 64, 64, 96);
				Rect desRect = new Rect(0+2, 0+5, (int)(dw*0.16)+2, (int)(dh*0.09)+5);
				canvas.drawBitmap(b, oriRect, desRect, null);
			}
		};
		LinearLayout llayout = (LinearLayout)convertView.findViewById(R.id.headimgll);
		llayout.addView(iconView);
		// Gives the avatar container the same 16% × 9% screen fraction that the drawing rectangle
		// uses.
		UIUtil.setViewSize_Linear(context, llayout, 0.16, 0.09);
			
		return convertView;
	}
	
	
}
