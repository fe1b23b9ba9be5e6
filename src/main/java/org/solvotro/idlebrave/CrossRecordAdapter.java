/*
 * Builds one list row per cross record. Each row shows the record's image and name, its total
 * damage, and a coin count derived from that damage. The parallel arrays are indexed by list
 * position.
 */
package org.solvotro.idlebrave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CrossRecordAdapter extends ArrayAdapter<String>{

	private final Activity context;
	private final int[] imgIdArr;
	private final String[] nameArr;
	private final int[] damageArr;
	
	public CrossRecordAdapter(Activity context,int[] imgIdArr,String[] nameArr,int[] damageArr) {
		// The name array backs the adapter, so the item count is nameArr.length; imgIdArr and
		// damageArr must be at least that long.
		super(context, R.layout.layout_crossrecord, nameArr);

		this.context = context;
		this.imgIdArr=imgIdArr;
		this.nameArr=nameArr;
		this.damageArr=damageArr;
		for(int i=0;i<nameArr.length;i++){
			System.out.println("nameArr "+i+" "+nameArr[i]);
			System.out.println("imgIdArr "+i+" "+imgIdArr[i]);
		}
	}
	
	@SuppressLint("ViewHolder")
	public View getView(int position, View view, ViewGroup parent) {
	    LayoutInflater inflater = context.getLayoutInflater();
	    // A new row is inflated on every call; the recycled view passed in is not reused.
	    View rowView= inflater.inflate(R.layout.layout_crossrecord, null, true);
	    TextView crossnametext = (TextView) rowView.findViewById(R.id.crossnametext);
	    TextView damagetext = (TextView) rowView.findViewById(R.id.damagetext);
	    TextView cointext = (TextView) rowView.findViewById(R.id.cointext);
	    damagetext.setText("總傷害值: "+String.valueOf(damageArr[position]));
	    // Coins are whole ten-thousands of damage by integer division. For example, 25000 gives
	    // "x2" and 9999 gives "x0".
	    cointext.setText("x"+String.valueOf(damageArr[position]/10000));
	    System.out.println("imgIdArr "+position+" "+imgIdArr[position]);
	    // An empty name means no image or name is set, so the row keeps the layout's defaults for
	    // those views.
	    if(!nameArr[position].equals("")){
	    	((ImageView) rowView.findViewById(R.id.crossimg)).setImageResource(imgIdArr[position]);
	    	crossnametext.setText(nameArr[position]);
	    }
	    
	    UIUtil.setViewSize_Linear(context, rowView, R.id.crossimg, 0.4, 0.27);
	    UIUtil.setViewSize_Linear(context, rowView, R.id.coinimg, 0.08, 0.045);
	    return rowView;
	}

}
