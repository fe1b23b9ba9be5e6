/*
 * Binds one bulletin row per rare item from parallel arrays indexed by list position. The
 * item-name array backs the ArrayAdapter and so sets the row count. Each row hides its button area
 * when showGoBt is 0 and shows its marker only for stages listed in finishedStage. Its button
 * launches PrepareActivity for that stage with request code 1 on the hosting activity.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BulletinItemAdapter extends ArrayAdapter<String> {
	
	private final Activity context;
	private final int[] itemIdArr;
	private final String[] stageIdArr;
	private final String[] stageArr;	
	private final String[] itemNameArr;
	private final String[] rewardArr;
	private final String finishedStage;
	private final int[] showGoBt;

	public BulletinItemAdapter(Activity context, int[] itemIdArr,String[] stageArr,String[] itemNameArr,
			String[] rewardArr,String[] stageIdArr,String finishedStage,int[] showGoBt) {
		super(context, R.layout.layout_bulletitem, itemNameArr);
		this.context = context;
		this.itemIdArr = itemIdArr;
		this.stageIdArr=stageIdArr;
		this.stageArr=stageArr;
		this.itemNameArr = itemNameArr;
		this.rewardArr=rewardArr;
		this.finishedStage=finishedStage;
		this.showGoBt=showGoBt;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A fresh row is inflated on every call; the recycled view argument is not used.
		View rowView= inflater.inflate(R.layout.layout_bulletitem, null, true);
		
		TextView itemNameText=(TextView) rowView.findViewById(R.id.itemnametext);
		TextView stageText=(TextView) rowView.findViewById(R.id.stagetext);
		TextView rewardText=(TextView) rowView.findViewById(R.id.rewardtext);
		LinearLayout markerLL=(LinearLayout) rowView.findViewById(R.id.markerll);
		Button goBt=(Button)rowView.findViewById(R.id.detailbt);
		
		
		if(showGoBt[position]==0)
			rowView.findViewById(R.id.buttonll).setVisibility(TextView.GONE);
		else
		    UIUtil.setViewSize_Linear(context, rowView.findViewById(R.id.buttonll), 0.25,0.055);
		
		// finishedStage is a comma-terminated id list, so match whole entries only
		if(!(","+finishedStage).contains(","+this.stageIdArr[position]+","))
			markerLL.setVisibility(TextView.GONE);
		
		itemNameText.setText(""+itemNameArr[position]);
		stageText.setText(""+stageArr[position]);
		rewardText.setText(""+rewardArr[position]+"  ");
		
		
		
		goBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				Intent intent= new Intent(context,PrepareActivity.class);
				Bundle extras = new Bundle();
				// The stage id arrives as a string from the cursor and must parse as an int here,
				// or the click throws.
				extras.putInt("stage",Integer.parseInt(stageIdArr[position]));
				extras.putString("stageName",stageArr[position]);
				extras.putInt("dayNight",1);
				intent.putExtras(extras);
				// Started on the activity, so that activity's onActivityResult with code 1 decides
				// whether the board closes.
				context.startActivityForResult(intent,1);				
			}
	 	});	
		return rowView;
	}

}
