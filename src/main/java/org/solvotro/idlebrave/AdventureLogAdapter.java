/*
 * List adapter for the adventure log. It takes parallel arrays from AdventureLogActivity, all
 * indexed by list position, and hands the name array to ArrayAdapter, so the row count is that
 * array's length. For each position, getView inflates a row, formats the start time, and builds an
 * outcome label from the end flag and the phase counts. It also wires a button that can play a
 * sound and that opens AdventureRecordActivity for that adventure with request code 1.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

//custom listview
public class AdventureLogAdapter extends ArrayAdapter<String> {
	//顯示用要的資訊
	private final Activity context;
	/**
	 * Start times in epoch milliseconds, passed to Calendar.setTimeInMillis.
	 */
	private final long[] dateArr;
	private final String[] mapNameArr;
	private final int[] phaseArr;
	private final int[] completeArr;
	private final int[] isEndArr;
	/**
	 * Adventure ids, sent to the record screen as the "adventureMainId" extra.
	 */
	private final int[] adventureIdArr;
	//音樂
	MediaPlayer paperMp;
	boolean sndOn = true;
	public AdventureLogAdapter(Activity context, long[] dateArr, String[] mapNameArr,
			int[] phaseArr, int[] completeArr, int[] isEndArr, int[] adventureIdArr) {
		// The superclass counts rows from mapNameArr, so every other array must be at least as
		// long as it.
		super(context, R.layout.layout_adventurelog, mapNameArr);
		this.context = context;
		this.dateArr = dateArr;
		this.mapNameArr = mapNameArr;
		this.phaseArr = phaseArr;
		this.completeArr = completeArr;
		this.isEndArr = isEndArr;
		this.adventureIdArr = adventureIdArr;
		//音效
		// The sound setting is read once, when the adapter is built.
		sndOn = CommonUtil.sndOnOff(context);
	}
	@Override
	public View getView(final int position, View view, ViewGroup parent) {		
		// A fresh row is inflated on every call; the recycled view argument is not reused.
		View rowView = context.getLayoutInflater().inflate(R.layout.layout_adventurelog, null, true);

		//宣告view
		TextView datetext = (TextView) rowView.findViewById(R.id.datetext);
		TextView timetext = (TextView) rowView.findViewById(R.id.timetext);
		TextView mapnametext = (TextView) rowView.findViewById(R.id.mapnametext);
		TextView outcometext = (TextView) rowView.findViewById(R.id.outcometext);
		Button rewardbt = (Button) rowView.findViewById(R.id.rewardbt);
		rewardbt.setText("成果");
		
		//顯示text
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateArr[position]);		
		SimpleDateFormat df =new SimpleDateFormat ("yyyy/MM/dd");
		SimpleDateFormat tf =new SimpleDateFormat ("HH:mm:ss");
		String outcomestr = "";
		
		// An end flag of 1 with completed equal to total phases shows success. Completed 2 of 4
		// shows "失敗(2/4)", and a flag of 0 shows the in-progress label. Any other flag value
		// leaves the outcome empty.
		if(isEndArr[position]==1){
			if(completeArr[position]==phaseArr[position]){
				outcomestr = "成功";
			}
			else{
				outcomestr = "失敗("+completeArr[position]+"/"+phaseArr[position]+")";
			}
		}
		else if(isEndArr[position]==0){			 
				outcomestr = "進行中("+completeArr[position]+"/"+phaseArr[position]+")";
		}
		
		datetext.setText(df.format(cal.getTime()));
		timetext.setText(tf.format(cal.getTime()));
		mapnametext.setText(mapNameArr[position]);
		// The duration is total phases times 5, so 6 phases shows "耗時:30分".
		outcometext.setText("耗時:"+(phaseArr[position]*5)+"分 - "+outcomestr);
		
		//調整按鈕大小
		UIUtil.setViewSize_Linear(context,rewardbt, 0.16, 0.06);
		
		//按鈕
		rewardbt.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		      	if(sndOn){
		      		// Each click creates its own player, which releases itself when playback
		      		// completes; paperMp only points to the latest one.
		      		paperMp = MediaPlayer.create(context, R.raw.paper);
		      		paperMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		      			@Override
		      			public void onCompletion(MediaPlayer mp) {
		      				mp.release();
		      			}
		      		});
		      		paperMp.start();
		      	}
		    	Intent intent = new Intent(context, AdventureRecordActivity.class);
				Bundle bundle = new Bundle();
					bundle.putInt("adventureMainId", adventureIdArr[position]);
					intent.putExtras(bundle);
				// context must be an Activity so that startActivityForResult can return code 1 to
				// AdventureLogActivity.onActivityResult, which then reloads the list.
				context.startActivityForResult(intent, 1);
				
				
		       
		      }
		});
		return rowView;
	};
}
